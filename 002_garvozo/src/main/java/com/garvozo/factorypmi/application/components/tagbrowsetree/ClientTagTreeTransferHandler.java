/*
 * Makes the tag tree a drag source that only copies. canStartDrag accepts a selection only when
 * every node is a BrowseTreeNode carrying browse info. createTransferableForDrag then packs that
 * info into one list, and cut/copy reuses the same check and packing. The drop side turns down
 * every drop.
 */
package com.garvozo.factorypmi.application.components.tagbrowsetree;

import com.garvozo.ignition.client.tags.dnd.ListOfNodeBrowseInfo;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.gui.tree.AbstractTreeTransferHandler;
import com.garvozo.ignition.client.util.gui.tree.AutoscrollingJTree;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.util.List;

import javax.swing.tree.TreePath;

/**
 * Lets the tags of the Tag Browse Tree be dragged (copied) onto other components: the selected
 * realtime nodes travel as a list of their browse infos. The tree takes no drops.
 */
public class ClientTagTreeTransferHandler extends AbstractTreeTransferHandler {

    public ClientTagTreeTransferHandler(AutoscrollingJTree tree) {
        // Registers copy as the only action with the tree-handler superclass.
        super(tree, DnDConstants.ACTION_COPY, true);
    }

    @Override
    protected int getSourceActions(TreePath[] paths) {
        return DnDConstants.ACTION_COPY;
    }

    /** Only realtime tag nodes (not the root above the providers, nor history nodes) can be dragged. */
    @Override
    protected boolean canStartDrag(TreePath[] paths) {
        for (TreePath p : paths) {
            Object node = p.getLastPathComponent();
            // One node without info, such as a history node, blocks the whole selection.
            if (!(node instanceof BrowseTreeNode) || ((BrowseTreeNode) node).getInfo() == null) {
                return false;
            }
        }
        // An empty selection passes the loop but still cannot be dragged.
        return paths.length > 0;
    }

    @Override
    protected Transferable createTransferableForDrag(TreePath[] paths) {
        ListOfNodeBrowseInfo nodes = new ListOfNodeBrowseInfo();
        for (TreePath p : paths) {
            // Relies on canStartDrag having accepted these paths; an unchecked path could fail
            // this cast or add null info.
            NodeBrowseInfo info = ((BrowseTreeNode) p.getLastPathComponent()).getInfo();
            nodes.add(info);
        }
        // The list keeps the selection's path order.
        return new LocalObjectTransferable(nodes, ListOfNodeBrowseInfo.FLAVOR);
    }

    @Override
    protected Transferable createTransferableForCutCopy(TreePath[] paths) {
        // Returns null for a selection that could not be dragged, so cut or copy puts nothing on
        // the clipboard.
        return canStartDrag(paths) ? createTransferableForDrag(paths) : null;
    }

    @Override
    protected boolean canPerformAction(AutoscrollingJTree target, List<DataFlavor> dataFlavors, int action, Point location,
                                       TreePath dropTargetPath) {
        // Every drop location is refused, so executeDrop is never reached through a normal drop.
        return false;
    }

    @Override
    protected boolean executeDrop(AutoscrollingJTree tree, Transferable transferable, TreePath parentTreePath, int action) {
        return false;
    }
}
