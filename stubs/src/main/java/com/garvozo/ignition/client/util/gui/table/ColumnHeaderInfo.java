// Stand-in for the host platform: the header value of a table column: the text shown, the model
// column, whether a click on it sorts and how the header text is aligned.
package com.garvozo.ignition.client.util.gui.table;

import javax.swing.SwingConstants;

public class ColumnHeaderInfo {
    private Object display;
    private final int modelIndex;
    private boolean sortable = true;
    private int headerAlignment = SwingConstants.CENTER;

    public ColumnHeaderInfo(Object display, int modelIndex) {
        this.display = display;
        this.modelIndex = modelIndex;
    }

    public Object getDisplay() {
        return display;
    }

    public void setDisplay(Object display) {
        this.display = display;
    }

    public int getModelIndex() {
        return modelIndex;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public int getHeaderAlignment() {
        return headerAlignment;
    }

    public void setHeaderAlignment(int headerAlignment) {
        this.headerAlignment = headerAlignment;
    }

    @Override
    public String toString() {
        return display == null ? "" : display.toString();
    }
}
