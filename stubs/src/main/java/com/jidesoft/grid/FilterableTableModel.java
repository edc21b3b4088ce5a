// Stand-in for JIDE Grids (commercial, not served): shows the rows of an inner model that pass the filters set
// on its columns; a filter is a predicate on a cell value.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.table.TableModel;

public class FilterableTableModel extends DefaultTableModelWrapper {
    private Map<Integer, Predicate<Object>> filters;
    private boolean filtersApplied = true;

    public FilterableTableModel(TableModel model) {
        super(model);
    }

    public boolean isColumnAutoFilterable(int column) {
        return true;
    }

    /** Shows only rows whose value in the column passes the filter (with the other filters). */
    public void addFilter(int column, Predicate<Object> filter) {
        filters().put(column, filter);
        refresh();
    }

    public void removeFilter(int column) {
        filters().remove(column);
        refresh();
    }

    /** Whether a filter is set on the column. */
    public boolean hasFilter(int column) {
        return filters != null && filters.containsKey(column);
    }

    public void clearFilters() {
        filters().clear();
        refresh();
    }

    /** Whether the filters are used; with false every row shows. */
    public void setFiltersApplied(boolean applied) {
        this.filtersApplied = applied;
        refresh();
    }

    public boolean isFiltersApplied() {
        return filtersApplied;
    }

    public void refresh() {
        rebuild();
        fireTableDataChanged();
    }

    private Map<Integer, Predicate<Object>> filters() {
        if (filters == null) {
            filters = new LinkedHashMap<>();
        }
        return filters;
    }

    @Override
    protected List<Integer> computeIndexes() {
        List<Integer> rows = new ArrayList<>();
        for (int r = 0; r < getActualModel().getRowCount(); r++) {
            boolean pass = true;
            if (filters != null && filtersApplied) {
                for (Map.Entry<Integer, Predicate<Object>> e : filters.entrySet()) {
                    pass = pass && e.getValue().test(getActualModel().getValueAt(r, e.getKey()));
                }
            }
            if (pass) {
                rows.add(r);
            }
        }
        return rows;
    }
}
