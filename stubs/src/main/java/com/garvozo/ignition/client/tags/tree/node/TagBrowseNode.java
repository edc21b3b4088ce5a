// Stand-in for the host platform: the browse node of a provider, folder or tag that a browse
// listed.
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.model.TagPath;

import javax.swing.tree.TreeNode;

public class TagBrowseNode extends AbstractBrowseNode {
    private final NodeBrowseInfo info;

    public TagBrowseNode(TreeNode parent, NodeBrowseInfo info) {
        super(parent);
        this.info = info;
    }

    @Override
    public TagPath getTagPath() {
        return info.getFullPath();
    }

    @Override
    public NodeBrowseInfo getInfo() {
        return info;
    }

    @Override
    public boolean isLeaf() {
        return !info.hasChildren() && (info.getObjectType() == null || !info.getObjectType().isContainer());
    }
}
