// Stand-in for the host platform: a tree node whose children are loaded, on the calling thread,
// the first time they are asked for.
package com.garvozo.ignition.client.util.gui.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

public abstract class AbstractLazyLoadingTreeNode<T extends TreeNode> implements TreeNode {
    private final TreeNode parent;
    private List<T> children;

    protected AbstractLazyLoadingTreeNode(TreeNode parent) {
        this.parent = parent;
    }

    /** The children; null for none. */
    protected abstract List<T> loadChildren();

    /** Loads the children unless they are loaded. */
    protected void checkChildren() {
        if (children == null) {
            List<T> loaded = loadChildren();
            children = loaded == null ? new ArrayList<>() : new ArrayList<>(loaded);
        }
    }

    /** Forgets the children, so they are loaded again when next asked for. */
    public void reset() {
        children = null;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        checkChildren();
        return children.get(childIndex);
    }

    @Override
    public int getChildCount() {
        checkChildren();
        return children.size();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        checkChildren();
        return children.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return !getAllowsChildren();
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        checkChildren();
        return Collections.enumeration(children);
    }
}
