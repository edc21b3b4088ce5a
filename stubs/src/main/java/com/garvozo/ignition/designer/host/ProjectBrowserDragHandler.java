// Stand-in for the host platform: drags from the designer's project browser: the selected nodes
// carry what their edit handler copies (a template, dropped on a window, places an instance of it).
package com.garvozo.ignition.designer.host;

import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

final class ProjectBrowserDragHandler extends TransferHandler {
    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        TreePath[] paths = ((JTree) c).getSelectionPaths();
        if (paths == null || paths.length == 0) {
            return null;
        }
        List<AbstractNavTreeNode> selection = new ArrayList<>();
        for (TreePath p : paths) {
            selection.add((AbstractNavTreeNode) p.getLastPathComponent());
        }
        return selection.get(0).dragTransferable(selection);
    }
}
