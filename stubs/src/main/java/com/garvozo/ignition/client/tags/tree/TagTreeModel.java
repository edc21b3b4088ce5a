// Stand-in for the host platform: the model of a tag tree: its nodes reach the tag manager (and
// the client context) through it, and tell it when their children change.
package com.garvozo.ignition.client.tags.tree;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public interface TagTreeModel extends TreeModel {
    ClientTagManager getTagManager();

    ClientContext getContext();

    void subscribe(TagPath tagPath, TagChangeListener listener);

    void unsubscribe(TagPath tagPath, TagChangeListener listener);

    void nodeStructureChanged(TreeNode node);
}
