// Stand-in for the host platform: a call of an expression function; the arguments are its
// children, and the lifecycle reaches the function as well. A call read back from a saved window
// has only its name: its function is looked up when it is connected (in the client's functions)
// or first run.
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public class FunctionExpression extends AbstractExpression {
    private String name;
    private Function function;

    public FunctionExpression() {
    }

    public FunctionExpression(String name, Function function, Expression[] args) {
        super(args);
        this.name = name;
        this.function = function;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Function getFunction() {
        return function;
    }

    /** The function of the call; one named in a saved window is looked up in the factory, for this call and its arguments. */
    private Function function(FunctionFactory factory) throws ExpressionException {
        if (function == null) {
            Function f = factory == null ? null : factory.getFunction(name);
            if (f == null) {
                throw new ExpressionException("Unknown function '" + name + "'");
            }
            f = f.copy();
            f.setArgs(children);
            function = f;
        }
        return function;
    }

    @Override
    public QualifiedValue execute() throws ExpressionException {
        Function function = function(DefaultFunctionFactory.getSharedInstance());
        try {
            return function.execute(children);
        } catch (ExpressionException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ExpressionException("Error executing " + name + "(): " + e.getMessage(), e);
        }
    }

    @Override
    public Class<?> getType() {
        return function == null ? Object.class : function.getType();
    }

    @Override
    public String getOpName() {
        return "FUNC " + name;
    }

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        super.connect(context, updateListener);
        try {
            function(context instanceof ClientContext cc ? cc.getExpressionFunctionFactory() : DefaultFunctionFactory.getSharedInstance())
                .connect(context, updateListener);
        } catch (ExpressionException e) {
            // an unknown function fails when the expression runs
        }
    }

    @Override
    public void disconnect() {
        if (function != null) {
            function.disconnect();
        }
        super.disconnect();
    }

    @Override
    public void startup() {
        super.startup();
        if (function != null) {
            function.startup();
        }
    }

    @Override
    public void shutdown() {
        if (function != null) {
            function.shutdown();
        }
        super.shutdown();
    }
}
