// Stand-in for the host platform: the placeholder child shown while a node loads its children.
package com.garvozo.ignition.client.util.gui.tree;

import javax.swing.tree.TreeNode;

public class DefaultLoadingNode extends DefaultLeafNode {
    public DefaultLoadingNode(TreeNode parent) {
        super(parent);
    }

    @Override
    public String toString() {
        return "Loading...";
    }
}
