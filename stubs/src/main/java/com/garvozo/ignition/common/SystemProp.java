// Stand-in for the host platform: a typed setting read from a Java system property (by its name,
// else its alternate name), with a default.
package com.garvozo.ignition.common;

import java.util.function.Function;

public final class SystemProp<T> {
    private final String name;
    private final String alternateName;
    private final String descriptionKey;
    private final T defaultValue;
    private final Function<String, T> parser;

    private SystemProp(String name, String alternateName, String descriptionKey, T defaultValue, Function<String, T> parser) {
        this.name = name;
        this.alternateName = alternateName;
        this.descriptionKey = descriptionKey;
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    public static SystemProp<Boolean> forBoolean(String name, String alternateName, String descriptionKey, Boolean defaultValue) {
        return new SystemProp<>(name, alternateName, descriptionKey, defaultValue, Boolean::parseBoolean);
    }

    public static SystemProp<Integer> forInteger(String name, String alternateName, String descriptionKey, Integer defaultValue) {
        return new SystemProp<>(name, alternateName, descriptionKey, defaultValue, s -> Integer.valueOf(s.trim()));
    }

    public static SystemProp<Long> forLong(String name, String alternateName, String descriptionKey, Long defaultValue) {
        return new SystemProp<>(name, alternateName, descriptionKey, defaultValue, s -> Long.valueOf(s.trim()));
    }

    public static SystemProp<String> forString(String name, String alternateName, String descriptionKey) {
        return new SystemProp<>(name, alternateName, descriptionKey, null, s -> s);
    }

    public String getName() {
        return name;
    }

    public String getAlternateName() {
        return alternateName;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /** The value set for this prop, or null when neither name is set (or the value can't be parsed). */
    public T getValueOrNull() {
        String raw = System.getProperty(name);
        if (raw == null && alternateName != null) {
            raw = System.getProperty(alternateName);
        }
        if (raw == null) {
            return null;
        }
        try {
            return parser.apply(raw);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The value set for this prop, else its default. */
    public T getValue() {
        T value = getValueOrNull();
        return value == null ? defaultValue : value;
    }

    @Override
    public String toString() {
        return name + "=" + getValue();
    }
}
