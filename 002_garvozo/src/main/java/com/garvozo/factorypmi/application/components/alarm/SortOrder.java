/*
 * Alarm event orderings, each a fixed list of properties compared in turn until one differs. State
 * puts active alarms before cleared ones, then unacknowledged before acknowledged. Priority puts
 * higher integer values first. Event time runs oldest or newest first depending on the caller's
 * flag. Any other property throws.
 */
package com.garvozo.factorypmi.application.components.alarm;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;

import java.util.Date;

public enum SortOrder {
    State_Time(CommonAlarmProperties.State, CommonAlarmProperties.EventTime),
    State_Priority_Time(CommonAlarmProperties.State, CommonAlarmProperties.Priority, CommonAlarmProperties.EventTime),
    Priority_State_Time(CommonAlarmProperties.Priority, CommonAlarmProperties.State, CommonAlarmProperties.EventTime),
    Time(CommonAlarmProperties.EventTime),
    Priority_Time(CommonAlarmProperties.Priority, CommonAlarmProperties.EventTime);

    AlarmProperty[] order;

    SortOrder(AlarmProperty... props) {
        order = props;
    }

    public AlarmProperty[] getOrder() {
        return order;
    }

    public int compare(AlarmEvent o1, AlarmEvent o2, boolean oldestFirst) {
        for (AlarmProperty p : order) {
            // Each property is read with getOrDefault, so a missing value falls back to the
            // property's default before comparing.
            int cmp = compare(p, o1.getOrDefault(p), o2.getOrDefault(p), oldestFirst);
            if (cmp != 0) {
                return cmp;
            }
        }

        return 0;
    }

    private <T> int compare(AlarmProperty<T> p, T o1, T o2, boolean oldestFirst) {
        if (CommonAlarmProperties.State.equals(p)) {
            AlarmState s1 = (AlarmState) o1;
            AlarmState s2 = (AlarmState) o2;
            if (s1 != null && s2 != null) {
                // Example: active-unacked vs active-acked gives -1 (the unacked one comes first);
                // active vs cleared gives -1 whatever the ack state.
                if (s1.isActive() == s2.isActive()) {
                    if (s1.isAcked() == s2.isAcked()) {
                        return 0;
                    }
                    return s1.isAcked() ? 1 : -1;
                } else {
                    return s1.isActive() ? -1 : 1;
                }
            } else {
                // Both states must be non-null; a null state on either side throws.
                throw new IllegalArgumentException("Null values supported.");
            }
        } else if (CommonAlarmProperties.Priority.equals(p)) {
            Integer p1 = ((AlarmPriority) o1).getIntValue();
            Integer p2 = ((AlarmPriority) o2).getIntValue();
            // Arguments are reversed, so priority 4 sorts before priority 1.
            return p2.compareTo(p1);
        } else if (CommonAlarmProperties.EventTime.equals(p)) {
            Date d1 = (Date) o1;
            Date d2 = (Date) o2;
            if (oldestFirst) {
                return d1.compareTo(d2);
            } else {
                // Negating the comparison gives newest first; Date.compareTo only returns -1, 0 or
                // 1, so this cannot overflow.
                return -1 * d1.compareTo(d2);
            }
        }
        throw new IllegalArgumentException("Not supported: " + p);
    }
}
