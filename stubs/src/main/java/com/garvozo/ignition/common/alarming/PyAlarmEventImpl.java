// Stand-in for the host platform: an alarm as scripts see it, its properties read by name.
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.Property;

public class PyAlarmEventImpl {
    private final AlarmEvent event;

    public PyAlarmEventImpl(AlarmEvent event) {
        this.event = event;
    }

    public AlarmEvent getEvent() {
        return event;
    }

    public String getId() {
        return String.valueOf(event.getId());
    }

    public String getSource() {
        return String.valueOf(event.getSource());
    }

    public String getDisplayPath() {
        return event.getDisplayPath();
    }

    public String getName() {
        return event.getName();
    }

    public AlarmPriority getPriority() {
        return event.getPriority();
    }

    public AlarmState getState() {
        return event.getState();
    }

    public boolean isAcked() {
        return event.isAcked();
    }

    public boolean isCleared() {
        return event.isCleared();
    }

    public boolean isShelved() {
        return event.isShelved();
    }

    /** The value of a property given by name: a well-known alarm property, or one set on the alarm. */
    public Object get(String name) {
        AlarmProperty<?> p = WellKnownAlarmPropertyDirectory.get(name);
        if (p != null) {
            return event.get(p);
        }
        for (Property<?> prop : event.getProperties()) {
            if (prop.getName().equalsIgnoreCase(name)) {
                return event.get(prop);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return event.toString();
    }
}
