// Stand-in for the host platform: an immutable byte array.
package com.garvozo.ignition.common;

import java.util.Arrays;

public final class ImmutableBytes {
    private final byte[] bytes;

    public ImmutableBytes(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    public static ImmutableBytes of(byte[] bytes) {
        return new ImmutableBytes(bytes);
    }

    /** A copy of the bytes. */
    public byte[] getBytes() {
        return bytes.clone();
    }

    /** The bytes read as UTF-8 text; null when there are none. */
    public String getBytesAsString() {
        return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    public java.io.InputStream getBytesAsStream() {
        return new java.io.ByteArrayInputStream(bytes);
    }

    public boolean hasBytes() {
        return bytes.length > 0;
    }

    public int length() {
        return bytes.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImmutableBytes other && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
