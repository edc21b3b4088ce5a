// Stand-in for the host platform: the base of a user source: its kernel (name, config, gateway) and
// the lockout of users after failed logins in a row.
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractUserSourceProfile implements UserSourceProfile {
    private final UserSourceProfileKernel kernel;
    private final Map<String, Integer> failedAttempts = new ConcurrentHashMap<>();
    private final Map<String, Instant> lockedUntil = new ConcurrentHashMap<>();

    protected AbstractUserSourceProfile(UserSourceProfileKernel kernel) {
        this.kernel = kernel;
    }

    public UserSourceProfileKernel getKernel() {
        return kernel;
    }

    @Override
    public String getName() {
        return kernel.getName();
    }

    public GatewayContext getContext() {
        return kernel.getContext();
    }

    private static String key(String username) {
        return username == null ? "" : username.toLowerCase(Locale.ROOT);
    }

    /** Whether the user is locked out now. */
    public boolean isLockedOut(String username) {
        Instant until = lockedUntil.get(key(username));
        if (until == null) {
            return false;
        }
        if (Instant.now().isBefore(until)) {
            return true;
        }
        lockedUntil.remove(key(username));
        return false;
    }

    /**
     * Counts a failed login of the user; reaching the config's limit locks the user out for the
     * lockout duration.
     *
     * @return true when this failure locked the user out
     */
    public boolean notifyFailedAttempt(String username) {
        int limit = kernel.getConfig().getFailedAttemptsLimit();
        if (limit <= 0) {
            return false;
        }
        int count = failedAttempts.merge(key(username), 1, Integer::sum);
        if (count >= limit) {
            failedAttempts.remove(key(username));
            lockedUntil.put(key(username), Instant.now().plus(kernel.getConfig().getLockoutDuration()));
            return true;
        }
        return false;
    }

    /** Clears the count of failed logins of the user. */
    public void notifySuccessfulAttempt(String username) {
        failedAttempts.remove(key(username));
    }
}
