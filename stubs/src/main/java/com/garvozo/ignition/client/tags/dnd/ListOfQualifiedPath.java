// Stand-in for the host platform: dragged historical tag paths (qualified paths), as a list
// under its own flavor.
package com.garvozo.ignition.client.tags.dnd;

import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.common.QualifiedPath;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;

public class ListOfQualifiedPath extends ArrayList<QualifiedPath> {
    private static final long serialVersionUID = 1L;

    public static final DataFlavor FLAVOR = LocalObjectTransferable.flavorForClass(ListOfQualifiedPath.class);

    public ListOfQualifiedPath() {
    }

    public ListOfQualifiedPath(Collection<QualifiedPath> paths) {
        super(paths);
    }
}
