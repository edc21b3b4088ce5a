// Stand-in for the host platform: the version hash of the modules of one scope, and whether it
// comes from a development build.
package com.garvozo.ignition.common.model;

public class ScopeVersionHash {
    private final long hash;
    private final boolean dev;

    public ScopeVersionHash(long hash, boolean dev) {
        this.hash = hash;
        this.dev = dev;
    }

    public long getHash() {
        return hash;
    }

    public boolean isDev() {
        return dev;
    }
}
