// Stand-in for the host platform: puts a serializable object on the clipboard (or a drag) in
// the data flavor of its class.
package com.garvozo.ignition.client.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;

public class SerializableTransferable implements Transferable {
    private final Object object;
    private final DataFlavor flavor;

    public SerializableTransferable(Serializable object, Class<?> asClass) {
        this.object = object;
        this.flavor = flavorForClass(asClass);
    }

    /** The flavor of serialized objects of the class. */
    public static DataFlavor flavorForClass(Class<?> type) {
        return new DataFlavor(type, type.getSimpleName());
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{flavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor f) {
        return flavor.equals(f);
    }

    @Override
    public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(f)) {
            throw new UnsupportedFlavorException(f);
        }
        return object;
    }
}
