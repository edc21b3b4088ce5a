// Stand-in for the host platform: auth token settings read from Java system properties named
// "ignition.{path}.authTokens.{setting}".
package com.garvozo.ignition.gateway.auth.token;

import java.time.Duration;
import java.util.List;

public class SystemPropertiesConfig implements AuthTokenManager.Config {
    private final String prefix;

    public SystemPropertiesConfig(List<String> path) {
        this.prefix = "ignition." + String.join(".", path) + ".authTokens.";
    }

    /** How often expired records are swept out; "sweepIntervalSeconds", 60 by default. */
    @Override
    public Duration getSweepInterval() {
        String v = System.getProperty(prefix + "sweepIntervalSeconds");
        try {
            return Duration.ofSeconds(v == null ? 60 : Math.max(1, Long.parseLong(v.trim())));
        } catch (NumberFormatException e) {
            return Duration.ofSeconds(60);
        }
    }
}
