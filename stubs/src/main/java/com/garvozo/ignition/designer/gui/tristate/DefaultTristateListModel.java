// Stand-in for the host platform: a list of elements, each with a check state (the states of
// TristateCheckBox: unselected, selected, mixed).
package com.garvozo.ignition.designer.gui.tristate;

import com.jidesoft.swing.TristateCheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractListModel;

public class DefaultTristateListModel<T> extends AbstractListModel<T> implements Iterable<T> {
    private final List<T> elements = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    private final List<TristateListModelListener> listeners = new CopyOnWriteArrayList<>();

    /** Replaces the elements; all start unselected. */
    public void setList(List<T> list) {
        int oldSize = elements.size();
        elements.clear();
        states.clear();
        elements.addAll(list);
        for (int i = 0; i < list.size(); i++) {
            states.add(TristateCheckBox.STATE_UNSELECTED);
        }
        if (oldSize > 0) {
            fireIntervalRemoved(this, 0, oldSize - 1);
        }
        if (!list.isEmpty()) {
            fireIntervalAdded(this, 0, list.size() - 1);
        }
        TristateListModelEvent e = new TristateListModelEvent(this, 0, Math.max(0, list.size() - 1));
        for (TristateListModelListener l : listeners) {
            l.elementsChanged(e);
        }
    }

    @Override
    public java.util.Iterator<T> iterator() {
        return getList().iterator();
    }

    /** The elements, in order. */
    public List<T> getList() {
        return java.util.Collections.unmodifiableList(elements);
    }

    public int getSize() {
        return elements.size();
    }

    public T getElementAt(int index) {
        return elements.get(index);
    }

    public T get(int index) {
        return elements.get(index);
    }

    public int getState(int index) {
        return states.get(index);
    }

    public void setState(int index, int state) {
        if (states.get(index) != state) {
            states.set(index, state);
            fireContentsChanged(this, index, index);
            TristateListModelEvent e = new TristateListModelEvent(this, index, index);
            for (TristateListModelListener l : listeners) {
                l.stateChanged(e);
            }
        }
    }

    public void addModelListener(TristateListModelListener listener) {
        listeners.add(listener);
    }

    public void removeModelListener(TristateListModelListener listener) {
        listeners.remove(listener);
    }
}
