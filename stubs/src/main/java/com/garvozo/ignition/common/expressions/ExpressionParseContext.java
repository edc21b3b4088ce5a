// Stand-in for the host platform: what the parser asks while it reads an expression: the node for
// a "{path}" reference, and the functions callable by name.
package com.garvozo.ignition.common.expressions;

public interface ExpressionParseContext {
    /** The node that reads the referenced value; a RuntimeException rejects the path. */
    Expression createBoundExpression(String path);

    FunctionFactory getFunctionFactory();
}
