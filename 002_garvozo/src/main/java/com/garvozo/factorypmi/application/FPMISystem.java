package com.garvozo.factorypmi.application;

import com.garvozo.factorypmi.SystemProps;

/**
 * Process-wide state of the Vision runtime: whether it runs as a client (RUNTIME), in the
 * designer's edit mode (DESIGN) or the designer's preview (PREVIEW); whether the designer is
 * serializing windows right now; whether the client is full screen; and whether it runs as a
 * mobile (emulated) client, which is the case when a mobile client id is set.
 */
public class FPMISystem {

    /**
     * DESIGN and PREVIEW are both designer modes.
     */
    public enum Mode {
        RUNTIME,
        DESIGN,
        PREVIEW;

        /** True inside the designer, whether editing or previewing. */
        public boolean isDesigner() {
            return this != RUNTIME;
        }
    }

    /**
     * volatile, so a value set on one thread is seen on every other. Each flag is set and read on
     * its own, with no lock around them.
     */
    private static volatile Mode mode = Mode.RUNTIME;
    private static volatile boolean serializing = false;
    private static volatile boolean fullscreen = false;

    private FPMISystem() {
    }

    public static Mode getMode() {
        return mode;
    }

    public static void setMode(Mode newMode) {
        mode = newMode;
    }

    public static boolean isSerializing() {
        return serializing;
    }

    public static void setSerializing(boolean isSerializing) {
        serializing = isSerializing;
    }

    public static boolean isFullscreen() {
        return fullscreen;
    }

    public static void setFullscreen(boolean isFullscreen) {
        fullscreen = isFullscreen;
    }

    public static boolean isMobile() {
        // Read again on every call, so it follows the system property as it is now.
        return SystemProps.MOBILE_UUID.getValueOrNull() != null;
    }
}
