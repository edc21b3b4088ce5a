// Stand-in for the host platform: logger lookup and rate-limited logging.
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.BundleUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

public final class LogUtil {
    private static final Map<String, Long> LAST_LOGGED = new ConcurrentHashMap<>();

    private LogUtil() {
    }

    public static LoggerEx getLogger(String name) {
        return LoggerEx.newBuilder().build(name);
    }

    public static LoggerEx getSystemLogger(String name) {
        return LoggerEx.newBuilder().build(name);
    }

    /** A logger named after the module (its name read from the bundle key) and the sub name. */
    public static LoggerEx getModuleLogger(String moduleNameKey, String subName) {
        return LoggerEx.newBuilder().build(BundleUtil.get().getStringLenient(moduleNameKey) + "." + subName);
    }

    public static LoggerEx getModuleLogger(String moduleNameKey, String subName, Object ident) {
        LoggerEx log = getModuleLogger(moduleNameKey, subName);
        log.setIdentObject(ident);
        return log;
    }

    /**
     * Logs the message at the first level once a minute per logger and message; the repeats in
     * between go out at the second level.
     */
    public static void logOncePerMinute(LoggerEx log, Level level, Level repeatLevel, String message, Throwable... t) {
        String key = log.getName() + '\u0000' + message;
        long now = System.currentTimeMillis();
        Long last = LAST_LOGGED.get(key);
        boolean first = last == null || now - last >= 60_000L;
        if (first) {
            LAST_LOGGED.put(key, now);
        }
        log(log, first ? level : repeatLevel, message, t.length > 0 ? t[0] : null);
    }

    public static void logOncePerMinute(LoggerEx log, Level level, String message, Throwable... t) {
        logOncePerMinute(log, level, Level.DEBUG, message, t);
    }

    private static void log(LoggerEx log, Level level, String message, Throwable t) {
        switch (level.toInt()) {
            case Level.ERROR_INT, Level.FATAL_INT -> log.error(message, t);
            case Level.WARN_INT -> log.warn(message, t);
            case Level.INFO_INT -> log.info(message, t);
            case Level.DEBUG_INT -> log.debug(message, t);
            default -> log.trace(message, t);
        }
    }
}
