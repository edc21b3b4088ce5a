// Stand-in for the host platform: a function compiled from script text, ready to be called.
package com.garvozo.ignition.common.script;

import org.python.core.PyException;
import org.python.core.PyObject;

public class ScriptFunction {
    private final ScriptManager manager;
    private final String description;
    private final PyObject function;

    public ScriptFunction(ScriptManager manager, String description, PyObject function) {
        this.manager = manager;
        this.description = description;
        this.function = function;
    }

    public String getDescription() {
        return description;
    }

    /** Calls the function with the arguments; a Python error becomes a JythonExecException. */
    public PyObject invoke(PyObject... args) throws JythonExecException {
        try {
            return manager.runFunction(function, args);
        } catch (PyException e) {
            throw new JythonExecException(e);
        }
    }
}
