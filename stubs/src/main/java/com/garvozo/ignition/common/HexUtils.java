// Stand-in for the host platform: hexadecimal text of numbers.
package com.garvozo.ignition.common;

public final class HexUtils {
    private HexUtils() {
    }

    /** The eight hex digits (upper case) of the int. */
    public static String toHexString(int value) {
        return String.format("%08X", value);
    }
}
