// Stand-in for the host platform: the timeouts of a token, in minutes (0: none).
package com.garvozo.ignition.gateway.auth.token;

public record ImmutableTimeoutSettings(long inactivityTimeout, long timeToLive) implements AuthTokenManager.TimeoutSettings {
    @Override
    public long getInactivityTimeout() {
        return inactivityTimeout;
    }

    @Override
    public long getTimeToLive() {
        return timeToLive;
    }
}
