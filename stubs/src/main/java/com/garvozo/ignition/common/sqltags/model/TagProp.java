// Stand-in for the host platform: the properties of a tag in the older tag model; each has a
// type and a default, and maps to the newer tag property of its name.
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.util.HashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public enum TagProp implements Property<Object> {
    Value(Object.class, null, false, WellKnownTagProps.Value),
    Name(String.class, "", true, WellKnownTagProps.Name),
    Tooltip(String.class, "", true, WellKnownTagProps.Tooltip),
    FormatString(String.class, "#,##0.##", true, WellKnownTagProps.FormatString),
    DataType(DataType.class, com.garvozo.ignition.common.sqltags.model.types.DataType.Int4, true, null),
    Expression(String.class, "", true, null),
    ExpressionType(Integer.class, 0, true, null),
    SQLBindingDatasource(String.class, "", true, null),
    PollRate(PollingRate.class, null, true, null),
    QueryParameters(HashMap.class, null, true, null),
    RuntimeQuality(QualityCode.class, QualityCode.Good, false, null);

    private final Class type;
    private final Object defaultValue;
    private final boolean attribute;
    private final Property<?> property;

    TagProp(Class type, Object defaultValue, boolean attribute, Property<?> property) {
        this.type = type;
        this.defaultValue = defaultValue;
        this.attribute = attribute;
        this.property = property;
    }

    /** The property of this name (case-insensitive), or null. */
    public static TagProp getProp(String name) {
        for (TagProp p : values()) {
            if (p.name().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** True for a configured attribute (not the value or the runtime quality). */
    public boolean isAttribute() {
        return attribute;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The newer tag property of this name. */
    public Property<?> property() {
        return property != null ? property : new BasicProperty<>(name(), type, defaultValue);
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public Class<Object> getType() {
        return type;
    }

    @Override
    public Object getDefault() {
        return defaultValue;
    }
}
