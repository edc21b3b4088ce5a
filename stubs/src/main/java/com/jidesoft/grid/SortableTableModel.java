// Stand-in for JIDE Grids (commercial, not served): shows the rows of an inner model sorted by one or more
// columns (ascending or descending, nulls first), and tells sort listeners before and after a sort.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

public class SortableTableModel extends DefaultTableModelWrapper {
    /** sort column -> ascending, in sort priority order */
    private final Map<Integer, Boolean> sortColumns = new LinkedHashMap<>();
    private boolean multiColumnSortable = false;
    private final List<SortListener> listeners = new ArrayList<>();

    public SortableTableModel(TableModel model) {
        super(model);
    }

    public boolean isColumnSortable(int column) {
        return true;
    }

    public boolean isMultiColumnSortable() {
        return multiColumnSortable;
    }

    public void setMultiColumnSortable(boolean multiColumnSortable) {
        this.multiColumnSortable = multiColumnSortable;
    }

    public void sortColumn(int column) {
        sortColumn(column, true);
    }

    public void sortColumn(int column, boolean ascending) {
        sortColumn(column, !multiColumnSortable, ascending);
    }

    public void sortColumn(int column, boolean reset, boolean ascending) {
        if (!isColumnSortable(column)) {
            return;
        }
        fire(true);
        if (reset) {
            sortColumns.clear();
        }
        sortColumns.remove(column);
        sortColumns.put(column, ascending);
        resort();
        fire(false);
    }

    /** Sorts by the column, ascending at first and then alternating; a third click unsorts. */
    public void toggleSortOrder(int column) {
        Boolean asc = sortColumns.get(column);
        if (asc == null) {
            sortColumn(column, true);
        } else if (asc) {
            sortColumn(column, false);
        } else {
            unsortColumn(column);
        }
    }

    public void unsortColumn(int column) {
        fire(true);
        sortColumns.remove(column);
        resort();
        fire(false);
    }

    public void reset() {
        fire(true);
        sortColumns.clear();
        resort();
        fire(false);
    }

    public boolean isColumnSorted(int column) {
        return sortColumns.containsKey(column);
    }

    public boolean isColumnAscending(int column) {
        return !Boolean.FALSE.equals(sortColumns.get(column));
    }

    public int getSortingColumn() {
        return sortColumns.isEmpty() ? -1 : sortColumns.keySet().iterator().next();
    }

    public List<Integer> getSortingColumns() {
        return new ArrayList<>(sortColumns.keySet());
    }

    public void resort() {
        rebuild();
        fireTableDataChanged();
    }

    @Override
    protected List<Integer> computeIndexes() {
        List<Integer> rows = super.computeIndexes();
        if (sortColumns != null && !sortColumns.isEmpty()) {
            rows.sort(comparator());
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Comparator<Integer> comparator() {
        return (a, b) -> {
            for (Map.Entry<Integer, Boolean> e : sortColumns.entrySet()) {
                Object va = getActualModel().getValueAt(a, e.getKey());
                Object vb = getActualModel().getValueAt(b, e.getKey());
                int c;
                if (va == null || vb == null) {
                    c = va == vb ? 0 : va == null ? -1 : 1;
                } else if (va instanceof Comparable && va.getClass().isInstance(vb)) {
                    c = ((Comparable) va).compareTo(vb);
                } else if (va instanceof Number && vb instanceof Number) {
                    c = Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
                } else {
                    c = va.toString().compareToIgnoreCase(vb.toString());
                }
                if (c != 0) {
                    return e.getValue() ? c : -c;
                }
            }
            return Integer.compare(a, b);
        };
    }

    public void addSortListener(SortListener l) {
        listeners.add(l);
    }

    public void removeSortListener(SortListener l) {
        listeners.remove(l);
    }

    private void fire(boolean changing) {
        SortEvent evt = new SortEvent(this);
        for (SortListener l : new ArrayList<>(listeners)) {
            if (changing) {
                l.sortChanging(evt);
            } else {
                l.sortChanged(evt);
            }
        }
    }
}
