// Stand-in for the host platform: drags from the designer's project browser: the selected nodes
// carry what their edit handler copies (a template, dropped on a window, places an instance of it);
// dropped on a node of the project browser, they move there, and a paste (Ctrl+V) in it pastes
// the clipboard on the selected node.
package com.garvozo.ignition.designer.host;

import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;

import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

final class ProjectBrowserDragHandler extends TransferHandler {
    /** The nodes of the drag under way, which a drop on the project browser moves. */
    private List<AbstractNavTreeNode> dragged = List.of();

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        List<AbstractNavTreeNode> selection = AbstractNavTreeNode.nodesOf(((JTree) c).getSelectionPaths());
        dragged = selection;
        return selection.isEmpty() ? null : selection.get(0).dragTransferable(selection);
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        dragged = List.of();
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return true;
    }

    @Override
    public boolean importData(TransferSupport support) {
        JTree tree = (JTree) support.getComponent();
        TreePath at = support.isDrop() ? ((JTree.DropLocation) support.getDropLocation()).getPath() : tree.getSelectionPath();
        return at != null && ((AbstractNavTreeNode) at.getLastPathComponent())
            .paste(support.getTransferable(), support.isDrop() ? dragged : List.of());
    }
}
