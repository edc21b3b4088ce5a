// Stand-in for the host platform: a browse node that loads its children from the tag manager in
// the background when first asked (at once when a search asks), and tells the tree model when they
// arrive (a failed browse, an error or a result of bad quality, is tried again when next asked).
// Children that the root's filter refuses are left out.
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.tree.TreeNode;

public abstract class AbstractBrowseNode implements BrowseTreeNode {
    protected TreeNode parent;
    protected TagTreeModel model;
    protected volatile List<TreeNode> children = new ArrayList<>();
    protected volatile boolean loaded;
    protected volatile boolean loading;
    protected volatile Throwable error;
    private boolean closing;

    protected AbstractBrowseNode(TreeNode parent) {
        this.parent = parent;
    }

    /**
     * The nodes below this one, browsed from the tag manager in the calling thread: the background
     * thread of maybeBrowseAsync, or the event thread for loadNow.
     */
    protected List<TreeNode> browse() throws Exception {
        ClientTagManager tm = getTagManager();
        TagPath path = getTagPath();
        List<TreeNode> ret = new ArrayList<>();
        if (tm == null || path == null) {
            return ret;
        }
        Results<NodeDescription> results = tm.browseAsync(path, BrowseFilter.NONE).get();
        if (results != null) {
            if (results.getResultQuality() != null && results.getResultQuality().isNotGood()) {
                throw new IllegalStateException(
                        "Browsing " + path + " failed: " + results.getResultQuality());
            }
            for (NodeDescription d : results.getResults()) {
                NodeBrowseInfo info = new NodeBrowseInfo(path.getChildPath(d.getName()), d);
                if (accept(info)) {
                    ret.add(createChild(info));
                }
            }
        }
        return ret;
    }

    /** The node for a browsed child. */
    protected TreeNode createChild(NodeBrowseInfo info) {
        return new TagBrowseNode(this, info);
    }

    /** Whether a browsed child shows: the root decides when it filters. */
    protected boolean accept(NodeBrowseInfo info) {
        TreeNode root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return !(root instanceof FilterableRootNode) || ((FilterableRootNode) root).isAllowed(info);
    }

    /** The tag manager of the model this node is installed in, else its parent's. */
    public ClientTagManager getTagManager() {
        TagTreeModel m = getModel();
        if (m != null) {
            return m.getTagManager();
        }
        return parent instanceof AbstractBrowseNode ? ((AbstractBrowseNode) parent).getTagManager() : null;
    }

    /** The model this node, or its root, is installed in. */
    public TagTreeModel getModel() {
        if (model != null) {
            return model;
        }
        return parent instanceof AbstractBrowseNode ? ((AbstractBrowseNode) parent).getModel() : null;
    }

    @Override
    public void install(TagTreeModel model, int index) {
        this.model = model;
        maybeBrowseAsync();
    }

    @Override
    public void uninstall() {
        this.model = null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The failure of the last browse, or null. */
    public Throwable getError() {
        return error;
    }

    @Override
    public synchronized void maybeBrowseAsync() {
        if (loaded || loading || isLeaf()) {
            return;
        }
        loading = true;
        Thread t = new Thread(() -> browseThen((found, failure) -> EventQueue.invokeLater(() -> {
            if (loading) { // else loaded meanwhile by loadNow
                setChildren(found, failure);
            }
        })), "tag-browse");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Browses the children in the calling thread (the event thread), unless they are loaded, so
     * that a search (TreeVisitor) goes on below the node instead of finding it empty. A node of a
     * tree in no model takes its parent's tag manager; without one it stays unloaded.
     */
    public synchronized void loadNow() {
        if (loaded || isLeaf() || getTagManager() == null) {
            return;
        }
        browseThen(this::setChildren);
    }

    /** Browses the children and hands them on, or no children and the failure of the browse. */
    private void browseThen(BiConsumer<List<TreeNode>, Throwable> then) {
        List<TreeNode> result;
        try {
            result = browse();
        } catch (Throwable e) {
            then.accept(new ArrayList<>(), e);
            return;
        }
        then.accept(result, null);
    }

    /**
     * Takes the browsed children (on the event thread) and tells the model; after a failed browse
     * the node is not loaded, and is browsed again when next opened. A tree would keep it open,
     * without children and so without a handle: it allows no children while the model tells of
     * the change, so that the tree closes it and forgets it was opened, and draws its handle.
     */
    protected void setChildren(List<TreeNode> nodes, Throwable failure) {
        children = new ArrayList<>(nodes);
        error = failure;
        loaded = failure == null;
        loading = false;
        TagTreeModel m = getModel();
        if (m != null) {
            closing = failure != null;
            m.nodeStructureChanged(this);
            closing = false;
        }
    }

    @Override
    public synchronized void reload() {
        loaded = false;
        loading = false;
        children = new ArrayList<>();
        maybeBrowseAsync();
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return children.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        return children.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return !closing && !isLeaf();
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.enumeration(children);
    }

    @Override
    public String toString() {
        NodeBrowseInfo info = getInfo();
        return info == null ? "" : info.getName();
    }
}
