/*
 * Packages a list of tag paths for drag and drop or clipboard transfer, offering it either as the
 * list itself under the tag-path-list flavor or as plain text. The text form is built once on
 * first request and cached in tableText, so later string requests reuse it.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.client.tags.dnd.ListOfTagPath;
import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

public class TagPathTransferable implements Transferable {
    public static final DataFlavor FLAVOR_PATHLIST = ListOfTagPath.FLAVOR;
    protected final static DataFlavor[] _FLAVORS = {FLAVOR_PATHLIST, DataFlavor.stringFlavor};
    final static String SEP = System.getProperty("line.separator", "\n");
    List<TagPath> paths;
    String tableText;

    public TagPathTransferable(List<TagPath> paths) {
        this.paths = paths;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // The list flavor is matched by identity with the shared constant, while the string flavor
        // is matched with equals; any other flavor throws UnsupportedFlavorException.
        if (flavor == FLAVOR_PATHLIST) {
            return paths;
        } else if (flavor.equals(DataFlavor.stringFlavor)) {
            if (tableText == null) {
                tableText = createSqlTagsTableString(paths);
            }
            return tableText;
        }

        throw new UnsupportedFlavorException(flavor);
    }

    /**
     * Produces one line per held path, each the path's toStringFull text followed by the platform
     * line separator; an empty list gives an empty string.
     */
    protected String createSqlTagsTableString(List<TagPath> nodes) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < paths.size(); i++) {
            sb.append(paths.get(i).toStringFull());
            sb.append(SEP);
        }

        return sb.toString();
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return _FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return (flavor == FLAVOR_PATHLIST || flavor.equals(DataFlavor.stringFlavor));
    }
}
