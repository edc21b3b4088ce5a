// Stand-in for JIDE Grids: a filter for the values of a table column; a value it filters out hides
// its row (as a filterable table model's predicate it passes the values it does not filter).
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import java.util.function.Predicate;

public abstract class AbstractTableFilter<T> implements Filter<T>, Predicate<Object> {

    /**
     * Not in JIDE's AbstractTableFilter; lets a stub FilterableTableModel use it as predicate.
     */
    @SuppressWarnings("unchecked")
    public boolean test(Object value) {
        return !isValueFiltered((T) value);
    }
}
