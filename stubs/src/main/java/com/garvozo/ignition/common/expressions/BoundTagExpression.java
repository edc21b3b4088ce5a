// Stand-in for the host platform: a "{tag path}" reference in an expression. Its value comes
// from the TagListener set as its delegate (BindUtilities shares one per path); it starts and
// stops that listener with the expression.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;

public class BoundTagExpression extends AbstractExpression {
    private final TagPath tagPath;
    private TagListener delegate;

    public BoundTagExpression(TagPath tagPath) {
        this.tagPath = tagPath;
    }

    public TagPath _getTagPath() {
        return tagPath;
    }

    public void setTagListenerDelegate(TagListener delegate) {
        this.delegate = delegate;
    }

    /** The delegate's latest value; Bad_NotConnected while no delegate is set. */
    @Override
    public QualifiedValue execute() {
        if (delegate == null) {
            return new BasicQualifiedValue(null, QualityCode.Bad_NotConnected);
        }
        QualifiedValue v = delegate.getTagQualifiedValue();
        return v == null ? new BasicQualifiedValue(null, QualityCode.Uncertain) : v;
    }

    @Override
    public void startup() {
        if (delegate != null) {
            delegate.startup(context, updateListener);
        }
    }

    @Override
    public void shutdown() {
        if (delegate != null) {
            delegate.shutdown();
        }
    }

    @Override
    public String getOpName() {
        return "TAG " + tagPath;
    }
}
