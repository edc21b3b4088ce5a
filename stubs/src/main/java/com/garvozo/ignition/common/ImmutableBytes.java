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
