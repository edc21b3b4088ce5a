// Stand-in for the host platform: base of expression nodes. Keeps the children, the context and
// the update listener; lifecycle calls are passed on to the children. The nodes are beans (a
// no-argument constructor and properties), so that a window's serializer writes them.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

public abstract class AbstractExpression implements Expression {
    protected static final Expression[] NO_CHILDREN = new Expression[0];

    protected Expression[] children;
    protected CommonContext context;
    protected InteractionListener updateListener;

    protected AbstractExpression() {
        this(NO_CHILDREN);
    }

    protected AbstractExpression(Expression... children) {
        this.children = children == null ? NO_CHILDREN : children;
    }

    @Override
    public Expression[] getChildren() {
        return children;
    }

    /** The operands (a saved expression is read back through this property). */
    public void setChildren(Expression[] children) {
        this.children = children == null ? NO_CHILDREN : children;
    }

    @Override
    public Class<?> getType() {
        return Object.class;
    }

    @Override
    public String getOpName() {
        return getClass().getSimpleName();
    }

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        this.context = context;
        this.updateListener = updateListener;
        for (Expression c : children) {
            c.connect(context, updateListener);
        }
    }

    @Override
    public void disconnect() {
        for (Expression c : children) {
            c.disconnect();
        }
        this.context = null;
        this.updateListener = null;
    }

    @Override
    public void startup() {
        for (Expression c : children) {
            c.startup();
        }
    }

    @Override
    public void shutdown() {
        for (Expression c : children) {
            c.shutdown();
        }
    }

    /** The worst quality among the values (Good for none). */
    public static QualityCode worstQuality(QualifiedValue... values) {
        QualityCode q = QualityCode.Good;
        for (QualifiedValue v : values) {
            if (v != null && v.getQuality() != null) {
                q = QualityCode.worstOf(q, v.getQuality());
            }
        }
        return q;
    }

    @Override
    public String toString() {
        return getOpName();
    }
}
