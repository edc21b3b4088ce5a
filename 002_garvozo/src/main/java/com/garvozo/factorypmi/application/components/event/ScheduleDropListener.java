package com.garvozo.factorypmi.application.components.event;

import java.util.EventListener;

// Implemented by classes that want to be notified of scheduled event drops
public interface ScheduleDropListener extends EventListener{
    /**
     * Called once per drop, with both the old and new item and date range.
     */
    public void scheduledEventDropped(ScheduleDropEvent sde);
}
