// Stand-in for the host platform: security utils (common.util).
package com.garvozo.ignition.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public class SecurityUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A salted SHA-256 hash of the password: "salt:hash", both Base64. */
    public static String sha256PasswordSalt(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(sha256(salt, password));
    }

    /** Whether the password matches a hash made by sha256PasswordSalt. */
    public static boolean sha256PasswordSaltVerify(String password, String saltedHash) {
        if (password == null || saltedHash == null) {
            return false;
        }
        int colon = saltedHash.indexOf(':');
        if (colon < 0) {
            return false;
        }
        try {
            byte[] salt = Base64.getDecoder().decode(saltedHash.substring(0, colon));
            byte[] expected = Base64.getDecoder().decode(saltedHash.substring(colon + 1));
            return MessageDigest.isEqual(expected, sha256(salt, password));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] sha256(byte[] salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            md.update(password.getBytes(StandardCharsets.UTF_8));
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
