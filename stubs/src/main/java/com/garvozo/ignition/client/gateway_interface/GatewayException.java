// Stand-in for the host platform: an error from a call to the gateway, with an error code (HTTP
// style: 403 forbidden, 503 unreachable, ...).
package com.garvozo.ignition.client.gateway_interface;

public class GatewayException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public GatewayException(String message) {
        this(0, message, null);
    }

    public GatewayException(int errorCode, String message) {
        this(errorCode, message, null);
    }

    public GatewayException(int errorCode, Throwable cause) {
        this(errorCode, cause == null ? null : cause.getMessage(), cause);
    }

    public GatewayException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
