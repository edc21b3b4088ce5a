package com.garvozo.factorypmi.application.components.tagbrowsetree;

import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.tags.tree.node.HistoricalProvidersNode;
import com.garvozo.ignition.common.QualifiedPath;

import javax.swing.tree.DefaultTreeModel;

/**
 * The historical root of the Tag Browse Tree: the history providers, browsed from the root path
 * (the whole history tree when the path is null).
 */
public class TagBrowseHistoricalProvidersNode extends HistoricalProvidersNode {

    public TagBrowseHistoricalProvidersNode(ClientTagManager tagManager, DefaultTreeModel model, QualifiedPath rootPath) {
        super(tagManager, model, rootPath);
    }

    @Override
    public String toString() {
        // This text is the node's label in the tree, whatever root path it browses.
        return "Tag History";
    }
}
