// Stand-in for the host platform: a module could not be loaded (its hook missing or of the wrong kind).
package com.garvozo.ignition.common.modules;

public class ModuleLoadException extends Exception {
    private static final long serialVersionUID = 1L;

    public ModuleLoadException(String message) {
        super(message);
    }

    public ModuleLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
