// Stand-in for JIDE Grids (commercial, not served): a sortable table header that can offer filtering of the
// columns the model allows.
package com.jidesoft.grid;

import javax.swing.JTable;

public class AutoFilterTableHeader extends SortableTableHeader {
    private boolean autoFilterEnabled;

    public AutoFilterTableHeader(JTable table) {
        super(table);
    }

    public boolean isAutoFilterEnabled() {
        return autoFilterEnabled;
    }

    public void setAutoFilterEnabled(boolean autoFilterEnabled) {
        this.autoFilterEnabled = autoFilterEnabled;
    }
}
