// Stand-in for the host platform: the selected items of a gallery.
package com.garvozo.ignition.designer.thumbnailbrowser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;


public class BrowsableSelectionModel<B extends Browsable> {

    private final EventListenerList listeners = new EventListenerList();
    private final List<B> selected = new ArrayList<>();

    /** The first selected item, or null. */
    public B getSelected() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    public List<B> getSelection() {
        return Collections.unmodifiableList(selected);
    }

    public boolean isSelected(B item) {
        return selected.contains(item);
    }

    /** Selects the items (none for null); the listeners are told when the selection changes. */
    public void setSelection(List<B> items) {
        List<B> next = items == null ? Collections.emptyList() : items;
        if (!next.equals(selected)) {
            selected.clear();
            selected.addAll(next);
            fireStateChanged();
        }
    }

    public void setSelected(B item) {
        setSelection(item == null ? null : Collections.singletonList(item));
    }

    public void clearSelection() {
        setSelection(null);
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }
}
