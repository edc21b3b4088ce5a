// Stand-in for the host platform: optimized data set (client.gateway_interface).
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.BasicDataset;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.List;

/**
 * A dataset built from one array per column, which may be primitive arrays (long[] for a Date
 * column holds epoch milliseconds). Columns that are given must have the same length; a null column holds nulls.
 */
public class OptimizedDataSet extends BasicDataset {
    private static final long serialVersionUID = 1L;

    public OptimizedDataSet(List<String> columnNames, List<Class<?>> columnTypes, Object[] columns) {
        super(columnNames, columnTypes, toColumns(columnTypes, columns));
    }

    private static Object[][] toColumns(List<Class<?>> types, Object[] columns) {
        int rows = 0;
        for (Object col : columns) {
            if (col != null) {
                rows = Array.getLength(col);
                break;
            }
        }
        Object[][] data = new Object[columns.length][];
        for (int c = 0; c < columns.length; c++) {
            Object col = columns[c];
            Object[] values = new Object[rows];
            if (col != null) {
                if (Array.getLength(col) != rows) {
                    throw new IllegalArgumentException("Column " + c + " has " + Array.getLength(col)
                            + " rows, expected " + rows + ".");
                }
                boolean dates = c < types.size() && Date.class.isAssignableFrom(types.get(c));
                for (int r = 0; r < rows; r++) {
                    Object v = Array.get(col, r);
                    values[r] = dates && v instanceof Long ? new Date((Long) v) : v;
                }
            }
            data[c] = values;
        }
        return data;
    }
}
