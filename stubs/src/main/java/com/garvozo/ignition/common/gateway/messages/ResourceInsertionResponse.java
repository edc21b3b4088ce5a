// Stand-in for the host platform: the gateway's answer to resources sent to projects: whether the
// insertion finished, or the error that stopped it.
package com.garvozo.ignition.common.gateway.messages;

import java.io.Serializable;

public class ResourceInsertionResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean finished;
    private final String errorMessage;

    public ResourceInsertionResponse(boolean finished, String errorMessage) {
        this.finished = finished;
        this.errorMessage = errorMessage;
    }

    public boolean isFinished() {
        return finished;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
