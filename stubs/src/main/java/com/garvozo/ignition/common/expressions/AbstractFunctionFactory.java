// Stand-in for the host platform: abstract function factory (common.expressions).
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Functions by name, each in a category; a name not found here is looked up in the parent
 * factory, so a factory can add to or replace the functions of its parent.
 */
public abstract class AbstractFunctionFactory implements FunctionFactory {
    private final FunctionFactory parent;
    private final Map<String, Function> functions = new LinkedHashMap<>();
    private final Map<String, String> categories = new LinkedHashMap<>();

    protected AbstractFunctionFactory() {
        this(null);
    }

    protected AbstractFunctionFactory(FunctionFactory parent) {
        this.parent = parent;
    }

    public void addFunction(String name, String category, Function function) {
        functions.put(name, function);
        categories.put(name, category);
    }

    /** The function of the name, here or in the parent; null when there is none. */
    @Override
    public Function getFunction(String name) {
        Function f = functions.get(name);
        if (f == null && parent != null) {
            f = parent.getFunction(name);
        }
        return f;
    }

    /** The names of every function, here and in the parent. */
    @Override
    public Collection<String> getFunctionNames() {
        Set<String> names = new LinkedHashSet<>();
        if (parent != null) {
            names.addAll(parent.getFunctionNames());
        }
        names.addAll(functions.keySet());
        return names;
    }

    /** The category of a function, here or in the parent. */
    @Override
    public String getCategory(String name) {
        String c = categories.get(name);
        if (c == null && parent != null) {
            c = parent.getCategory(name);
        }
        return c;
    }

    public FunctionFactory getParent() {
        return parent;
    }
}
