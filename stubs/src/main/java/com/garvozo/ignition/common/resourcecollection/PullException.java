// Stand-in for the host platform: pull exception (common.resourcecollection).
package com.garvozo.ignition.common.resourcecollection;

public class PullException extends Exception {
    public PullException(String message) {
        super(message);
    }

    public PullException(String message, Throwable cause) {
        super(message, cause);
    }
}
