// Stand-in for the host platform: a script failed; carries the Python error and its traceback text.
package com.garvozo.ignition.common.script;

import org.python.core.PyException;

public class JythonExecException extends Exception {
    private static final long serialVersionUID = 1L;

    public JythonExecException(PyException cause) {
        super(describe(cause), cause);
    }

    public JythonExecException(String message, Throwable cause) {
        super(message, cause);
    }

    public JythonExecException(String message) {
        super(message);
    }

    static String describe(PyException e) {
        try {
            return e.toString().trim();
        } catch (RuntimeException ex) {
            return String.valueOf(e.type);
        }
    }

    public PyException getPyException() {
        return getCause() instanceof PyException p ? p : null;
    }
}
