// Stand-in for the host platform: one result of a browse: the qualified path of the item and
// whether it has children.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.QualifiedPath;

import java.io.Serializable;

public class Result implements Serializable {
    private static final long serialVersionUID = 1L;

    private final QualifiedPath path;
    private final boolean hasChildren;

    public Result(QualifiedPath path, boolean hasChildren) {
        this.path = path;
        this.hasChildren = hasChildren;
    }

    public QualifiedPath getPath() {
        return path;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public String getDisplayName() {
        return path == null ? "" : path.getLastPathComponent();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
