// Stand-in for the host platform: the properties every alarm has (configuration, state and event
// properties), with their groups, and the duration format used for durations.
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class CommonAlarmProperties<T> extends BasicAlarmProperty<T> {
    private static final long serialVersionUID = 1L;

    private CommonAlarmProperties(String name, Class<T> type, T def, String display) {
        super(name, type, def, display);
    }

    private static <T> CommonAlarmProperties<T> p(String name, Class<T> type, T def, String display) {
        return new CommonAlarmProperties<>(name, type, def, display);
    }

    // Identity and configuration
    public static final CommonAlarmProperties<UUID> EventId = p("eventId", UUID.class, null, "Event Id");
    public static final CommonAlarmProperties<QualifiedPath> Source = p("source", QualifiedPath.class, null, "Source Path");
    public static final CommonAlarmProperties<String> DisplayPath = p("displayPath", String.class, "", "Display Path");
    public static final CommonAlarmProperties<String> DisplayPathOrSource = p("displayPathOrSource", String.class, "", "Display Path");
    public static final CommonAlarmProperties<String> Name = p("name", String.class, "Alarm", "Name");
    public static final CommonAlarmProperties<String> Label = p("label", String.class, "", "Label");
    public static final CommonAlarmProperties<AlarmPriority> Priority = p("priority", AlarmPriority.class, AlarmPriority.Low, "Priority");
    public static final CommonAlarmProperties<String> Notes = p("notes", String.class, "", "Notes");
    public static final CommonAlarmProperties<String> ActivePipeline = p("activePipeline", String.class, "", "Active Pipeline");
    public static final CommonAlarmProperties<String> ClearPipeline = p("clearPipeline", String.class, "", "Clear Pipeline");
    public static final CommonAlarmProperties<String> AckPipeline = p("ackPipeline", String.class, "", "Ack Pipeline");
    public static final CommonAlarmProperties<Double> Deadband = p("deadband", Double.class, 0d, "Deadband");
    public static final CommonAlarmProperties<Double> TimeOnDelaySeconds = p("timeOnDelaySeconds", Double.class, 0d, "Time On Delay");
    public static final CommonAlarmProperties<Double> TimeOffDelaySeconds = p("timeOffDelaySeconds", Double.class, 0d, "Time Off Delay");
    public static final CommonAlarmProperties<String> TimestampSource = p("timestampSource", String.class, "System", "Timestamp Source");
    public static final CommonAlarmProperties<String> AckMode = p("ackMode", String.class, "Manual", "Ack Mode");
    public static final CommonAlarmProperties<Boolean> AckNotesReqd = p("ackNotesReqd", Boolean.class, false, "Ack Notes Required");
    public static final CommonAlarmProperties<Boolean> ShelvingAllowed = p("shelvingAllowed", Boolean.class, true, "Shelving Allowed");

    // State
    public static final CommonAlarmProperties<AlarmState> State = p("state", AlarmState.class, null, "Current State");
    public static final CommonAlarmProperties<Boolean> IsAcked = p("isAcked", Boolean.class, false, "Acked?");
    public static final CommonAlarmProperties<Boolean> IsActive = p("isActive", Boolean.class, false, "Active?");
    public static final CommonAlarmProperties<Boolean> IsClear = p("isClear", Boolean.class, false, "Clear?");
    public static final CommonAlarmProperties<Boolean> IsShelved = p("isShelved", Boolean.class, false, "isShelved");
    public static final CommonAlarmProperties<Date> ShelfExpiration = p("shelveExpiration", Date.class, null, "shelveExpiration");
    public static final CommonAlarmProperties<Date> ActiveTime = p("activeTime", Date.class, null, "Active Time");
    public static final CommonAlarmProperties<Date> ClearTime = p("clearTime", Date.class, null, "Clear Time");
    public static final CommonAlarmProperties<Date> AckTime = p("ackTime", Date.class, null, "Ack Time");
    public static final CommonAlarmProperties<String> AckUser = p("ackUser", String.class, null, "Ack'ed By");
    public static final CommonAlarmProperties<String> AckNotes = p("ackNotes", String.class, null, "Ack Notes");
    public static final CommonAlarmProperties<String> ActiveDuration = p("activeDuration", String.class, null, "Active Duration");
    public static final CommonAlarmProperties<String> AckDuration = p("ackDuration", String.class, null, "Unacknowledged Duration");

    // Event (the last transition of an alarm, as listed by a journal)
    public static final CommonAlarmProperties<Date> EventTime = p("eventTime", Date.class, null, "Event Time");
    public static final CommonAlarmProperties<String> EventState = p("eventState", String.class, null, "Event State");
    public static final CommonAlarmProperties<Object> EventValue = p("eventValue", Object.class, null, "Event Value");
    public static final CommonAlarmProperties<Boolean> IsSystemEvent = p("isSystemEvent", Boolean.class, false, "System Event?");
    public static final CommonAlarmProperties<Boolean> SystemAck = p("systemAck", Boolean.class, false, "System Ack?");

    public static final List<AlarmProperty<?>> BASIC_BINDABLE_PROPS = Collections.unmodifiableList(Arrays.<AlarmProperty<?>>asList(
        Name, DisplayPath, Label, Priority, Notes));
    public static final List<AlarmProperty<?>> CONFIG_PROPS = Collections.unmodifiableList(Arrays.<AlarmProperty<?>>asList(
        ActivePipeline, ClearPipeline, AckPipeline, Deadband, TimeOnDelaySeconds, TimeOffDelaySeconds, TimestampSource,
        AckMode, AckNotesReqd, ShelvingAllowed));
    public static final List<AlarmProperty<?>> INFO_PROPERTIES = Collections.unmodifiableList(Arrays.<AlarmProperty<?>>asList(
        EventId, Source, State, IsAcked, IsActive, IsClear, IsShelved, ShelfExpiration, ActiveTime, ClearTime, AckTime,
        AckUser, AckNotes, ActiveDuration, AckDuration));
    public static final List<AlarmProperty<?>> OTHER_PROPERTIES = Collections.unmodifiableList(Arrays.<AlarmProperty<?>>asList(
        EventTime, EventState, EventValue, IsSystemEvent, SystemAck));

    /**
     * The time between two dates in the given style (see FormatUtil.formatDuration). A null end
     * counts as now; a null start gives null.
     */
    public static String formatDuration(Date start, Date end, FormatUtil.DurationFormatStyle style) {
        if (start == null) {
            return null;
        }
        long endMillis = end == null ? System.currentTimeMillis() : end.getTime();
        return FormatUtil.formatDuration(endMillis - start.getTime(), style);
    }
}
