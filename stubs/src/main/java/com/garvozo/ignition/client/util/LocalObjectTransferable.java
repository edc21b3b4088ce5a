// Stand-in for the host platform: carries an object within this program by drag and
// drop or the clipboard, under a flavor made for its class.
package com.garvozo.ignition.client.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class LocalObjectTransferable implements Transferable {
    private final Object object;
    private final DataFlavor[] flavors;

    public LocalObjectTransferable(Object object) {
        this(object, flavorForClass(object.getClass()));
    }

    public LocalObjectTransferable(Object object, DataFlavor... flavors) {
        this.object = object;
        this.flavors = flavors;
    }

    /** The flavor of objects of the class passed within this program. */
    public static DataFlavor flavorForClass(Class<?> clazz) {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + clazz.getName(), clazz.getSimpleName(),
                clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors.clone();
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : flavors) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return object;
    }
}
