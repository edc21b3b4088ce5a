// Stand-in for the host platform: a node of a parsed expression. The tree is connected to a
// context and a listener (told when an input changes), started, executed as often as needed,
// then shut down and disconnected.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public interface Expression {
    /** The current value, with the worst quality of the inputs it read. */
    QualifiedValue execute() throws ExpressionException;

    /** The type of the values this node gives (Object.class when unknown). */
    Class<?> getType();

    /** A short description of the node, for trace output. */
    String getOpName();

    Expression[] getChildren();

    void connect(CommonContext context, InteractionListener updateListener);

    void disconnect();

    void startup();

    void shutdown();
}
