/*
 * Mutable holder for the selected alarm event, which callers set before executing expressions that
 * read it.
 */
package com.garvozo.factorypmi.application.components.alarm;

import com.garvozo.ignition.common.alarming.AlarmEvent;

public class AlarmRef implements AlarmEventParseContext.SelectedAlarmEventModel {

    AlarmEvent event;
    public AlarmEvent getSelectedEvent() {
        return event;
    }

    public void setSelectedEvent(AlarmEvent event) {
        this.event =event;
    }
    
}
