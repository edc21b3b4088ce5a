// Stand-in for the host platform: builds a SHA-256 digest from values fed in order.
package com.garvozo.ignition.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestBuilder {
    private final MessageDigest digest;

    public DigestBuilder() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Feeds the text (a null differs from an empty text). */
    public DigestBuilder update(String s) {
        if (s == null) {
            digest.update((byte) 0);
        } else {
            digest.update((byte) 1);
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            digest.update(ByteBuffer.allocate(4).putInt(b.length).array());
            digest.update(b);
        }
        return this;
    }

    public DigestBuilder update(long value) {
        digest.update(ByteBuffer.allocate(8).putLong(value).array());
        return this;
    }

    public DigestBuilder update(byte[] bytes) {
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
        return this;
    }

    public byte[] build() {
        return digest.digest();
    }
}
