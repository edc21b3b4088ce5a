// Stand-in for the host platform: a tag that may have children (a folder).
package com.garvozo.ignition.common.sqltags.model;

import java.util.List;

public interface TagNode extends Tag {
    /** The child nodes (of the caller's element type), or null for a tag that holds none. */
    <T extends TagNode> List<T> getChildren();
}
