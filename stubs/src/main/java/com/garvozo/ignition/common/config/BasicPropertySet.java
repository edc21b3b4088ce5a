// Stand-in for the host platform: a property set kept in a map, in insertion order.
package com.garvozo.ignition.common.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BasicPropertySet implements PropertySet, Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<Property<?>, Object> values = new LinkedHashMap<>();

    public BasicPropertySet() {
    }

    public <T> void set(Property<T> property, T value) {
        values.put(property, value);
    }

    public void remove(Property<?> property) {
        values.remove(property);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> property) {
        return (T) values.get(property);
    }

    @Override
    public <T> T getOrDefault(Property<T> property) {
        T v = get(property);
        return v != null || contains(property) ? v : property.getDefault();
    }

    @Override
    public <T> T getNonNull(Property<T> property, T ifNull) {
        T v = get(property);
        return v == null ? ifNull : v;
    }

    @Override
    public boolean contains(Property<?> property) {
        return values.containsKey(property);
    }

    @Override
    public Collection<Property<?>> getProperties() {
        return new ArrayList<>(values.keySet());
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        List<PropertyValue> list = new ArrayList<>();
        for (Map.Entry<Property<?>, Object> e : values.entrySet()) {
            list.add(new PropertyValue(e.getKey(), e.getValue()));
        }
        return list.iterator();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
