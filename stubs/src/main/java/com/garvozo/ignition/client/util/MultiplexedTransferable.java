// Stand-in for the host platform: several transferables offered as one (client.util).
package com.garvozo.ignition.client.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MultiplexedTransferable implements Transferable {
    private final List<Transferable> parts;

    /** The data of all the transferables; a flavor is served by the first one that has it. */
    public MultiplexedTransferable(Transferable... parts) {
        this.parts = new ArrayList<>();
        for (Transferable t : parts) {
            if (t != null) {
                this.parts.add(t);
            }
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        Set<DataFlavor> flavors = new LinkedHashSet<>();
        for (Transferable t : parts) {
            flavors.addAll(Arrays.asList(t.getTransferDataFlavors()));
        }
        return flavors.toArray(new DataFlavor[0]);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (Transferable t : parts) {
            if (t.isDataFlavorSupported(flavor)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        for (Transferable t : parts) {
            if (t.isDataFlavorSupported(flavor)) {
                return t.getTransferData(flavor);
            }
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
