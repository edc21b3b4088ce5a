// Stand-in for the host platform: value (common).
package com.garvozo.ignition.common;

public class Value<T> implements IValue<T>, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final T value;

    public Value(T value) {
        this.value = value;
    }

    public static <T> Value<T> of(T value) {
        return new Value<>(value);
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
