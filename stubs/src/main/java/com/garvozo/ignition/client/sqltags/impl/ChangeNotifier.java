// Stand-in for the host platform: tells listeners of a tag change, in order, off the caller's
// call, on the client's event dispatch thread (where the client's bindings take tag changes; one
// queue for all, so events keep their order).
package com.garvozo.ignition.client.sqltags.impl;

import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.awt.EventQueue;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ChangeNotifier implements Runnable {
    private final TagChangeEvent event;
    private final Iterator<TagChangeListener> listeners;

    public ChangeNotifier(TagChangeEvent event, Iterator<TagChangeListener> listeners) {
        this.event = event;
        this.listeners = listeners;
    }

    public void start() {
        EventQueue.invokeLater(this);
    }

    @Override
    public void run() {
        while (listeners.hasNext()) {
            TagChangeListener l = listeners.next();
            try {
                l.tagChanged(event);
            } catch (InvalidListenerException e) {
                // the listener is gone; the others are still told
            } catch (RuntimeException e) {
                Logger.getLogger(ChangeNotifier.class).error("Tag change listener failed.", e);
            }
        }
    }
}
