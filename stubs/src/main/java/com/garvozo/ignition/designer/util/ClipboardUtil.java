// Stand-in for the host platform: puts transferables on the system clipboard and reads them back.
package com.garvozo.ignition.designer.util;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardUtil {

    private static Clipboard clipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /**
     * @throws IllegalStateException when the clipboard is not available at the moment
     */
    public static void doCopyTransferableToClipboard(Transferable t) {
        clipboard().setContents(t, null);
    }

    /** The clipboard's data in the flavor, or null when it holds none. */
    public static Object doPasteTransferableFromClipboard(DataFlavor flavor) {
        try {
            Clipboard cb = clipboard();
            return cb.isDataFlavorAvailable(flavor) ? cb.getData(flavor) : null;
        } catch (UnsupportedFlavorException | IOException | IllegalStateException ex) {
            return null;
        }
    }

    public static boolean isDataFlavorAvailable(DataFlavor flavor) {
        try {
            return clipboard().isDataFlavorAvailable(flavor);
        } catch (IllegalStateException ex) {
            return false;
        }
    }
}
