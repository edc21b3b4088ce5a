// Stand-in for the host platform: the data recorded at one alarm transition (active, clear or ack):
// its time and property values such as the event value or the acknowledging user.
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.config.BasicPropertySet;

public class EventData extends BasicPropertySet {
    private static final long serialVersionUID = 1L;

    private final long timestamp;

    public EventData(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
