// Stand-in for the host platform: dragged tag paths, as a list under its own flavor.
package com.garvozo.ignition.client.tags.dnd;

import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collection;

public class ListOfTagPath extends ArrayList<TagPath> {
    private static final long serialVersionUID = 1L;

    public static final DataFlavor FLAVOR = LocalObjectTransferable.flavorForClass(ListOfTagPath.class);

    public ListOfTagPath() {
    }

    public ListOfTagPath(Collection<TagPath> paths) {
        super(paths);
    }
}
