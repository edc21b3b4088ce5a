// Stand-in for the host platform: password changes a user must make before logging in, by token.
package com.garvozo.ignition.gateway.authentication;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class PendingPasswordResets {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /** Keeps the entry; the token under which it is kept, which the client uses to change the password. */
    public String add(Entry entry) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        entries.put(token, entry);
        return token;
    }

    /** Takes the entry of the token away. */
    public Optional<Entry> take(String token) {
        return Optional.ofNullable(entries.remove(token));
    }

    /**
     * @param profile the user source profile logged in to
     * @param userSource the user source that holds the user, when another than the profile
     * @param username the user
     * @param app the application the login came from ("client", ...)
     */
    public record Entry(String profile, String userSource, String username, String app) {
    }
}
