// Stand-in for the host platform: a JFreeChart category dataset read from a dataset whose first column holds the labels.
package com.garvozo.ignition.common.gui.chart;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.data.UnknownKeyException;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.AbstractDataset;

/**
 * Column 0 of the dataset holds the labels, the other columns the values. With order 0 (by column)
 * each dataset row is a series keyed by its label and the value columns are the categories; with
 * order 1 (by row) each value column is a series and the row labels are the categories.
 */
public class CategoryDatasetImpl extends AbstractDataset implements CategoryDataset {
    public static final int BY_COLUMN = 0;
    public static final int BY_ROW = 1;

    private Dataset data;
    private final int order;

    public CategoryDatasetImpl(Dataset data, int order) {
        this.data = data;
        this.order = order;
    }

    public void setDataset(Dataset data) {
        this.data = data;
    }

    private List<Comparable> labels() {
        List<Comparable> keys = new ArrayList<>();
        if (data != null && data.getColumnCount() > 0) {
            for (int r = 0; r < data.getRowCount(); r++) {
                keys.add(TypeUtilities.toString(data.getValueAt(r, 0)));
            }
        }
        return keys;
    }

    private List<Comparable> valueColumns() {
        List<Comparable> keys = new ArrayList<>();
        if (data != null) {
            for (int c = 1; c < data.getColumnCount(); c++) {
                keys.add(data.getColumnName(c));
            }
        }
        return keys;
    }

    @Override
    public List getRowKeys() {
        return Collections.unmodifiableList(order == BY_COLUMN ? labels() : valueColumns());
    }

    @Override
    public List getColumnKeys() {
        return Collections.unmodifiableList(order == BY_COLUMN ? valueColumns() : labels());
    }

    @Override
    public Comparable getRowKey(int row) {
        return (Comparable) getRowKeys().get(row);
    }

    @Override
    public Comparable getColumnKey(int column) {
        return (Comparable) getColumnKeys().get(column);
    }

    @Override
    public int getRowIndex(Comparable key) {
        return getRowKeys().indexOf(key);
    }

    @Override
    public int getColumnIndex(Comparable key) {
        return getColumnKeys().indexOf(key);
    }

    @Override
    public int getRowCount() {
        if (data == null || data.getColumnCount() == 0) {
            return 0;
        }
        return order == BY_COLUMN ? data.getRowCount() : data.getColumnCount() - 1;
    }

    @Override
    public int getColumnCount() {
        if (data == null || data.getColumnCount() == 0) {
            return 0;
        }
        return order == BY_COLUMN ? data.getColumnCount() - 1 : data.getRowCount();
    }

    @Override
    public Number getValue(int row, int column) {
        int dsRow = order == BY_COLUMN ? row : column;
        int dsCol = (order == BY_COLUMN ? column : row) + 1;
        Object v = data.getValueAt(dsRow, dsCol);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? (Number) v : (Number) TypeUtilities.coerce(v, Double.class);
    }

    @Override
    public Number getValue(Comparable rowKey, Comparable columnKey) {
        int r = getRowIndex(rowKey);
        int c = getColumnIndex(columnKey);
        if (r < 0) {
            throw new UnknownKeyException("Unknown row key: " + rowKey);
        }
        if (c < 0) {
            throw new UnknownKeyException("Unknown column key: " + columnKey);
        }
        return getValue(r, c);
    }
}
