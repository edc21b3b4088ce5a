// Stand-in for the host platform: base64 (common).
package com.garvozo.ignition.common;

public class Base64 {
    /** The bytes in standard Base64. */
    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** The bytes in standard Base64; with GZIP they are gzip-compressed first. */
    public static String encodeBytes(byte[] bytes, int options) {
        if ((options & GZIP) == 0) {
            return encodeBytes(bytes);
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(out)) {
            gz.write(bytes);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return encodeBytes(out.toByteArray());
    }

    /** The bytes of a standard Base64 text. */
    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }

    /** Option: the data is (to be) gzip-compressed. */
    public static final int GZIP = 2;

    /** The bytes of a standard Base64 text; with GZIP, gzip-compressed bytes are also uncompressed. */
    public static byte[] decode(String s, int options) {
        byte[] bytes = decode(s);
        if ((options & GZIP) != 0 && bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            try (java.util.zip.GZIPInputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(bytes))) {
                return in.readAllBytes();
            } catch (java.io.IOException e) {
                throw new IllegalArgumentException("The data is not gzip-compressed: " + e.getMessage(), e);
            }
        }
        return bytes;
    }

    /** The bytes of a Base64 text, taken as they are (no gzip detection). */
    public static byte[] decodePlain(String s) {
        return s == null ? null : java.util.Base64.getMimeDecoder().decode(s);
    }

    /** The bytes of a Base64 text of gzip-compressed data, uncompressed. */
    public static byte[] decodeAndGunzip(String s) {
        return decode(s, GZIP);
    }

    /**
     * The object serialized (Java serialization, gzip-compressed) in Base64 text.
     *
     * @throws java.io.IOException when the object (or something it holds) cannot be serialized
     */
    public static String encodeObject(java.io.Serializable object) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.util.zip.GZIPOutputStream(bytes))) {
            out.writeObject(object);
        }
        return encodeBytes(bytes.toByteArray());
    }

    /**
     * The object read back from encodeObject's text (compressed or not).
     *
     * @throws java.io.IOException when the text holds no serialized object
     * @throws ClassNotFoundException when the object's class is not here
     */
    public static Object decodeToObjectFragile(String s) throws java.io.IOException, ClassNotFoundException {
        byte[] bytes = decode(s.trim(), GZIP);
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }

    /** As decodeToObjectFragile, but null when the object cannot be read. */
    public static Object decodeToObject(String s) {
        if (s == null) {
            return null;
        }
        try {
            return decodeToObjectFragile(s);
        } catch (java.io.IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }
}
