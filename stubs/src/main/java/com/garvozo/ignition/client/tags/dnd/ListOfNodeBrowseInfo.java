// Stand-in for the host platform: the dragged tags of a tag tree: a list of their
// browse infos, under its own flavor.
package com.garvozo.ignition.client.tags.dnd;

import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;

public class ListOfNodeBrowseInfo extends ArrayList<NodeBrowseInfo> {
    private static final long serialVersionUID = 1L;

    public static final DataFlavor FLAVOR = LocalObjectTransferable.flavorForClass(ListOfNodeBrowseInfo.class);

    public ListOfNodeBrowseInfo() {
    }

    public ListOfNodeBrowseInfo(Collection<NodeBrowseInfo> nodes) {
        super(nodes);
    }
}
