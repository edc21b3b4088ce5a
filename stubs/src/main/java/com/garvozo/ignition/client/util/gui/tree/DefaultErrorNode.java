// Stand-in for the host platform: the placeholder child shown when a node's children could not
// be loaded; it shows the error's message.
package com.garvozo.ignition.client.util.gui.tree;

import javax.swing.tree.TreeNode;

public class DefaultErrorNode extends DefaultLeafNode {
    private final String message;

    public DefaultErrorNode(TreeNode parent, String message) {
        super(parent);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
