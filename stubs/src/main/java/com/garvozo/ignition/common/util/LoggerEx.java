// Stand-in for the host platform: a logger with printf-style methods, over SLF4J.
package com.garvozo.ignition.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerEx {
    private final Logger logger;
    private Object identObject;

    public LoggerEx(Logger logger) {
        this.logger = logger;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public LoggerEx build(String name) {
            return new LoggerEx(LoggerFactory.getLogger(name));
        }

        public LoggerEx build(Class<?> clazz) {
            return new LoggerEx(LoggerFactory.getLogger(clazz));
        }
    }

    /** The SLF4J logger underneath (as getLogger). */
    public Logger getLoggerSLF4J() {
        return logger;
    }

    public Logger getLogger() {
        return logger;
    }

    /** A logger named after this one and the sub name ("name.sub"), with the same ident object. */
    public LoggerEx createSubLogger(String subName) {
        LoggerEx sub = new LoggerEx(LoggerFactory.getLogger(getName() + "." + subName));
        sub.setIdentObject(identObject);
        return sub;
    }

    public String getName() {
        return logger.getName();
    }

    public void setIdentObject(Object identObject) {
        this.identObject = identObject;
    }

    public Object getIdentObject() {
        return identObject;
    }

    private String msg(Object message) {
        String s = String.valueOf(message);
        return identObject == null ? s : "[" + identObject + "] " + s;
    }

    /** Formats with String.format; a Throwable as the last argument is logged as the cause. */
    private String fmt(String format, Object... args) {
        Object[] a = args;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            a = java.util.Arrays.copyOf(args, args.length - 1);
        }
        try {
            return msg(String.format(format, a));
        } catch (java.util.IllegalFormatException e) {
            return msg(format);
        }
    }

    private static Throwable cause(Object... args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable t ? t : null;
    }

    public boolean isTraceEnabled() { return logger.isTraceEnabled(); }
    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
    public boolean isInfoEnabled() { return logger.isInfoEnabled(); }

    public void trace(String message) { logger.trace(msg(message)); }
    public void trace(String message, Throwable t) { logger.trace(msg(message), t); }
    public void debug(String message) { logger.debug(msg(message)); }
    public void debug(String message, Throwable t) { logger.debug(msg(message), t); }
    public void info(String message) { logger.info(msg(message)); }
    public void info(String message, Throwable t) { logger.info(msg(message), t); }
    public void warn(String message) { logger.warn(msg(message)); }
    public void warn(String message, Throwable t) { logger.warn(msg(message), t); }
    public void error(String message) { logger.error(msg(message)); }
    public void error(String message, Throwable t) { logger.error(msg(message), t); }

    public void tracef(String format, Object... args) { if (logger.isTraceEnabled()) logger.trace(fmt(format, args), cause(args)); }
    public void debugf(String format, Object... args) { if (logger.isDebugEnabled()) logger.debug(fmt(format, args), cause(args)); }
    public void infof(String format, Object... args) { logger.info(fmt(format, args), cause(args)); }
    public void warnf(String format, Object... args) { logger.warn(fmt(format, args), cause(args)); }
    public void errorf(String format, Object... args) { logger.error(fmt(format, args), cause(args)); }

    /** Starts timing; closing the result logs at debug level how long "name" took. */
    public java.io.Closeable debugDuration(String name) {
        long start = System.nanoTime();
        return () -> debugf("%s took %d ms", name, (System.nanoTime() - start) / 1_000_000);
    }
}
