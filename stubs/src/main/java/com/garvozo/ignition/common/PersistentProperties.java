// Stand-in for the host platform: persistent properties (common).
package com.garvozo.ignition.common;

/**
 * Properties kept between sessions: held in memory and, when made with a file, read from it and
 * written back to it on every change.
 */
public class PersistentProperties {
    private final java.util.Properties props = new java.util.Properties();
    private final java.io.File file;

    public PersistentProperties() {
        this.file = null;
    }

    public PersistentProperties(java.io.File file) throws java.io.IOException {
        this.file = file;
        if (file.exists()) {
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                props.load(in);
            }
        }
    }

    public synchronized String getProperty(String key) {
        return props.getProperty(key);
    }

    public synchronized String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    public synchronized void setProperty(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        if (file != null) {
            try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                props.store(out, null);
            } catch (java.io.IOException ex) {
                throw new java.io.UncheckedIOException(ex);
            }
        }
    }
}
