// Stand-in for the host platform: an expression function. The parser takes one instance per call
// site (copy()), checks the arguments with setArgs, and the call node passes on the lifecycle
// (connect, startup, shutdown, disconnect) so functions that poll can ask for a re-run.
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public interface Function {
    /** The value of a call with these (unevaluated) arguments. */
    QualifiedValue execute(Expression[] args) throws ExpressionException;

    /** Checks the arguments of a call when it is parsed. */
    default void setArgs(Expression[] args) throws ExpressionException {
    }

    default Class<?> getType() {
        return Object.class;
    }

    default void connect(CommonContext context, InteractionListener updateListener) {
    }

    default void disconnect() {
    }

    default void startup() {
    }

    default void shutdown() {
    }

    /** The instance for one call site; stateless functions give themselves. */
    default Function copy() {
        return this;
    }

    /** The argument list as shown in documentation, e.g. "(value, places)". */
    default String getArgDocs() {
        return "(...)";
    }
}
