/*
 * Makes palette item views work as a copy-only drag source. createTransferable wraps the view's
 * PaletteItem in a transferable that offers a single data flavor, and every import request is
 * refused. When a drag ends, exportDone sends a made-up mouse-exited event to the source's own
 * mouse listeners.
 */
package com.garvozo.factorypmi.designer.palette.views;

import com.garvozo.factorypmi.designer.palette.model.PaletteImpl;
import com.garvozo.vision.api.designer.palette.PaletteItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * A transfer handler for use on PaletteItemView components. Such components
 * represent a PaletteItem in the GUI and provide palette items as their
 * transfer data. Only an EXPORT operation is allowed using this transfer
 * handler.
 * 
 *  */
public class PaletteItemTransferHandler extends TransferHandler {
    
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        return false; // no importing of PaletteItems is allowed.
    }

    protected Transferable createTransferable(JComponent c) {
        // The cast requires the source component to implement PaletteItemView; any other component
        // throws ClassCastException here.
        return new PaletteItemTransferable(((PaletteItemView)c).getPaletteItem());
    }

    protected void exportDone(JComponent source, Transferable data, int action) {
        MouseListener[] listeners = source.getMouseListeners();
        // A MOUSE_EXITED event at (0,0) with no modifiers and no click count; it lets the source's
        // listeners run their exit handling once the drag is finished.
        MouseEvent me = new MouseEvent(source, MouseEvent.MOUSE_EXITED, System
                .currentTimeMillis(), 0, 0, 0, 0, false);
        // Walks the listener array from the last entry to the first.
        for (int i = listeners.length - 1; i >= 0; i--) {
            listeners[i].mouseExited(me);
        }
    }

    public int getSourceActions(JComponent c) {
        return TransferHandler.COPY;
    }

    public boolean importData(JComponent comp, Transferable t) {
        return false;
    }

    class PaletteItemTransferable implements Transferable {
        
        PaletteItem pi;
        
        PaletteItemTransferable(PaletteItem pi) {
            this.pi = pi;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { PaletteImpl.PALETTEITEM_DATAFLAVOR };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Compares with ==, so only the very same shared flavor instance matches, not a
            // separately built equal flavor.
            return flavor == PaletteImpl.PALETTEITEM_DATAFLAVOR;
        }

        public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException 
        {
            if (isDataFlavorSupported(flavor)) {
                return pi;
            }
            throw new UnsupportedFlavorException(flavor);
        }
    }

}
