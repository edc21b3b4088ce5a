package com.garvozo.factorypmi.application.script;

import java.awt.Component;

import org.python.core.Py;
import org.python.core.PyArray;
import org.python.core.PyObject;

/**
 * Jython provides default types to wrap Java arrays, but they only use the type
 * declaration for the array when dealing with primitive types. For non-primitive
 * wrapping, the underlying type is Object, which prevents us from writing getters
 * that return an array of components (or beans, etc). In such situations we use
 * this class to work around that usability limitation.
 */
public class PyComponentArrayWrapper extends PyArray {

    private final Component[] cs;

    public PyComponentArrayWrapper(Component[] cs) {
        // The base array is built with Component as its element type, so Jython sees a Component
        // array and not an Object array.
        super(Component.class, cs);
        this.cs = cs;
    }

    protected PyObject pyget(int i) {
        // Each element is wrapped on every access, so reading the same index twice gives two
        // different wrapper objects.
        return new PyComponentWrapper(cs[i]);
    }

    protected PyObject getslice(int start, int stop, int step) {
        if (step != 1) {
            throw Py.TypeError("step != 1 not implemented yet");
        }

        // Only step 1 is handled. For example, start 2 and stop 5 give a new three-element wrapper
        // holding cs[2], cs[3] and cs[4].
        int n = stop - start;
        Component[] newArr = new Component[n];
        PyArray ret = new PyComponentArrayWrapper(newArr);

        System.arraycopy(cs, start, newArr, 0, n);
        return ret;
    }
}
