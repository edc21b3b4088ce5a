// Stand-in for JIDE Grids (commercial, not served): a wrapper showing the rows of an inner model through an
// index list (all rows, in order, until a subclass reorders or filters them); events of the inner
// model rebuild the index.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class DefaultTableModelWrapper extends AbstractTableModel implements TableModelWrapper, TableModelListener {
    private final TableModel actualModel;
    /** indexes.get(row) is the inner row shown at row */
    protected List<Integer> indexes = new ArrayList<>();

    public DefaultTableModelWrapper(TableModel model) {
        this.actualModel = model;
        model.addTableModelListener(this);
        rebuild();
    }

    /** Recomputes the shown rows; subclasses filter and order them in computeIndexes. */
    protected void rebuild() {
        indexes = computeIndexes();
    }

    protected List<Integer> computeIndexes() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < actualModel.getRowCount(); i++) {
            list.add(i);
        }
        return list;
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        rebuild();
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            fireTableStructureChanged();
        } else {
            fireTableDataChanged();
        }
    }

    @Override
    public TableModel getActualModel() {
        return actualModel;
    }

    @Override
    public int getActualRowAt(int row) {
        return row >= 0 && row < indexes.size() ? indexes.get(row) : -1;
    }

    @Override
    public int getVisualRowAt(int actualRow) {
        return indexes.indexOf(actualRow);
    }

    @Override
    public int getRowCount() {
        return indexes.size();
    }

    @Override
    public int getColumnCount() {
        return actualModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return actualModel.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return actualModel.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return actualModel.getValueAt(getActualRowAt(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        actualModel.setValueAt(value, getActualRowAt(row), column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return actualModel.isCellEditable(getActualRowAt(row), column);
    }
}
