/*
 * Exposes one member of a UDT-valued property as a property node of its own. Reads and writes both
 * go through the base node: getQValue takes the base node's current UDTProperty and looks up the
 * sub-path, and setValue coerces the value and writes it into that same UDTProperty object. Paths
 * join the base path and the sub-path with "::".
 */
package com.garvozo.factorypmi.application.binding.util;

import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.binding.UDTSubPropertyDescriptor;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.beans.FeatureDescriptor;

import javax.swing.JComponent;

public class UDTPropertyNode implements PropertyNode {

    public static final String UDT_SUBPROP_SEP = "::";

    PropertyNode baseProperty;
    UDTSubPropertyDescriptor subProperty;

    public UDTPropertyNode(PropertyNode baseProperty, UDTSubPropertyDescriptor udtsp) {
        this.baseProperty = baseProperty;
        this.subProperty = udtsp;
    }

    public boolean equals(Object o) {
        if(o instanceof UDTPropertyNode) {
            UDTPropertyNode other = (UDTPropertyNode)o;
            // Sub-properties are matched by their TagPath, not by descriptor identity.
            return baseProperty.equals(other.baseProperty) && subProperty.getPath().equals(other.subProperty.getPath());
        } else {
            return false;
        }
    }

    public PropertyNode getBaseProperty() {
        return baseProperty;
    }


    public JComponent getParent() {
        return baseProperty.getParent();
    }

    public TagPath getTagPath() {
        return subProperty.getPath();
    }

    public FeatureDescriptor getProperty() {
        return subProperty;
    }

    public QualifiedValue getQValue() {
        UDTProperty prop = (UDTProperty)baseProperty.getQValue().getValue();
        // If the base property holds no UDT, the result is UNKNOWN rather than an exception.
        return prop == null ? QualifiedValue.UNKNOWN : prop.getValue(subProperty.getPath());
    }

    public void setValue(Object value) throws Exception {
        if (value != null) {
            Class<?> type = getType();
            // A sub-property typed as Object takes any value as-is, with no coercion.
            if (type != Object.class && value.getClass() != type) {
                value = TypeUtilities.coerce(value, type);
            }
        }

        // The value is written into the UDTProperty held by the base node, so it changes in place.
        UDTProperty prop = (UDTProperty)baseProperty.getQValue().getValue();
        prop.setValue(getTagPath(), new BasicQualifiedValue(value));
    }

    public Class<?> getType() {
        return subProperty.getPropertyType();
    }

    
    public String getPath() {
        // Example: base "Root Container.Tank.Data" with sub-path "Level/Alarm" gives "Root
        // Container.Tank.Data::Level.Alarm".
        return baseProperty.getPath() + UDT_SUBPROP_SEP + subProperty.getPath().toString().replace('/', '.');
    }
}
