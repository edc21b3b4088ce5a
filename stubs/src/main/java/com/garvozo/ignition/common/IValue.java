// Stand-in for the host platform: ivalue (common).
package com.garvozo.ignition.common;

public interface IValue<T> {
    /** The current value; a holder may compute it on each call. */
    T get();
}
