// Stand-in for the host platform: a "{tag path}" reference in an expression. Its value comes
// from the TagListener set as its delegate (BindUtilities shares one per path); it starts and
// stops that listener with the expression. A reference read back from a saved window (its path
// is the bean property tagPathString) makes its own listener when it starts.
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.io.IOException;

public class BoundTagExpression extends AbstractExpression {
    private TagPath tagPath;
    private TagListener delegate;

    public BoundTagExpression() {
    }

    public BoundTagExpression(TagPath tagPath) {
        this.tagPath = tagPath;
    }

    public TagPath _getTagPath() {
        return tagPath;
    }

    public String getTagPathString() {
        return tagPath == null ? null : tagPath.toStringFull();
    }

    public void setTagPathString(String path) {
        try {
            tagPath = path == null ? null : TagPathParser.parse(path);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid tag path '" + path + "'", e);
        }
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
        if (delegate == null && tagPath != null) {
            delegate = new TagListener(tagPath, null, QualityCode.Uncertain);
        }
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
