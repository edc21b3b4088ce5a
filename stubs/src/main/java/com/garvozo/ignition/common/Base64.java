// Stand-in for the host platform: base64 (common).
package com.garvozo.ignition.common;

public class Base64 {
    /** The bytes in standard Base64. */
    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** The bytes of a standard Base64 text. */
    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
