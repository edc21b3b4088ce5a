// Stand-in for the host platform: a login whose password has expired and must be changed.
package com.garvozo.ignition.gateway.user;

import java.util.Optional;

public class PasswordExpiredException extends Exception {
    private final String userSource;

    public PasswordExpiredException(String message, String userSource) {
        super(message);
        this.userSource = userSource;
    }

    /** The user source (when it's another than the profile asked) that holds the user. */
    public Optional<String> getUserSource() {
        return Optional.ofNullable(userSource);
    }
}
