// Stand-in for the host platform: a plain property with a name, type and default.
package com.garvozo.ignition.common.config;

import java.io.Serializable;
import java.util.Objects;

public class BasicProperty<T> implements Property<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    public BasicProperty(String name, Class<T> type) {
        this(name, type, null);
    }

    public BasicProperty(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public T getDefault() {
        return defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Property<?> p && name.equals(p.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
