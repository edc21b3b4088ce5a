// Stand-in for the host platform: a supplier that may throw a checked exception.
package com.garvozo.ignition.common.functional;

@FunctionalInterface
public interface FragileSupplier<T, E extends Throwable> {
    T get() throws E;
}
