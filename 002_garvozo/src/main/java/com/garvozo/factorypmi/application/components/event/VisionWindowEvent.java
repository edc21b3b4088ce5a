/*
 * Event object holding a source and an int code; WINDOW_OPENED (1) and WINDOW_CLOSED (2) are the
 * codes defined here, though any int is accepted.
 */
package com.garvozo.factorypmi.application.components.event;

import java.util.EventObject;

// Fired when the state of a window changes.
public class VisionWindowEvent extends EventObject {
    public static int WINDOW_OPENED = 1;
    public static int WINDOW_CLOSED = 2;
    private int eventCode;

    public VisionWindowEvent(Object source, int eventCode) {
        super(source);
        this.eventCode = eventCode;
    }

    public int getEventCode() {
        return eventCode;
    }
}
