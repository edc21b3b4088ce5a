// Stand-in for the host platform: flags (common.util).
package com.garvozo.ignition.common.util;

public class Flags implements java.io.Serializable {
    private int value;

    public Flags() {
        this(0);
    }

    public Flags(int value) {
        this.value = value;
    }

    public static Flags none() {
        return new Flags();
    }

    /** A new set holding these flags and the given bits. */
    public Flags or(int bits) {
        return new Flags(value | bits);
    }

    /** Sets or clears the given bits in place. */
    public void setFlag(int flag, boolean on) {
        value = on ? (value | flag) : (value & ~flag);
    }

    public boolean hasFlag(int flag) {
        return (value & flag) == flag;
    }

    public int rawValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Flags && ((Flags) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "Flags(" + value + ")";
    }
}
