// Stand-in for the host platform: a read-only table model showing a dataset (its column names,
// types and values); an empty table when there is no dataset.
package com.garvozo.ignition.client.util.gui.table;

import com.garvozo.ignition.common.Dataset;

import javax.swing.table.AbstractTableModel;

public class DatasetTableModel extends AbstractTableModel {
    private Dataset dataset;

    public DatasetTableModel() {
        this(null);
    }

    public DatasetTableModel(Dataset dataset) {
        this.dataset = dataset;
    }

    public Dataset getDataset() {
        return dataset;
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
        fireTableStructureChanged();
    }

    @Override
    public int getRowCount() {
        return dataset == null ? 0 : dataset.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return dataset == null ? 0 : dataset.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return dataset.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return dataset.getColumnType(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return dataset.getValueAt(row, column);
    }
}
