// Stand-in for JIDE Grids filters: decides whether a value is filtered out.
package com.jidesoft.filter;

/**
 * JIDE's Filter also has name, enabled and listener methods; this stub has only isValueFiltered.
 */
public interface Filter<T> {
    /** True when the value does not pass (is hidden). */
    boolean isValueFiltered(T value);
}
