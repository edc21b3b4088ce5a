// Stand-in for the host platform: a set of property values, read by property.
package com.garvozo.ignition.common.config;

import java.util.Collection;

public interface PropertySet extends Iterable<PropertyValue> {
    /** The value set for the property, or null. */
    <T> T get(Property<T> property);

    /** The value set for the property, or the property's default. */
    <T> T getOrDefault(Property<T> property);

    /** The value set for the property if not null, else the given value. */
    <T> T getNonNull(Property<T> property, T ifNull);

    boolean contains(Property<?> property);

    /** The properties that have a value in this set. */
    Collection<Property<?>> getProperties();
}
