// Stand-in for the host platform: drags from the designer's tag browser: the selected tags (and
// folders) go as a NodeListTransferable of their browse infos, which a window, a component or a
// property row takes (the modules link the tags, e.g. bind them).
package com.garvozo.ignition.designer.host;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

final class TagBrowserDragHandler extends TransferHandler {
    @Override
    public int getSourceActions(JComponent c) {
        return COPY | LINK;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        TreePath[] paths = ((JTree) c).getSelectionPaths();
        List<NodeBrowseInfo> nodes = new ArrayList<>();
        for (TreePath p : paths == null ? new TreePath[0] : paths) {
            if (p.getLastPathComponent() instanceof BrowseTreeNode node && node.getInfo() != null) {
                nodes.add(node.getInfo());
            }
        }
        return nodes.isEmpty() ? null : new NodeListTransferable(nodes);
    }
}
