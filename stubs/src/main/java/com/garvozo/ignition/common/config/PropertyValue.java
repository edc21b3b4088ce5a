// Stand-in for the host platform: a property together with its value.
package com.garvozo.ignition.common.config;

import java.io.Serializable;

public class PropertyValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Property<?> property;
    private final Object value;

    public PropertyValue(Property<?> property, Object value) {
        this.property = property;
        this.value = value;
    }

    public Property<?> getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property.getName() + "=" + value;
    }
}
