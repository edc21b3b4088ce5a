// Stand-in for JIDE Grids (commercial, not served): told before and after a sortable model sorts.
package com.jidesoft.grid;

import java.util.EventListener;

public interface SortListener extends EventListener {
    void sortChanging(SortEvent event);

    void sortChanged(SortEvent event);
}
