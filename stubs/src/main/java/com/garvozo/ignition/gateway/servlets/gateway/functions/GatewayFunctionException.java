// Stand-in for the host platform: a failed gateway function, with the code the client acts on.
package com.garvozo.ignition.gateway.servlets.gateway.functions;

public class GatewayFunctionException extends Exception {
    private final int code;

    public GatewayFunctionException(int code) {
        this(code, null);
    }

    public GatewayFunctionException(int code, String message) {
        super(message);
        this.code = code;
    }

    public GatewayFunctionException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
