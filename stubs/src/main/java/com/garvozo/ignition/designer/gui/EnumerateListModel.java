// Stand-in for the host platform: a list model naming the items of a list by number, e.g.
// "Plot 1", "Plot 2" for the prefix "Plot ".
package com.garvozo.ignition.designer.gui;

import java.util.List;

import javax.swing.AbstractListModel;

public class EnumerateListModel extends AbstractListModel<String> {
    private final List<?> list;
    private final String prefix;
    private int size;

    public EnumerateListModel(List<?> list, String prefix) {
        this.list = list;
        this.prefix = prefix;
        this.size = list.size();
    }

    /** Reads the list's size again after it changed. */
    public void update() {
        int old = size;
        size = list.size();
        if (old > 0) {
            fireIntervalRemoved(this, 0, old - 1);
        }
        if (size > 0) {
            fireIntervalAdded(this, 0, size - 1);
        }
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public String getElementAt(int index) {
        return prefix + (index + 1);
    }
}
