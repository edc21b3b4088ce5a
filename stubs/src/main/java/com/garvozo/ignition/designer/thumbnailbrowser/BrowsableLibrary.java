// Stand-in for the host platform: the items and categories a gallery shows.
package com.garvozo.ignition.designer.thumbnailbrowser;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;


public abstract class BrowsableLibrary<B extends Browsable, C extends Category> {

    private final EventListenerList listeners = new EventListenerList();

    public abstract List<C> getCategories();

    /** The items of the category. */
    public abstract List<B> getBrowsables(C category);

    public abstract List<B> getAllBrowsables();

    /** The items matching the search text. */
    public abstract List<B> getSearchBrowsables(String filter);

    /** Told when the categories or items change. */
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
