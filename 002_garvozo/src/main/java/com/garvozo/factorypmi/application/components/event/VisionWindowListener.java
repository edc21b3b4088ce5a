package com.garvozo.factorypmi.application.components.event;

import java.util.EventListener;

// Listener for events on vision window.  Implemented by classes that want to receive window opened
// closed events
public interface VisionWindowListener extends EventListener{
    /**
     * Receives an event whose code is WINDOW_OPENED.
     */
    public void visionWindowOpened(VisionWindowEvent vwe);
    /**
     * Receives an event whose code is WINDOW_CLOSED.
     */
    public void visionWindowClosed(VisionWindowEvent vwe);
}
