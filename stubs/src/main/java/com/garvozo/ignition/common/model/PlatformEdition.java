// Stand-in for the host platform: platform edition (common.model).
package com.garvozo.ignition.common.model;

public enum PlatformEdition {
    STANDARD,
    EDGE,
    MAKER;

    private static volatile PlatformEdition current = STANDARD;

    /** The edition named (case ignored); STANDARD for null or an unknown name. */
    public static PlatformEdition from(String name) {
        if (name != null) {
            for (PlatformEdition e : values()) {
                if (e.name().equalsIgnoreCase(name.trim())) {
                    return e;
                }
            }
        }
        return STANDARD;
    }

    /** Sets the edition this process runs as. */
    public static void init(PlatformEdition edition) {
        current = edition == null ? STANDARD : edition;
    }

    public static PlatformEdition get() {
        return current;
    }

    public static boolean isEdge() {
        return current == EDGE;
    }

    public static boolean isMaker() {
        return current == MAKER;
    }
}
