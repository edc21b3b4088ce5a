// Stand-in for the host platform: a table of values with named, typed columns and a quality per cell.
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.Serializable;
import java.util.List;

public interface Dataset extends Serializable {
    List<String> getColumnNames();

    List<Class<?>> getColumnTypes();

    int getColumnCount();

    int getRowCount();

    /** The index of the named column (case-insensitive); ArrayIndexOutOfBoundsException when no column has the name. */
    int getColumnIndex(String name);

    String getColumnName(int col);

    Class<?> getColumnType(int col);

    Object getValueAt(int row, int col);

    QualityCode getQualityAt(int row, int col);

    Object getValueAt(int row, String colName);

    /** The value as a double: numbers, dates (millis) and booleans (1/0); NaN for null or other values. */
    double getPrimitiveValueAt(int row, int col);

    /** Binary search of a column sorted ascending; as Arrays.binarySearch, -(insertion point)-1 when not found. */
    int binarySearch(int column, Object key);
}
