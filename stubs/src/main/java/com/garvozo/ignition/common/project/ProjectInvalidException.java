// Stand-in for the host platform: a project that cannot be used (bad name, broken resources).
package com.garvozo.ignition.common.project;

public class ProjectInvalidException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProjectInvalidException(String message) {
        super(message);
    }

    public ProjectInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
