// Stand-in for the host platform: one alarm (or, from a journal, one alarm event): its id, source,
// configuration properties, the data of its active, clear and acknowledge transitions, and the
// properties derived from them (state, times, ack user, the last event's time, state and value).
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;

import java.util.Date;
import java.util.UUID;

public class AlarmEvent extends BasicPropertySet {
    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final QualifiedPath source;
    private EventData activeData;
    private EventData clearedData;
    private EventData ackData;
    private boolean shelved;

    public AlarmEvent(UUID id, QualifiedPath source, String name, AlarmPriority priority) {
        this.id = id;
        this.source = source;
        set(CommonAlarmProperties.Name, name);
        set(CommonAlarmProperties.Priority, priority);
    }

    public UUID getId() {
        return id;
    }

    public QualifiedPath getSource() {
        return source;
    }

    public String getName() {
        return getOrDefault(CommonAlarmProperties.Name);
    }

    public String getDisplayPath() {
        return get(CommonAlarmProperties.DisplayPath);
    }

    /** The display path, or the source path when the display path is blank. */
    public String getDisplayPathOrSource() {
        String dp = getDisplayPath();
        return dp != null && !dp.trim().isEmpty() ? dp : String.valueOf(source);
    }

    public String getLabel() {
        return getOrDefault(CommonAlarmProperties.Label);
    }

    public String getNotes() {
        return get(CommonAlarmProperties.Notes);
    }

    public AlarmPriority getPriority() {
        return getOrDefault(CommonAlarmProperties.Priority);
    }

    public AlarmState getState() {
        return AlarmState.of(activeData != null && clearedData == null, isAcked());
    }

    public boolean isAcked() {
        return ackData != null;
    }

    public boolean isCleared() {
        return clearedData != null;
    }

    public boolean isShelved() {
        return shelved;
    }

    public void setShelved(boolean shelved) {
        this.shelved = shelved;
    }

    public EventData getActiveData() {
        return activeData;
    }

    public void setActiveData(EventData activeData) {
        this.activeData = activeData;
    }

    public EventData getClearedData() {
        return clearedData;
    }

    public void setClearedData(EventData clearedData) {
        this.clearedData = clearedData;
    }

    public EventData getAckData() {
        return ackData;
    }

    public void setAckData(EventData ackData) {
        this.ackData = ackData;
    }

    /** The latest of the transitions recorded, or null before any. */
    private EventData lastData() {
        EventData last = null;
        for (EventData d : new EventData[]{activeData, clearedData, ackData}) {
            if (d != null && (last == null || d.getTimestamp() >= last.getTimestamp())) {
                last = d;
            }
        }
        return last;
    }

    private static Date time(EventData d) {
        return d == null ? null : new Date(d.getTimestamp());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> property) {
        return (T) derived(property);
    }

    private Object derived(Property<?> p) {
        EventData last = lastData();
        if (CommonAlarmProperties.EventId.equals(p)) {
            return id;
        } else if (CommonAlarmProperties.Source.equals(p)) {
            return source;
        } else if (CommonAlarmProperties.DisplayPathOrSource.equals(p)) {
            return getDisplayPathOrSource();
        } else if (CommonAlarmProperties.State.equals(p)) {
            return getState();
        } else if (CommonAlarmProperties.IsAcked.equals(p)) {
            return isAcked();
        } else if (CommonAlarmProperties.IsActive.equals(p)) {
            return getState().isActive();
        } else if (CommonAlarmProperties.IsClear.equals(p)) {
            return !getState().isActive();
        } else if (CommonAlarmProperties.IsShelved.equals(p)) {
            return shelved;
        } else if (CommonAlarmProperties.ActiveTime.equals(p)) {
            return time(activeData);
        } else if (CommonAlarmProperties.ClearTime.equals(p)) {
            return time(clearedData);
        } else if (CommonAlarmProperties.AckTime.equals(p)) {
            return time(ackData);
        } else if (CommonAlarmProperties.AckUser.equals(p) || CommonAlarmProperties.AckNotes.equals(p)
            || CommonAlarmProperties.SystemAck.equals(p)) {
            return ackData == null ? null : ackData.get(p);
        } else if (CommonAlarmProperties.EventTime.equals(p)) {
            return time(last);
        } else if (CommonAlarmProperties.EventState.equals(p)) {
            return last == null ? null : last == ackData ? "Ack" : last == clearedData ? "Clear" : "Active";
        } else if (CommonAlarmProperties.EventValue.equals(p) || CommonAlarmProperties.IsSystemEvent.equals(p)) {
            Object v = last == null ? null : last.get(p);
            return v == null && activeData != null ? activeData.get(p) : v;
        }
        return super.get((Property<Object>) p);
    }

    @Override
    public boolean contains(Property<?> property) {
        return super.contains(property) || derived(property) != null;
    }

    @Override
    public String toString() {
        return "AlarmEvent[" + id + ", " + source + ", " + getState() + "]";
    }
}
