package com.garvozo.factorypmi.application.components.table;

import com.garvozo.factorypmi.application.components.VisionAdvancedTable;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.DatasetBuilder;

/**
 * A container to hold data about the rows that have been selected in a table.
 * This object holds onto the rows themselves in a dataset so that later API
 * calls can get that data, and it can also hold onto the actual row numbers
 * in the source table.
 */
public class SelectedRows {
    private final VisionAdvancedTable sourceTable;
    private final int[] rows;
    private final Dataset data;

    /**
     * The selected rows are copied now, so later reads see the values at selection time even if
     * the table data changes. The row indices refer to the source dataset and must be in range.
     */
    public SelectedRows(VisionAdvancedTable sourceTable, int[] rows) {
        this.sourceTable = sourceTable;
        this.rows = rows;

        // Copy the selected rows out of the source table's data
        DatasetBuilder builder = DatasetBuilder.newBuilder();
        Dataset source = sourceTable.getData();
        int colCount = source.getColumnCount();
        builder.colNames(source.getColumnNames().toArray(new String[colCount]));
        builder.colTypes(source.getColumnTypes().toArray(new Class[colCount]));
        // An empty array gives a dataset with the columns but no rows.
        for (int r : rows) {
            Object[] row = new Object[colCount];
            for (int c = 0; c < colCount; c++) {
                row[c] = source.getValueAt(r, c);
            }
            builder.addRow(row);
        }
        data = builder.build();
    }

    public int[] getRows() {
        return rows;
    }

    public VisionAdvancedTable getSourceTable() {
        return sourceTable;
    }

    public Dataset getData() {
        return data;
    }
}
