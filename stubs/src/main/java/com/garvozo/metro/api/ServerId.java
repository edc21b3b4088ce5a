// Stand-in for the host platform: the id of a gateway on the gateway network (its system name).
package com.garvozo.metro.api;

import java.util.Objects;

public record ServerId(String systemName) {
    public ServerId {
        Objects.requireNonNull(systemName, "systemName");
    }

    /** The id of the gateway with the given system name. */
    public static ServerId fromString(String systemName) {
        return new ServerId(systemName.trim());
    }

    @Override
    public String toString() {
        return systemName;
    }
}
