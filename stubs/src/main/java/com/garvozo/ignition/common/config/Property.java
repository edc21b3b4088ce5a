// Stand-in for the host platform: a named, typed property of a property set.
package com.garvozo.ignition.common.config;

public interface Property<T> {
    String getName();

    Class<T> getType();

    T getDefault();
}
