// Stand-in for cinch (com.palantir.ptoss.cinch, not served): a method of the object held in a field: where a bound
// property is read or written.
package com.palantir.ptoss.cinch.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ObjectFieldMethod {
    private final Object object;
    private final Field field;
    private final Method method;

    public ObjectFieldMethod(Object object, Field field, Method method) {
        this.object = object;
        this.field = field;
        this.method = method;
    }

    /** The object whose field holds the model. */
    public Object getObject() {
        return object;
    }

    /** The field holding the model (null when the bound object is the model itself). */
    public Field getField() {
        return field;
    }

    public Method getMethod() {
        return method;
    }
}
