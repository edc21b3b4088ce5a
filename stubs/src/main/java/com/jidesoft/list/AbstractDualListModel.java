// Stand-in for JIDE Grids lists: the model of a dual list: all elements, and which of them are
// selected (moved to the right-hand list).
package com.jidesoft.list;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

public abstract class AbstractDualListModel extends AbstractListModel<Object> {
    private final TreeSet<Integer> selected = new TreeSet<>();

    public boolean isSelectedIndex(int index) {
        return selected.contains(index);
    }

    public int[] getSelectedIndices() {
        return selected.stream().mapToInt(Integer::intValue).toArray();
    }

    public List<Object> getSelectedValues() {
        List<Object> ret = new ArrayList<>();
        for (int i : selected) {
            if (i < getSize()) {
                ret.add(getElementAt(i));
            }
        }
        return ret;
    }

    public void addSelectionInterval(int from, int to) {
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            selected.add(i);
        }
        fireContentsChanged(this, Math.min(from, to), Math.max(from, to));
    }

    public void removeSelectionInterval(int from, int to) {
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            selected.remove(i);
        }
        fireContentsChanged(this, Math.min(from, to), Math.max(from, to));
    }

    public void clearSelection() {
        selected.clear();
        fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
    }
}
