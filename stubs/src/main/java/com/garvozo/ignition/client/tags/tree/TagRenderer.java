// Stand-in for the host platform: draws the nodes of a tag tree: the node's name with a folder or
// tag icon, in the standard font.
package com.garvozo.ignition.client.tags.tree;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public abstract class TagRenderer extends DefaultTreeCellRenderer {
    /** The font of ordinary nodes; null keeps the tree's. */
    protected Font standardFont;
    /** The font of nodes standing for a default (for example the default provider). */
    protected Font defaultDsFont;

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                                                  int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (standardFont != null) {
            setFont(standardFont);
        }
        if (value instanceof BrowseTreeNode) {
            NodeBrowseInfo info = ((BrowseTreeNode) value).getInfo();
            if (info != null) {
                setText(info.getName());
            }
        }
        return this;
    }
}
