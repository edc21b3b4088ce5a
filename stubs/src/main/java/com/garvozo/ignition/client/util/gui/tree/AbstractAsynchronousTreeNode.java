// Stand-in for the host platform: a tree node whose children are loaded in the background the
// first time they are asked for, or at once in the calling thread by loadNow (a search going below
// the node). Until they arrive the node shows one "loading" child; a failed load shows one error
// child. The tree model is told when the children change.
package com.garvozo.ignition.client.util.gui.tree;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public abstract class AbstractAsynchronousTreeNode<T extends TreeNode> implements TreeNode {
    protected final DefaultTreeModel treeModel;
    private final TreeNode parent;
    private List<TreeNode> children;
    private boolean loading;

    protected AbstractAsynchronousTreeNode(DefaultTreeModel treeModel, TreeNode parent) {
        this.treeModel = treeModel;
        this.parent = parent;
    }

    /** The children; runs in the background. */
    protected abstract List<T> loadChildren() throws Exception;

    /** The child shown while loading. */
    protected abstract TreeNode newLoadingNode();

    /** The child shown when loading failed. */
    protected abstract TreeNode newErrorNode(Throwable ex);

    private synchronized void checkChildren() {
        if (children == null) {
            children = new ArrayList<>(Collections.singletonList(newLoadingNode()));
            loading = true;
            Thread t = new Thread(this::load, "tree-node-load");
            t.setDaemon(true);
            t.start();
        }
    }

    private List<TreeNode> fetch() {
        List<TreeNode> result = new ArrayList<>();
        try {
            List<T> loaded = loadChildren();
            if (loaded != null) {
                result.addAll(loaded);
            }
        } catch (Throwable ex) {
            result = new ArrayList<>(Collections.singletonList(newErrorNode(ex)));
        }
        return result;
    }

    private void load() {
        List<TreeNode> done = fetch();
        EventQueue.invokeLater(() -> {
            synchronized (this) {
                if (!loading) {
                    return; // loaded meanwhile by loadNow
                }
                children = done;
                loading = false;
            }
            if (treeModel != null) {
                treeModel.nodeStructureChanged(this);
            }
        });
    }

    /**
     * Loads the children in the calling thread, unless they are there already, so that a search
     * (TreeVisitor) goes on below the node instead of finding only its "loading" child.
     */
    synchronized void loadNow() {
        if (children == null || loading) {
            children = fetch();
            loading = false;
            if (treeModel != null) {
                treeModel.nodeStructureChanged(this);
            }
        }
    }

    /** Whether the children are being loaded. */
    public synchronized boolean isLoading() {
        return loading;
    }

    /** Forgets the children, so they are loaded again when next asked for. */
    public synchronized void reload() {
        if (!loading) {
            children = null;
            if (treeModel != null) {
                treeModel.nodeStructureChanged(this);
            }
        }
    }

    @Override
    public synchronized TreeNode getChildAt(int childIndex) {
        checkChildren();
        return children.get(childIndex);
    }

    @Override
    public synchronized int getChildCount() {
        checkChildren();
        return children.size();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public synchronized int getIndex(TreeNode node) {
        checkChildren();
        return children.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public synchronized Enumeration<? extends TreeNode> children() {
        checkChildren();
        return Collections.enumeration(new ArrayList<>(children));
    }
}
