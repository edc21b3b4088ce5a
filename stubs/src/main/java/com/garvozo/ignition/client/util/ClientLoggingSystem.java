// Stand-in for the host platform: sets up client logging once: log4j (which the client classes
// log to) gets a console appender at INFO when nothing configured it.
package com.garvozo.ignition.client.util;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ClientLoggingSystem {
    private static volatile boolean initialized;

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            root.setLevel(Level.INFO);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
