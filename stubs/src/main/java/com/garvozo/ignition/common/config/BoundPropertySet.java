// Stand-in for the host platform: a changeable set of property values, in the order set.
package com.garvozo.ignition.common.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BoundPropertySet implements PropertySet {
    private final Map<Property<?>, Object> values = new LinkedHashMap<>();

    public BoundPropertySet() {
    }

    /** A copy of another set's values. */
    public BoundPropertySet(PropertySet other) {
        for (PropertyValue pv : other) {
            values.put(pv.getProperty(), pv.getValue());
        }
    }

    public <T> void set(Property<T> property, T value) {
        values.put(property, value);
    }

    /** Sets a value without the compile-time type check (the value must fit the property's type). */
    public void setUnchecked(Property<?> property, Object value) {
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
        return values.containsKey(property) ? get(property) : property.getDefault();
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
        values.forEach((p, v) -> list.add(new PropertyValue(p, v)));
        return list.iterator();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
