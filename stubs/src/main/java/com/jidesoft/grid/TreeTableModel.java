// Stand-in for JIDE Grids (commercial, not served): the model of a tree table: top rows, each
// followed by its child rows while it is expanded.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TreeTableModel<T extends Row> extends AbstractTableModel {
    private final List<T> topRows;
    private final List<Row> visible = new ArrayList<>();

    public TreeTableModel() {
        this(new ArrayList<>());
    }

    public TreeTableModel(List<T> rows) {
        this.topRows = new ArrayList<>(rows);
        refresh();
    }

    private void refresh() {
        visible.clear();
        for (Row r : topRows) {
            addVisible(r);
        }
        fireTableDataChanged();
    }

    private void addVisible(Row r) {
        visible.add(r);
        if (r instanceof ExpandableRow && ((ExpandableRow) r).isExpanded()) {
            for (Object child : ((ExpandableRow) r).getChildren()) {
                addVisible((Row) child);
            }
        }
    }

    public List<T> getRows() {
        return topRows;
    }

    public Row getRowAt(int rowIndex) {
        return visible.get(rowIndex);
    }

    public int getRowIndex(Row row) {
        return visible.indexOf(row);
    }

    /** Shows or hides the children of the row. */
    public void expandRow(int rowIndex, boolean expanded) {
        Row r = visible.get(rowIndex);
        if (r instanceof ExpandableRow && ((ExpandableRow) r).hasChildren()) {
            ((ExpandableRow) r).setExpanded(expanded);
            refresh();
        }
    }

    public void expandAll() {
        for (Row r : topRows) {
            setExpandedDeep(r, true);
        }
        refresh();
    }

    public void collapseAll() {
        for (Row r : topRows) {
            setExpandedDeep(r, false);
        }
        refresh();
    }

    private static void setExpandedDeep(Row r, boolean expanded) {
        if (r instanceof ExpandableRow) {
            ((ExpandableRow) r).setExpanded(expanded);
            for (Object child : ((ExpandableRow) r).getChildren()) {
                setExpandedDeep((Row) child, expanded);
            }
        }
    }

    @Override
    public int getRowCount() {
        return visible.size();
    }

    @Override
    public int getColumnCount() {
        // This stub always reports one column, whereas JIDE's TreeTableModel is abstract and
        // leaves the column count to its subclass.
        return 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return visible.get(rowIndex).getValueAt(columnIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        visible.get(rowIndex).setValueAt(value, columnIndex);
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return visible.get(rowIndex).isCellEditable(columnIndex);
    }
}
