// Stand-in for the host platform: drags from the designer's project browser: the selected nodes
// carry what their edit handler copies (a template, dropped on a window, places an instance of it).
package com.garvozo.ignition.designer.host;

import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;

import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;

final class ProjectBrowserDragHandler extends TransferHandler {
    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        List<AbstractNavTreeNode> selection = AbstractNavTreeNode.nodesOf(((JTree) c).getSelectionPaths());
        return selection.isEmpty() ? null : selection.get(0).dragTransferable(selection);
    }
}
