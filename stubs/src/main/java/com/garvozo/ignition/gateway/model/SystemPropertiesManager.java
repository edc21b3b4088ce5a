// Stand-in for the host platform: the gateway's system settings, by property, with the property's
// default where none is set.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.Property;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemPropertiesManager {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getPropertyValue(Property<T> property) {
        Object v = values.get(property.getName());
        return v == null ? property.getDefault() : (T) v;
    }

    /** The settings of the edge edition, kept with the others. */
    public <T> T getEdgePropertyValue(Property<T> property) {
        return getPropertyValue(property);
    }

    public <T> void setPropertyValue(Property<T> property, T value) {
        if (value == null) {
            values.remove(property.getName());
        } else {
            values.put(property.getName(), value);
        }
    }
}
