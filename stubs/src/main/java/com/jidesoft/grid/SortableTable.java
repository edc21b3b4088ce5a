// Stand-in for JIDE Grids (commercial, not served): a table whose rows the user can sort by clicking a column
// header. A model that is not sortable itself is wrapped in a SortableTableModel.
package com.jidesoft.grid;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class SortableTable extends JideTable {
    private boolean sortingEnabled = true;
    private boolean autoResort = true;

    public SortableTable() {
        this(new javax.swing.table.DefaultTableModel());
    }

    public SortableTable(TableModel model) {
        super(wrap(model));
    }

    private static TableModel wrap(TableModel model) {
        return TableModelWrapperUtils.getActualTableModel(model, SortableTableModel.class) != null
            ? model : new SortableTableModel(model);
    }

    @Override
    public void setModel(TableModel model) {
        super.setModel(wrap(model));
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new SortableTableHeader(this);
    }

    /** The sortable model of this table. */
    public SortableTableModel getSortableTableModel() {
        return (SortableTableModel) TableModelWrapperUtils.getActualTableModel(getModel(), SortableTableModel.class);
    }

    public boolean isSortingEnabled() {
        return sortingEnabled;
    }

    public void setSortingEnabled(boolean sortingEnabled) {
        this.sortingEnabled = sortingEnabled;
    }

    public boolean isAutoResort() {
        return autoResort;
    }

    public void setAutoResort(boolean autoResort) {
        // This stub only stores the flag, unlike JIDE, which sorts again when the data changes.
        this.autoResort = autoResort;
    }

    /** Sorts by the column (the model's column index). */
    public void sortColumn(int modelColumn, boolean reset, boolean ascending) {
        SortableTableModel m = getSortableTableModel();
        if (m != null && sortingEnabled) {
            m.sortColumn(modelColumn, reset, ascending);
        }
    }

    /** The row of the sortable model's inner model shown at the view row. */
    public int getSortedRowAt(int row) {
        SortableTableModel m = getSortableTableModel();
        return m == null ? row : m.getActualRowAt(row);
    }

    public int getActualRowAt(int row) {
        return TableModelWrapperUtils.getActualRowAt(getModel(), row);
    }
}
