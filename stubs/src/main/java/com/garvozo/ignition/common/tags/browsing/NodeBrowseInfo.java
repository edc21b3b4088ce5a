// Stand-in for the host platform: a node of a tag tree as a browse listed it: its full
// path and its description.
package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;

public class NodeBrowseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TagPath fullPath;
    private final NodeDescription description;

    public NodeBrowseInfo(TagPath fullPath, NodeDescription description) {
        this.fullPath = fullPath;
        this.description = description;
    }

    public TagPath getFullPath() {
        return fullPath;
    }

    public NodeDescription getDescription() {
        return description;
    }

    public String getName() {
        return description != null && description.getName() != null ? description.getName()
            : fullPath == null ? "" : fullPath.getItemName();
    }

    public TagObjectType getObjectType() {
        return description == null ? null : description.getObjectType();
    }

    public DataType getDataType() {
        return description == null ? null : description.getDataType();
    }

    public boolean hasChildren() {
        return description != null && description.hasChildren();
    }

    public String getSubTypeId() {
        return description == null ? null : description.getSubTypeId();
    }

    @Override
    public String toString() {
        return fullPath == null ? getName() : fullPath.toStringFull();
    }
}
