// Stand-in for the host platform: an expression failed to parse or to run.
package com.garvozo.ignition.common.expressions;

public class ExpressionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExpressionException(String message) {
        super(message);
    }

    public ExpressionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExpressionException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
