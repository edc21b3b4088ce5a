// Stand-in for the host platform: a message could not be handled.
package com.garvozo.ignition.common.script.message;

public class MessageHandlerException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageHandlerException(String message) {
        super(message);
    }

    public MessageHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
