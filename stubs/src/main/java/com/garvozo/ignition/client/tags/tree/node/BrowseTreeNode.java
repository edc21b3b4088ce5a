// Stand-in for the host platform: a node of a tag tree for one tag path (a provider, folder or
// tag), whose children are browsed when first needed.
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.model.TagPath;

import javax.swing.tree.TreeNode;

public interface BrowseTreeNode extends TreeNode {
    /** The node's tag path; null for a root above the providers. */
    TagPath getTagPath();

    /** What the browse told of the node; null for a root above the providers. */
    NodeBrowseInfo getInfo();

    /** Puts the node into the model (as its root at index -1). */
    void install(TagTreeModel model, int index);

    void uninstall();

    /** Browses the children in the background unless they are loaded or loading. */
    void maybeBrowseAsync();

    /** Forgets the children and browses them again. */
    void reload();

    /**
     * Whether the node is a placeholder row (loading, error) rather than a provider, folder or
     * tag; browsed nodes are not.
     */
    default boolean isMetaNode() {
        return false;
    }
}
