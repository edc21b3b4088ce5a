// Stand-in for the host platform: a launch step found its data or state invalid.
package com.garvozo.ignition.client.launch.steps;

public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
