// Stand-in for the host platform: parses the arguments of a script function written as
// (PyObject[] args, String[] keywords) against its KeywordArgs annotation; each getter gives an
// optional value converted to the type asked, each require* raises TypeError when it is missing.
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;

import org.python.core.Py;
import org.python.core.PyObject;

public class PyArgParser {
    private final String function;
    private final Map<String, PyObject> values;

    private PyArgParser(String function, Map<String, PyObject> values) {
        this.function = function;
        this.values = values;
    }

    public static PyArgParser parseArgs(PyObject[] args, String[] keywords, Class<?> clazz, String methodName) {
        String[] names = null;
        for (Class<?> c = clazz; c != null && names == null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                KeywordArgs ka = m.getAnnotation(KeywordArgs.class);
                if (m.getName().equals(methodName) && ka != null) {
                    names = ka.names();
                    break;
                }
            }
        }
        if (names == null) {
            throw new IllegalArgumentException("No keyword arguments declared for " + clazz.getSimpleName() + "." + methodName);
        }
        return new PyArgParser(methodName, Matcher.match(args, keywords, names, methodName));
    }

    /** Argument matching shared with PyArgumentMap. */
    static final class Matcher {
        static Map<String, PyObject> match(PyObject[] args, String[] keywords, String[] names, String function) {
            java.util.Map<String, PyObject> out = new java.util.LinkedHashMap<>();
            int kwCount = keywords == null ? 0 : keywords.length;
            int positional = args.length - kwCount;
            if (positional > names.length) {
                throw Py.TypeError(function + "() takes at most " + names.length + " arguments (" + args.length + " given)");
            }
            for (int i = 0; i < positional; i++) {
                out.put(names[i], args[i]);
            }
            java.util.List<String> known = java.util.Arrays.asList(names);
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
    }

    private Optional<PyObject> raw(String name) {
        PyObject v = values.get(name);
        return v == null || v == Py.None ? Optional.empty() : Optional.of(v);
    }

    private <T> Optional<T> typed(String name, Class<T> type) {
        return raw(name).map(v -> {
            Object j = v.__tojava__(Object.class);
            if (j == Py.NoConversion) {
                j = v.toString();
            }
            if (type.isInstance(j)) {
                return type.cast(j);
            }
            try {
                return type.cast(TypeUtilities.coerce(j, type));
            } catch (ClassCastException e) {
                throw Py.TypeError(function + "(): argument '" + name + "' must be " + type.getSimpleName());
            }
        });
    }

    public Optional<PyObject> getPyObject(String name) {
        return raw(name);
    }

    public Optional<String> getString(String name) {
        return typed(name, String.class);
    }

    public Optional<Integer> getInteger(String name) {
        return typed(name, Integer.class);
    }

    public Optional<Double> getDouble(String name) {
        return typed(name, Double.class);
    }

    public Optional<Boolean> getBoolean(String name) {
        return typed(name, Boolean.class);
    }

    public <T> Optional<T> getTyped(String name, Class<T> type) {
        return typed(name, type);
    }

    private PyObject missing(String name) {
        throw Py.TypeError(function + "() is missing the required argument '" + name + "'");
    }

    public PyObject requirePyObject(String name) {
        return raw(name).orElseGet(() -> missing(name));
    }

    public String requireString(String name) {
        return typed(name, String.class).orElseGet(() -> {
            missing(name);
            return null;
        });
    }

    public <T> T requireTyped(String name, Class<T> type) {
        return typed(name, type).orElseGet(() -> {
            missing(name);
            return null;
        });
    }
}
