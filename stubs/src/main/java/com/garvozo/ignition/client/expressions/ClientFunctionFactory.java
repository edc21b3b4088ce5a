// Stand-in for the host platform: the client's expression functions: the parent's (the
// built-in ones) plus those the client modules add through getManger().
package com.garvozo.ignition.client.expressions;

import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.expressions.FunctionFactory;

public class ClientFunctionFactory extends AbstractFunctionFactory {
    private final ExpressionFunctionManager manager = new ExpressionFunctionManager(this);

    public ClientFunctionFactory(FunctionFactory parent) {
        super(parent);
    }

    /** The manager through which module hooks add functions here (the platform's spelling). */
    public ExpressionFunctionManager getManger() {
        return manager;
    }
}
