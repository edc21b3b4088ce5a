/*
 * Listener interface whose repaint callback receives a PaintEvent.
 */
package com.garvozo.factorypmi.application.components.event;

import java.util.EventListener;

// Paint Listener
    public interface PaintListener extends EventListener {
        public void repaint(PaintEvent pe);
    }
