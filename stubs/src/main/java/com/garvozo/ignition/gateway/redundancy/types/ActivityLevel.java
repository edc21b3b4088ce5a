// Stand-in for the host platform: how active a gateway of a redundant pair is.
package com.garvozo.ignition.gateway.redundancy.types;

public enum ActivityLevel {
    Undecided,
    Cold,
    Warm,
    Active;

    /** Only the active node serves clients. */
    public boolean isHot() {
        return this == Active;
    }
}
