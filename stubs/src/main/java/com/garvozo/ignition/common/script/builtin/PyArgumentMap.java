// Stand-in for the host platform: the arguments of a script function written as (PyObject[] args,
// String[] keywords), matched to the names and types of its KeywordArgs annotation: positional
// arguments in order, then keyword arguments by name; each value converted to its declared type.
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.TypeUtilities;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.python.core.Py;
import org.python.core.PyObject;

public class PyArgumentMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    private PyArgumentMap() {
    }

    /** The KeywordArgs of the (PyObject[], String[]) method of this name in the class. */
    static KeywordArgs keywordArgs(Class<?> clazz, String methodName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                KeywordArgs ka = m.getAnnotation(KeywordArgs.class);
                if (m.getName().equals(methodName) && ka != null) {
                    return ka;
                }
            }
        }
        throw new IllegalArgumentException("No keyword arguments declared for " + clazz.getSimpleName() + "." + methodName);
    }

    /** The arguments by name as Python objects (missing ones absent); raises TypeError for unknown or repeated names. */
    static Map<String, PyObject> match(PyObject[] args, String[] keywords, String[] names, String function) {
        Map<String, PyObject> out = new LinkedHashMap<>();
        int kwCount = keywords == null ? 0 : keywords.length;
        int positional = args.length - kwCount;
        if (positional > names.length) {
            throw Py.TypeError(function + "() takes at most " + names.length + " arguments (" + args.length + " given)");
        }
        for (int i = 0; i < positional; i++) {
            out.put(names[i], args[i]);
        }
        List<String> known = Arrays.asList(names);
        for (int k = 0; k < kwCount; k++) {
            String name = keywords[k];
            if (!known.contains(name)) {
                throw Py.TypeError(function + "() got an unexpected keyword argument '" + name + "'");
            }
            if (out.containsKey(name)) {
                throw Py.TypeError(function + "() got multiple values for keyword argument '" + name + "'");
            }
            out.put(name, args[positional + k]);
        }
        return out;
    }

    /** A Python value as the Java type (PyObject types keep the Python object). */
    static Object convert(PyObject value, Class<?> type) {
        if (value == null || value == Py.None) {
            return null;
        }
        if (PyObject.class.isAssignableFrom(type)) {
            return value;
        }
        Object java = value.__tojava__(Object.class);
        if (java == Py.NoConversion) {
            java = value.toString();
        }
        if (type == Object.class || type.isInstance(java)) {
            return java;
        }
        try {
            return TypeUtilities.coerce(java, type);
        } catch (ClassCastException e) {
            throw Py.TypeError("Expected " + type.getSimpleName() + ", got " + value.getType().fastGetName());
        }
    }

    public static PyArgumentMap interpretPyArgs(PyObject[] args, String[] keywords, Class<?> clazz, String methodName) {
        KeywordArgs ka = keywordArgs(clazz, methodName);
        Map<String, PyObject> matched = match(args, keywords, ka.names(), methodName);
        PyArgumentMap map = new PyArgumentMap();
        for (int i = 0; i < ka.names().length; i++) {
            PyObject v = matched.get(ka.names()[i]);
            if (v != null) {
                map.values.put(ka.names()[i], convert(v, i < ka.types().length ? ka.types()[i] : Object.class));
            }
        }
        return map;
    }

    public boolean containsKey(String name) {
        return values.containsKey(name);
    }

    public Object getArg(String name) {
        return values.get(name);
    }

    public Object getArg(String name, Object defaultValue) {
        Object v = values.get(name);
        return v == null ? defaultValue : v;
    }

    public String getStringArg(String name) {
        return getStringArg(name, null);
    }

    public String getStringArg(String name, String defaultValue) {
        Object v = values.get(name);
        return v == null ? defaultValue : v.toString();
    }

    public Integer getIntArg(String name) {
        Object v = values.get(name);
        return v == null ? null : TypeUtilities.toInteger(v);
    }

    public int getIntArg(String name, int defaultValue) {
        Integer v = getIntArg(name);
        return v == null ? defaultValue : v;
    }

    public Boolean getBooleanArg(String name) {
        Object v = values.get(name);
        return v == null ? null : TypeUtilities.toBool(v);
    }

    public boolean getBooleanArg(String name, boolean defaultValue) {
        Boolean v = getBooleanArg(name);
        return v == null ? defaultValue : v;
    }

    public Boolean getBooleanArg(String name, Boolean defaultValue) {
        Boolean v = getBooleanArg(name);
        return v == null ? defaultValue : v;
    }
}
