// Stand-in for the host platform: a dataset held in memory, data indexed column first, then row.
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BasicDataset implements Dataset {
    private static final long serialVersionUID = 1L;

    protected List<String> columnNames;
    protected List<Class<?>> columnTypes;
    /** data[column][row] */
    protected Object[][] data;
    /** qualities[column][row]; null when every cell is good. */
    protected QualityCode[][] qualities;

    public BasicDataset() {
        this(new ArrayList<>(), new ArrayList<>(), new Object[0][0]);
    }

    public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes) {
        this(columnNames, columnTypes, emptyColumns(columnNames.size()));
    }

    public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data) {
        this.columnNames = new ArrayList<>(columnNames);
        this.columnTypes = new ArrayList<>(columnTypes);
        this.data = data == null ? emptyColumns(columnNames.size()) : data;
    }

    public BasicDataset(String[] columnNames, Class<?>[] columnTypes, Object[][] data) {
        this(Arrays.asList(columnNames), Arrays.<Class<?>>asList(columnTypes), data);
    }

    /** The given columns with the values of another dataset (same column count). */
    public BasicDataset(List<String> columnNames, List<Class<?>> columnTypes, Dataset source) {
        this(columnNames, columnTypes, copyData(source));
        copyQualities(source);
    }

    /** A copy of another dataset. */
    public BasicDataset(Dataset source) {
        this(source.getColumnNames(), source.getColumnTypes(), copyData(source));
        copyQualities(source);
    }

    private static Object[][] emptyColumns(int cols) {
        Object[][] d = new Object[cols][];
        for (int c = 0; c < cols; c++) {
            d[c] = new Object[0];
        }
        return d;
    }

    private static Object[][] copyData(Dataset source) {
        int cols = source.getColumnCount();
        int rows = source.getRowCount();
        Object[][] d = new Object[cols][rows];
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                d[c][r] = source.getValueAt(r, c);
            }
        }
        return d;
    }

    private void copyQualities(Dataset source) {
        int cols = source.getColumnCount();
        int rows = source.getRowCount();
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                QualityCode q = source.getQualityAt(r, c);
                if (q != null && !q.isGood()) {
                    setQualityAt(r, c, q);
                }
            }
        }
    }

    @Override
    public List<String> getColumnNames() {
        return columnNames;
    }

    @Override
    public List<Class<?>> getColumnTypes() {
        return columnTypes;
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public int getRowCount() {
        return data.length == 0 || data[0] == null ? 0 : data[0].length;
    }

    @Override
    public int getColumnIndex(String name) {
        for (int c = 0; c < columnNames.size(); c++) {
            if (columnNames.get(c).equalsIgnoreCase(name)) {
                return c;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Column \"" + name + "\" not found.");
    }

    @Override
    public String getColumnName(int col) {
        return columnNames.get(col);
    }

    @Override
    public Class<?> getColumnType(int col) {
        return columnTypes.get(col);
    }

    @Override
    public Object getValueAt(int row, int col) {
        return data[col][row];
    }

    @Override
    public Object getValueAt(int row, String colName) {
        return getValueAt(row, getColumnIndex(colName));
    }

    @Override
    public QualityCode getQualityAt(int row, int col) {
        if (row < 0 || row >= getRowCount() || col < 0 || col >= getColumnCount()) {
            throw new ArrayIndexOutOfBoundsException("Cell " + row + "," + col + " is outside the dataset.");
        }
        if (qualities == null || qualities[col] == null || qualities[col][row] == null) {
            return QualityCode.Good;
        }
        return qualities[col][row];
    }

    public void setQualityAt(int row, int col, QualityCode quality) {
        if (qualities == null) {
            qualities = new QualityCode[getColumnCount()][];
        }
        if (qualities[col] == null) {
            qualities[col] = new QualityCode[getRowCount()];
        }
        qualities[col][row] = quality;
    }

    @Override
    public double getPrimitiveValueAt(int row, int col) {
        return toDouble(getValueAt(row, col));
    }

    private static double toDouble(Object v) {
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        if (v instanceof Date d) {
            return d.getTime();
        }
        if (v instanceof Boolean b) {
            return b ? 1d : 0d;
        }
        return Double.NaN;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int binarySearch(int column, Object key) {
        int lo = 0;
        int hi = getRowCount() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            Object v = getValueAt(mid, column);
            int cmp;
            if (key instanceof Number || key instanceof Date) {
                cmp = Double.compare(toDouble(v), toDouble(key));
            } else {
                cmp = ((Comparable) v).compareTo(key);
            }
            if (cmp < 0) {
                lo = mid + 1;
            } else if (cmp > 0) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -(lo + 1);
    }

    /** The data array itself, indexed [column][row]. */
    public Object[][] getData() {
        return data;
    }

    public void setValueAt(int row, int col, Object value) {
        data[col][row] = value;
    }

    public void setColumnNames(List<String> columnNames) {
        this.columnNames = new ArrayList<>(columnNames);
    }

    public void setColumnTypes(List<Class<?>> columnTypes) {
        this.columnTypes = new ArrayList<>(columnTypes);
    }

    /** Replaces the data array, indexed [column][row], without copying it. */
    public void setDataDirectly(Object[][] data) {
        this.data = data;
        this.qualities = null;
    }

    public void setAllDirectly(List<String> columnNames, List<Class<?>> columnTypes, Object[][] data) {
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        setDataDirectly(data);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dataset other)) {
            return false;
        }
        if (!columnNames.equals(other.getColumnNames()) || getRowCount() != other.getRowCount()) {
            return false;
        }
        for (int c = 0; c < getColumnCount(); c++) {
            for (int r = 0; r < getRowCount(); r++) {
                if (!java.util.Objects.equals(getValueAt(r, c), other.getValueAt(r, c))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return columnNames.hashCode() * 31 + getRowCount();
    }

    @Override
    public String toString() {
        return "Dataset [" + getRowCount() + "R \u2a2f " + getColumnCount() + "C]";
    }
}
