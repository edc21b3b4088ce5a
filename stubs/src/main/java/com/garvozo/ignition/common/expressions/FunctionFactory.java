// Stand-in for the host platform: the expression functions callable by name.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;

import java.util.Collection;

public interface FunctionFactory {
    /** The function of the name (case-sensitive), or null. */
    Function getFunction(String name);

    Collection<String> getFunctionNames();

    /** The category the function is listed under, or null. */
    String getCategory(String name);
}
