// Stand-in for the host platform: the model of a tag selection tree: a root of tag providers
// whose nodes browse the designer's tag manager.
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.function.Supplier;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class TagSelectionTreeModel extends DefaultTreeModel implements TagTreeModel {
    private final DesignerContext context;

    public TagSelectionTreeModel(DesignerContext context, Supplier<? extends BrowseTreeNode> rootSupplier) {
        super(null, true); // a leaf: a node that allows no children (AbstractBrowseNode)
        this.context = context;
        BrowseTreeNode root = rootSupplier.get();
        setRoot(root);
        root.install(this, -1);
    }

    @Override
    public ClientTagManager getTagManager() {
        return context.getTagManager();
    }

    @Override
    public ClientContext getContext() {
        return context;
    }

    /** The selection tree shows no live values, so it takes no subscriptions. */
    @Override
    public void subscribe(TagPath tagPath, TagChangeListener listener) {
    }

    @Override
    public void unsubscribe(TagPath tagPath, TagChangeListener listener) {
    }

    @Override
    public void nodeStructureChanged(TreeNode node) {
        super.nodeStructureChanged(node);
    }
}
