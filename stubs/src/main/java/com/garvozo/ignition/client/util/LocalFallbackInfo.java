// Stand-in for the host platform: what the client knows of a gateway on this machine that serves
// as its local fallback: that gateway's system name (blank when there is none). The launcher
// names it with the system property "ignition.localFallback.systemName"; the Loader reads it off
// the calling thread and hands it over.
package com.garvozo.ignition.client.util;

public class LocalFallbackInfo {
    public static final String SYSTEM_NAME_PROPERTY = "ignition.localFallback.systemName";

    private final String systemName;

    public LocalFallbackInfo(String systemName) {
        this.systemName = systemName == null ? "" : systemName;
    }

    /** The fallback gateway's system name; "" when this machine has none. */
    public String getSystemName() {
        return systemName;
    }

    /** Loads the info on a background thread and passes it to onInfoLoaded there. */
    public abstract static class Loader {
        protected abstract void onInfoLoaded(LocalFallbackInfo info);

        /** The info of this machine's fallback gateway. */
        protected LocalFallbackInfo load() {
            return new LocalFallbackInfo(System.getProperty(SYSTEM_NAME_PROPERTY, ""));
        }

        public void execute() {
            Thread t = new Thread(() -> onInfoLoaded(load()), "LocalFallbackInfoLoader");
            t.setDaemon(true);
            t.start();
        }
    }
}
