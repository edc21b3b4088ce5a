// Stand-in for the host platform: hooks run when the client shuts down.
package com.garvozo.ignition.client.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class ClientLifecycle {
    private static final List<Runnable> shutdownHooks = new ArrayList<>();

    public static synchronized void addShutdownHook(Runnable hook) {
        shutdownHooks.add(hook);
    }

    /** Runs every hook once, newest first (a failing hook does not stop the others), and forgets them. */
    public static void notifyShutdown() {
        List<Runnable> hooks;
        synchronized (ClientLifecycle.class) {
            hooks = new ArrayList<>(shutdownHooks);
            shutdownHooks.clear();
        }
        for (int i = hooks.size() - 1; i >= 0; i--) {
            try {
                hooks.get(i).run();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(ClientLifecycle.class).error("Shutdown hook failed", e);
            }
        }
    }
}
