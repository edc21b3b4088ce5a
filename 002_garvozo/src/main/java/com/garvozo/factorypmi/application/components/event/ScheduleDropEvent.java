/*
 * Event object carrying an event id, the old and new item ids, and the old and new start and end
 * dates of a dropped schedule entry. The constructor takes eventId before the two item ids and
 * stores each argument as given, with no checks or copies. The getters return those same
 * references, so the Date objects are shared with whoever built the event. A null source is
 * rejected by EventObject's constructor.
 */
package com.garvozo.factorypmi.application.components.event;

import java.util.Date;
import java.util.EventObject;

// Fired when a scheduled event is dropped on another day.
// Encapsulates old date and new date object
public class ScheduleDropEvent extends EventObject {
    Object oldItemId;
    Object newItemId;
    String eventId;
    Date oldStartDate, oldEndDate, newStartDate, newEndDate;

    public ScheduleDropEvent(Object source,
                             String eventId,
                             Object oldItemId,
                             Object newItemId,
                             Date oldStartDate,
                             Date oldEndDate,
                             Date newStartDate,
                             Date newEndDate) {
        super(source);
        this.eventId = eventId;
        this.oldItemId = oldItemId;
        this.newItemId = newItemId;
        this.oldStartDate = oldStartDate;
        this.oldEndDate = oldEndDate;
        this.newStartDate = newStartDate;
        this.newEndDate = newEndDate;
    }

    public Object getOldItemId() {
        return oldItemId;
    }

    public Object getNewItemId() {
        return newItemId;
    }

    public String getEventId() {
        return eventId;
    }

    public Date getOldStartDate() {
        return oldStartDate;
    }

    public Date getOldEndDate() {
        return oldEndDate;
    }

    public Date getNewStartDate() {
        return newStartDate;
    }

    public Date getNewEndDate() {
        return newEndDate;
    }
}
