// Stand-in for the host platform: the runtime condition flags of a tag (for example 2: an event
// script failed).
package com.garvozo.ignition.common.sqltags.model;

import java.io.Serializable;

public class RuntimeQuality implements Serializable {
    private static final long serialVersionUID = 1L;

    private int flags;

    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void setFlag(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RuntimeQuality r && r.flags == flags;
    }

    @Override
    public int hashCode() {
        return flags;
    }

    @Override
    public String toString() {
        return "RuntimeQuality[" + flags + "]";
    }
}
