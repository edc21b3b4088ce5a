// Stand-in for the host platform: builds a dataset from column names, column types and rows.
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.BasicDataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatasetBuilder {
    private final List<String> names = new ArrayList<>();
    private final List<Class<?>> types = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public static DatasetBuilder newBuilder() {
        return new DatasetBuilder();
    }

    public DatasetBuilder colNames(String... names) {
        return colNames(Arrays.asList(names));
    }

    public DatasetBuilder colNames(List<String> names) {
        this.names.clear();
        this.names.addAll(names);
        return this;
    }

    public DatasetBuilder colTypes(Class<?>... types) {
        return colTypes(Arrays.asList(types));
    }

    public DatasetBuilder colTypes(List<Class<?>> types) {
        this.types.clear();
        this.types.addAll(types);
        return this;
    }

    /** Adds a row; it must have one value per column. */
    public DatasetBuilder addRow(Object... row) {
        if (row.length != names.size()) {
            throw new IllegalArgumentException("Row has " + row.length + " values, expected " + names.size() + ".");
        }
        rows.add(row.clone());
        return this;
    }

    public BasicDataset build() {
        if (types.size() != names.size()) {
            throw new IllegalStateException("Column names and types differ in number.");
        }
        Object[][] data = new Object[names.size()][rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < names.size(); c++) {
                data[c][r] = rows.get(r)[c];
            }
        }
        return new BasicDataset(names, types, data);
    }
}
