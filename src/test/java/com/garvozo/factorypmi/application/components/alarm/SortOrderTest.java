/*
 * Tests SortOrder.compare by sorting alarm events built with a chosen priority, active time and
 * acknowledged or cleared state, then comparing the resulting name order. The inputs are passed
 * shuffled, so the order comes from compare alone. State_Priority_Time is expected to put active
 * unacknowledged alarms before acknowledged and then cleared ones, with higher priority first
 * within a state and time breaking ties. Time is expected to ignore state and priority.
 */
package com.garvozo.factorypmi.application.components.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.EventData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SortOrderTest {

    /**
     * Cleared data is stamped 10 after activeAt and ack data 20 after it. With both flags false
     * the event has only active data. A random UUID keeps every event distinct.
     */
    static AlarmEvent alarm(String name, AlarmPriority priority, long activeAt, boolean acked, boolean cleared) {
        AlarmEvent e = new AlarmEvent(UUID.randomUUID(), QualifiedPath.of("prov", "default", "tag", name), name, priority);
        e.setActiveData(new EventData(activeAt));
        if (cleared) {
            e.setClearedData(new EventData(activeAt + 10));
        }
        if (acked) {
            e.setAckData(new EventData(activeAt + 20));
        }
        return e;
    }

    static List<String> sorted(SortOrder order, boolean oldestFirst, AlarmEvent... alarms) {
        // Copies into an ArrayList because Arrays.asList cannot be sorted in place. compare takes
        // oldestFirst as a third argument, so the lambda adapts it to a Comparator.
        List<AlarmEvent> list = new ArrayList<>(Arrays.asList(alarms));
        list.sort((a, b) -> order.compare(a, b, oldestFirst));
        return list.stream().map(AlarmEvent::getName).toList();
    }

    @Test
    void activeUnackedAlarmsComeFirstThenHigherPrioritiesThenTheNewest() {
        AlarmEvent oldHigh = alarm("oldHigh", AlarmPriority.High, 1000, false, false);
        AlarmEvent newHigh = alarm("newHigh", AlarmPriority.High, 5000, false, false);
        AlarmEvent critical = alarm("critical", AlarmPriority.Critical, 2000, false, false);
        AlarmEvent acked = alarm("acked", AlarmPriority.Critical, 9000, true, false);
        AlarmEvent cleared = alarm("cleared", AlarmPriority.Critical, 9500, false, true);

        assertEquals(Arrays.asList("critical", "newHigh", "oldHigh", "acked", "cleared"),
                sorted(SortOrder.State_Priority_Time, false, cleared, oldHigh, acked, newHigh, critical));
        // only the time honours oldest first
        assertEquals(Arrays.asList("critical", "oldHigh", "newHigh", "acked", "cleared"),
                sorted(SortOrder.State_Priority_Time, true, cleared, oldHigh, acked, newHigh, critical));
        // Newest first by active time alone: cleared 9500, acked 9000, newHigh 5000, critical
        // 2000, oldHigh 1000.
        assertEquals(Arrays.asList("cleared", "acked", "newHigh", "critical", "oldHigh"),
                sorted(SortOrder.Time, false, cleared, oldHigh, acked, newHigh, critical));
    }
}
