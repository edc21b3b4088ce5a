// Stand-in for the host platform: a model that tells its change listeners when it changed.
package com.garvozo.ignition.common.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public abstract class AbstractChangeable {
    private transient EventListenerList listenerList;

    private EventListenerList listeners() {
        // Transient, so a deserialized model starts again without listeners.
        if (listenerList == null) {
            listenerList = new EventListenerList();
        }
        return listenerList;
    }

    public void addChangeListener(ChangeListener l) {
        listeners().add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners().remove(ChangeListener.class, l);
    }

    public ChangeListener[] getChangeListeners() {
        return listeners().getListeners(ChangeListener.class);
    }

    /** Tells every change listener, with this model as the event source. */
    protected void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : listeners().getListeners(ChangeListener.class)) {
            l.stateChanged(event);
        }
    }
}
