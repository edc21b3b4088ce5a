// Stand-in for the host platform: thrown by a tag change listener that can no longer receive events.
package com.garvozo.ignition.common.tags.model.event;

public class InvalidListenerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidListenerException() {
        super("The listener is no longer valid.");
    }

    public InvalidListenerException(String message) {
        super(message);
    }
}
