// Stand-in for the host platform: the tags dragged out of a tag tree, as a list of their browse
// infos.
package com.garvozo.ignition.designer.tags.tree.dnd;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

public class NodeListTransferable implements Transferable {
    /** Data: a List of NodeBrowseInfo. */
    public static final DataFlavor FLAVOR_NODE_INFO_LIST = new DataFlavor(NodeListTransferable.class, "Tag Node List");

    private final List<NodeBrowseInfo> nodes;

    public NodeListTransferable(List<NodeBrowseInfo> nodes) {
        this.nodes = new ArrayList<>(nodes);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{FLAVOR_NODE_INFO_LIST};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return FLAVOR_NODE_INFO_LIST.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return new ArrayList<>(nodes);
    }
}
