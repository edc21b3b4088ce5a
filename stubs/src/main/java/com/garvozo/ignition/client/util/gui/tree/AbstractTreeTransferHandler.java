// Stand-in for the host platform: the drag and drop of a tree's nodes: the
// subclass says what may be dragged and what it carries, and whether and how a drop is taken.
package com.garvozo.ignition.client.util.gui.tree;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public abstract class AbstractTreeTransferHandler extends TransferHandler {
    protected final AutoscrollingJTree tree;
    private final int acceptableActions;
    private final boolean drawImage;

    protected AbstractTreeTransferHandler(AutoscrollingJTree tree, int acceptableActions, boolean drawImage) {
        this.tree = tree;
        this.acceptableActions = acceptableActions;
        this.drawImage = drawImage;
        tree.setDragEnabled(true);
        tree.setTransferHandler(this);
    }

    public AutoscrollingJTree getTree() {
        return tree;
    }

    public boolean isDrawImage() {
        return drawImage;
    }

    protected abstract int getSourceActions(TreePath[] paths);

    protected abstract boolean canStartDrag(TreePath[] paths);

    protected abstract Transferable createTransferableForDrag(TreePath[] paths);

    protected abstract Transferable createTransferableForCutCopy(TreePath[] paths);

    protected abstract boolean canPerformAction(AutoscrollingJTree target, List<DataFlavor> flavors, int action,
                                                Point location, TreePath dropTargetPath);

    protected abstract boolean executeDrop(AutoscrollingJTree tree, Transferable transferable, TreePath parentTreePath,
                                           int action);

    private TreePath[] selection() {
        TreePath[] paths = tree.getSelectionPaths();
        return paths == null ? new TreePath[0] : paths;
    }

    @Override
    public int getSourceActions(JComponent c) {
        TreePath[] paths = selection();
        return paths.length > 0 && canStartDrag(paths) ? getSourceActions(paths) & acceptableActions : NONE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        TreePath[] paths = selection();
        return paths.length == 0 || !canStartDrag(paths) ? null : createTransferableForDrag(paths);
    }

    @Override
    public boolean canImport(TransferSupport support) {
        if (!support.isDrop() || !(support.getComponent() instanceof AutoscrollingJTree)) {
            return false;
        }
        JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
        return canPerformAction((AutoscrollingJTree) support.getComponent(), Arrays.asList(support.getDataFlavors()),
            support.getDropAction(), loc.getDropPoint(), loc.getPath());
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
        return executeDrop((AutoscrollingJTree) support.getComponent(), support.getTransferable(), loc.getPath(),
            support.getDropAction());
    }
}
