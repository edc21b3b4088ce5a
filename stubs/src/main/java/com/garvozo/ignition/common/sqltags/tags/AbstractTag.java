// Stand-in for the host platform: the state every tag of the older model keeps: data type, value,
// attributes by property, access rights, event scripts, permissions and the enabled flag.
package com.garvozo.ignition.common.sqltags.tags;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractTag implements MutableTag {
    protected DataType type;
    protected AccessRightsType accessRights = AccessRightsType.Read_Write;
    protected QualifiedValue currentValue = new BasicQualifiedValue(null, QualityCode.Uncertain_InitialValue);
    /** The configured attributes by property; values are qualified values or plain values. */
    protected final Map<Property<?>, Object> attributes = new LinkedHashMap<>();
    protected TagEventScripts eventScripts;
    protected TagPermissionsModel permissionModel;
    protected boolean enabled = true;

    @Override
    public DataType getDataType() {
        return type;
    }

    @Override
    public void setDataType(DataType type) {
        this.type = type;
    }

    @Override
    public QualifiedValue getCurrentValue() {
        return currentValue;
    }

    /** Sets the value; a value that is not of the tag's data type is coerced to it. */
    @Override
    public void setCurrentValue(QualifiedValue value) throws ClassCastException {
        if (value == null) {
            value = new BasicQualifiedValue(null, QualityCode.Uncertain);
        }
        Object v = value.getValue();
        if (v != null && type != null && !type.getJavaType().isInstance(v)) {
            v = com.garvozo.ignition.common.TypeUtilities.coerce(v, type.getJavaType());
            value = new BasicQualifiedValue(v, value.getQuality(), value.getTimestamp());
        }
        this.currentValue = value;
    }

    /** The attribute's value; the tag's value for Value, the property's default for an attribute not set. */
    @Override
    public QualifiedValue getAttribute(Property<?> prop) {
        if (prop == null || "Value".equalsIgnoreCase(prop.getName())) {
            return getCurrentValue();
        }
        Object v = attributes.get(prop);
        if (v == null && !attributes.containsKey(prop)) {
            for (Map.Entry<Property<?>, Object> e : attributes.entrySet()) {
                if (e.getKey().getName().equalsIgnoreCase(prop.getName())) {
                    v = e.getValue();
                    break;
                }
            }
        }
        if (v instanceof QualifiedValue q) {
            return q;
        }
        if (v != null) {
            return new BasicQualifiedValue(v);
        }
        return new BasicQualifiedValue(prop instanceof TagProp tp ? tp.getDefaultValue() : prop.getDefault());
    }

    @Override
    public void setAttribute(Property<?> prop, QualifiedValue value) throws ClassCastException {
        if ("Value".equalsIgnoreCase(prop.getName())) {
            setCurrentValue(value);
        } else {
            attributes.keySet().removeIf(k -> k != prop && k.getName().equalsIgnoreCase(prop.getName()));
            attributes.put(prop, value);
        }
    }

    @Override
    public AccessRightsType getAccessRights() {
        return accessRights;
    }

    @Override
    public void setAccessRights(AccessRightsType accessRights) {
        this.accessRights = accessRights;
    }

    @Override
    public TagEventScripts getEventScripts() {
        return eventScripts;
    }

    @Override
    public void setEventScripts(TagEventScripts scripts) {
        this.eventScripts = scripts;
    }

    @Override
    public TagPermissionsModel getPermissionModel() {
        return permissionModel;
    }

    @Override
    public void setPermissionModel(TagPermissionsModel model) {
        this.permissionModel = model;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
