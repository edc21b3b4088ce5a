// Stand-in for the host platform: a callable Python object around a (Java) method: calling it
// calls the method and hands the method's Java result to wrap(), whose Python object is returned.
// A null or None result stays None.
package com.garvozo.ignition.common.script;

import org.python.core.Py;
import org.python.core.PyObject;

public abstract class PyMethodReturnWrapper extends PyObject {
    private static final long serialVersionUID = 1L;

    private final PyObject method;

    /** @param method the bound method to call (null: calling raises an AttributeError) */
    protected PyMethodReturnWrapper(PyObject method) {
        this.method = method;
    }

    /** The Python form of the method's result. */
    protected abstract PyObject wrap(Object javaObject);

    @Override
    public PyObject __call__(PyObject[] args, String[] keywords) {
        if (method == null) {
            throw Py.AttributeError("No such method");
        }
        PyObject result = method.__call__(args, keywords);
        if (result == null || result == Py.None) {
            return Py.None;
        }
        Object javaObject = result.__tojava__(Object.class);
        return wrap(javaObject == Py.NoConversion ? result : javaObject);
    }

    @Override
    public String toString() {
        return "<method wrapper " + method + ">";
    }
}
