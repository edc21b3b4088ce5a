// Stand-in for the host platform: the profile part of a user source config: its type, and how many
// failed logins in a row lock a user out (and for how long).
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;

import java.time.Duration;

public class UserSourceProfileConfig implements ExtensionPointProfileConfig {
    private final String type;
    private final int failedAttemptsLimit;
    private final Duration lockoutDuration;

    public UserSourceProfileConfig(String type) {
        this(type, 5, Duration.ofMinutes(5));
    }

    /** @param failedAttemptsLimit failed logins in a row that lock a user out; 0 for no lockout */
    public UserSourceProfileConfig(String type, int failedAttemptsLimit, Duration lockoutDuration) {
        this.type = type;
        this.failedAttemptsLimit = failedAttemptsLimit;
        this.lockoutDuration = lockoutDuration;
    }

    @Override
    public String getType() {
        return type;
    }

    public int getFailedAttemptsLimit() {
        return failedAttemptsLimit;
    }

    public Duration getLockoutDuration() {
        return lockoutDuration;
    }
}
