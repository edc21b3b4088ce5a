// Stand-in for the host platform: drop handling for a property table. A drop of the expected
// kind onto a property row is handed to importData with that row's property.
package com.garvozo.ignition.designer.gui.table;

import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

public abstract class AbstractPropertyTableDropTargetListener implements DropTargetListener {
    protected final PropertyTable table;

    public AbstractPropertyTableDropTargetListener(PropertyTable table) {
        this.table = table;
    }

    protected abstract DataFlavor getExpectedDataFlavor();

    /**
     * Takes the dropped data for the property of the (model) row; true when it was used.
     */
    protected abstract boolean importData(Property property, int row, Transferable t, DropTargetDropEvent event);

    /** The model row under the point, or -1. */
    protected int rowAt(Point p) {
        int row = table.rowAtPoint(p);
        return row < 0 ? -1 : table.getActualRowAt(row);
    }

    @Override
    public void dragEnter(DropTargetDragEvent e) {
        dragOver(e);
    }

    @Override
    public void dragOver(DropTargetDragEvent e) {
        int row = rowAt(e.getLocation());
        if (row >= 0 && e.isDataFlavorSupported(getExpectedDataFlavor()) && !table.getPropertyTableModel().isCategoryRow(row)) {
            e.acceptDrag(DnDConstants.ACTION_LINK);
        } else {
            e.rejectDrag();
        }
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent e) {
        dragOver(e);
    }

    @Override
    public void dragExit(DropTargetEvent e) {
    }

    @Override
    public void drop(DropTargetDropEvent e) {
        int row = rowAt(e.getLocation());
        if (row < 0 || !e.isDataFlavorSupported(getExpectedDataFlavor())) {
            e.rejectDrop();
            return;
        }
        e.acceptDrop(DnDConstants.ACTION_LINK);
        Property property = table.getPropertyTableModel().getPropertyAt(row);
        boolean done = importData(property, row, e.getTransferable(), e);
        e.dropComplete(done);
    }
}
