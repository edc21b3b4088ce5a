// Stand-in for the host platform: the log levels set per logger name, applied to log4j when
// started.
package com.garvozo.ignition.common.logging;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogFilterSettings {
    private final Map<String, String> levels = new LinkedHashMap<>();
    private volatile boolean started;

    public synchronized void setLevel(String loggerName, String level) {
        levels.put(loggerName, level);
        if (started) {
            Logger.getLogger(loggerName).setLevel(Level.toLevel(level));
        }
    }

    public synchronized Map<String, String> getLevels() {
        return new LinkedHashMap<>(levels);
    }

    /** Applies the levels set so far and those set later. */
    public synchronized void startup() {
        started = true;
        levels.forEach((name, level) -> Logger.getLogger(name).setLevel(Level.toLevel(level)));
    }
}
