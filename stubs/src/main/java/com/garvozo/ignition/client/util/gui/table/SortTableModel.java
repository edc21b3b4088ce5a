// Stand-in for the host platform: shows the rows of a table model sorted by one column, ascending
// or descending (nulls first; numbers by value, other values by their natural order or their text),
// or in the model's own order. A click on a sortable column header sorts by it, a second click
// reverses the order.
package com.garvozo.ignition.client.util.gui.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class SortTableModel extends AbstractTableModel implements TableModelListener {
    private final TableModel model;
    /** indexes[viewRow] is the model row shown there */
    private int[] indexes = new int[0];
    private int sortColumn = -1;
    private boolean ascending = true;
    private boolean retainSortOnChange = true;

    public SortTableModel(TableModel model) {
        this.model = model;
        model.addTableModelListener(this);
        reindex();
    }

    public TableModel getModel() {
        return model;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void reindex() {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            rows.add(i);
        }
        if (sortColumn >= 0 && sortColumn < model.getColumnCount()) {
            Comparator<Integer> cmp = (a, b) -> {
                Object va = model.getValueAt(a, sortColumn);
                Object vb = model.getValueAt(b, sortColumn);
                if (va == null || vb == null) {
                    return va == vb ? 0 : va == null ? -1 : 1;
                }
                if (va instanceof Number && vb instanceof Number) {
                    return Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
                }
                if (va instanceof Comparable && va.getClass().isInstance(vb)) {
                    return ((Comparable) va).compareTo(vb);
                }
                return va.toString().compareToIgnoreCase(vb.toString());
            };
            rows.sort(ascending ? cmp : cmp.reversed());
        }
        indexes = rows.stream().mapToInt(Integer::intValue).toArray();
    }

    public void sortByColumn(int column, boolean ascending) {
        this.sortColumn = column;
        this.ascending = ascending;
        reindex();
        fireTableDataChanged();
    }

    /** Back to the model's own row order. */
    public void sortOriginal() {
        sortColumn = -1;
        reindex();
        fireTableDataChanged();
    }

    public int getSortColumn() {
        return sortColumn;
    }

    public boolean isAscending() {
        return ascending;
    }

    /** The model rows in view order. */
    public int[] getIndexes() {
        return indexes.clone();
    }

    /** The model row shown at the view row; -1 for a row out of range. */
    public int translateRowToIndex(int row) {
        return row >= 0 && row < indexes.length ? indexes[row] : -1;
    }

    /** The view row showing the model row; -1 for a row out of range. */
    public int translateIndexToRow(int index) {
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Sorts the table by a header's column when it is clicked (when the column is sortable). */
    public void addMouseListenerToHeaderInTable(JTable table) {
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
                if (e.getClickCount() != 1 || viewColumn < 0) {
                    return;
                }
                TableColumn tc = table.getColumnModel().getColumn(viewColumn);
                Object header = tc.getHeaderValue();
                if (header instanceof ColumnHeaderInfo && !((ColumnHeaderInfo) header).isSortable()) {
                    return;
                }
                int column = tc.getModelIndex();
                sortByColumn(column, column == sortColumn ? !ascending : true);
            }
        });
    }

    /** Whether a change of the model keeps the sort (else the rows go back to the model's order). */
    public void setRetainSortOnChange(boolean retain) {
        this.retainSortOnChange = retain;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        if (!retainSortOnChange) {
            sortColumn = -1;
        }
        reindex();
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            fireTableStructureChanged();
        } else {
            fireTableDataChanged();
        }
    }

    @Override
    public int getRowCount() {
        return indexes.length;
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(translateRowToIndex(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, translateRowToIndex(row), column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(translateRowToIndex(row), column);
    }
}
