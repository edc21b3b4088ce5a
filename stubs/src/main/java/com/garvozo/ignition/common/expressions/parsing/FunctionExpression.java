// Stand-in for the host platform: a call of an expression function; the arguments are its
// children, and the lifecycle reaches the function as well.
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public class FunctionExpression extends AbstractExpression {
    private final String name;
    private final Function function;

    public FunctionExpression(String name, Function function, Expression[] args) {
        super(args);
        this.name = name;
        this.function = function;
    }

    public String getName() {
        return name;
    }

    public Function getFunction() {
        return function;
    }

    @Override
    public QualifiedValue execute() throws ExpressionException {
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
        return function.getType();
    }

    @Override
    public String getOpName() {
        return "FUNC " + name;
    }

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        super.connect(context, updateListener);
        function.connect(context, updateListener);
    }

    @Override
    public void disconnect() {
        function.disconnect();
        super.disconnect();
    }

    @Override
    public void startup() {
        super.startup();
        function.startup();
    }

    @Override
    public void shutdown() {
        function.shutdown();
        super.shutdown();
    }
}
