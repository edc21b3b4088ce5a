package com.garvozo.factorypmi.application.components.tagbrowsetree;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.tags.tree.node.FilterableRootNode;

/**
 * The realtime root of the Tag Browse Tree: lists the tag providers (less the blocked ones) and,
 * below them, the folders and tags that the tree's filter lets through. The tag manager comes from
 * the tree model once installed, else from the client context, which may still be null when the
 * node is made.
 */
public class TagBrowseRootNode extends FilterableRootNode {
    private final ClientContext context;
    /**
     * Kept and changeable for callers; nothing in this class acts on it.
     */
    private int treeMode;

    public TagBrowseRootNode(ClientContext context, TagBrowseTreeFilter filter, int treeMode) {
        this.context = context;
        this.treeMode = treeMode;
        setFilter(filter);
    }

    @Override
    public ClientTagManager getTagManager() {
        ClientTagManager tm = super.getTagManager();
        // Null only when the model gives no tag manager and the context is null or has none.
        return tm == null && context != null ? context.getTagManager() : tm;
    }

    public int getTreeMode() {
        return treeMode;
    }

    public void setTreeMode(int treeMode) {
        this.treeMode = treeMode;
    }
}
