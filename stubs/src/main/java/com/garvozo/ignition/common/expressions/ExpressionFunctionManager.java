// Stand-in for the host platform: what a module hook sees of the expression functions of a
// scope: it adds (or replaces) functions by name.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;

public class ExpressionFunctionManager {
    private final AbstractFunctionFactory factory;

    public ExpressionFunctionManager(AbstractFunctionFactory factory) {
        this.factory = factory;
    }

    public void addFunction(String name, String category, Function function) {
        factory.addFunction(name, category, function);
    }
}
