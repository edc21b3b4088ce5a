// Stand-in for JIDE Grids (commercial, not served): a table model with cell spans (none by default).
package com.jidesoft.grid;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractSpanTableModel extends AbstractTableModel implements SpanModel {
    @Override
    public CellSpan getCellSpanAt(int rowIndex, int columnIndex) {
        return null;
    }

    @Override
    public boolean isCellSpanOn() {
        return false;
    }

    /** Tells the listeners that the spans changed (the cells are drawn again). */
    public void fireTableSpanChanged() {
        fireTableDataChanged();
    }
}
