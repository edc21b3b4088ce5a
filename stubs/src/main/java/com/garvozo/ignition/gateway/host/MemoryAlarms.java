// Stand-in for the host platform: the alarms of a memory tag provider's tags, one a tag, as the
// gateway settings set them ("alarm.{tag path}={name},{priority},{operator}{setpoint}", e.g.
// "alarm.Tank/Level=High level,High,>80"; operators >, >=, <, <=, =, !=, each named as its mode in
// words). Each is evaluated on every value its tag takes: a number meeting the condition makes it
// active (a new alarm event), one that doesn't clears it. The status holds the events still active or
// not yet acknowledged; the journal (named "Journal", the default) holds each event as it was at each
// transition. Shelved source paths leave the status until they expire; a cancelled event clears. The
// alert status is the same events, as alerts (acknowledged by provider, tag path and alarm name).
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.DefaultAlertEventFilterParams;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

final class MemoryAlarms {
    static final String JOURNAL = "Journal";

    private record Alarm(String tag, String name, AlarmPriority priority, String operator, double setpoint) {
        boolean activeAt(Object value) {
            if (!(value instanceof Number n)) {
                return false;
            }
            int c = Double.compare(n.doubleValue(), setpoint);
            return switch (operator) {
                case ">" -> c > 0;
                case ">=" -> c >= 0;
                case "<" -> c < 0;
                case "<=" -> c <= 0;
                case "=" -> c == 0;
                default -> c != 0;
            };
        }

        /** The alarm mode, in words, that the operator sets. */
        String mode() {
            return switch (operator) {
                case ">" -> "Above setpoint";
                case ">=" -> "At or above setpoint";
                case "<" -> "Below setpoint";
                case "<=" -> "At or below setpoint";
                case "=" -> "Equal";
                default -> "Not equal";
            };
        }
    }

    private final MemoryTagProvider tags;
    private final Map<String, Alarm> alarms = new LinkedHashMap<>();
    /** The latest event of each alarm, by the tag's key. */
    private final Map<String, AlarmEvent> latest = new LinkedHashMap<>();
    private final List<AlarmEvent> events = new ArrayList<>();
    private final List<AlarmEvent> journal = new ArrayList<>();
    private final Map<String, ShelvedPath> shelved = new LinkedHashMap<>();

    MemoryAlarms(MemoryTagProvider tags) {
        this.tags = tags;
        tags.addListener(this::evaluate);
    }

    /** Adds the alarms of the settings' "alarm.{tag path}" lines and evaluates them on their tags' values. */
    void configure(Properties settings) {
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("alarm.")) {
                String tag = key.substring(6);
                String[] parts = settings.getProperty(key).split(",");
                String condition = parts[2].trim();
                int op = condition.length() > 1 && condition.charAt(1) == '=' ? 2 : 1;
                synchronized (this) {
                    alarms.put(tag.toLowerCase(Locale.ROOT), new Alarm(tag, parts[0].trim(), AlarmPriority.valueOf(parts[1].trim()),
                        condition.substring(0, op), Double.parseDouble(condition.substring(op).trim())));
                }
                evaluate(tag, tags.read(tag));
            }
        }
    }

    private synchronized void evaluate(String tag, QualifiedValue value) {
        Alarm alarm = alarms.get(tag.toLowerCase(Locale.ROOT));
        if (alarm == null) {
            return;
        }
        AlarmEvent e = latest.get(tag.toLowerCase(Locale.ROOT));
        boolean active = alarm.activeAt(value.getValue());
        EventData data = new EventData(value.getTimestamp().getTime());
        data.set(CommonAlarmProperties.EventValue, value.getValue());
        if (active && (e == null || e.isCleared())) {
            e = new AlarmEvent(UUID.randomUUID(), QualifiedPath.of("prov", tags.getName(), "tag", alarm.tag(), "alm", alarm.name()),
                alarm.name(), alarm.priority());
            e.set(CommonAlarmProperties.DisplayPath, alarm.tag());
            e.set(AlarmModeProperties.Mode, alarm.mode());
            e.setActiveData(data);
            latest.put(tag.toLowerCase(Locale.ROOT), e);
            events.add(e);
            journal.add(copy(e));
        } else if (!active && e != null && !e.isCleared()) {
            e.setClearedData(data);
            journal.add(copy(e));
        }
    }

    /** The event as it is now (its transitions so far). */
    private static AlarmEvent copy(AlarmEvent e) {
        AlarmEvent c = new AlarmEvent(e.getId(), e.getSource(), e.getName(), e.getPriority());
        c.set(CommonAlarmProperties.DisplayPath, e.getDisplayPath());
        c.set(AlarmModeProperties.Mode, e.get(AlarmModeProperties.Mode));
        c.setActiveData(e.getActiveData());
        c.setClearedData(e.getClearedData());
        c.setAckData(e.getAckData());
        return c;
    }

    /** Alarming.queryStatus: the events still active or unacknowledged that pass the filter (shelved ones marked). */
    synchronized AlarmQueryResultImpl queryStatus(AlarmFilter filter) {
        shelved.values().removeIf(s -> s.getExpiration().getTime() <= System.currentTimeMillis());
        List<AlarmEvent> status = new ArrayList<>();
        for (AlarmEvent e : events) {
            if (e.getState() != AlarmState.ClearAcked) {
                e.setShelved(shelved.containsKey(e.getSource().toString()));
                status.add(e);
            }
        }
        AlarmQueryResultImpl result = new AlarmQueryResultImpl(false);
        result.addAll(filter.filter(status));
        return result;
    }

    /** Alarming.queryJournal: the journal's entries that pass the filter; a blank name is the default journal. */
    synchronized AlarmQueryResultImpl queryJournal(String name, AlarmFilter filter) throws GatewayFunctionException {
        if (name != null && !name.isBlank() && !JOURNAL.equalsIgnoreCase(name)) {
            throw new GatewayFunctionException(404, "No alarm journal named '" + name + "'");
        }
        AlarmQueryResultImpl result = new AlarmQueryResultImpl(true);
        result.addAll(filter.filter(journal));
        return result;
    }

    /** Alarming.acknowledge: acknowledges the events of the ids by the user; false when an id is no event's. */
    synchronized Boolean acknowledge(Collection<UUID> ids, long time, String notes, String user) {
        int found = 0;
        for (AlarmEvent e : events) {
            if (ids.contains(e.getId())) {
                found++;
                if (!e.isAcked()) {
                    EventData ack = new EventData(time);
                    ack.set(CommonAlarmProperties.AckUser, user);
                    ack.set(CommonAlarmProperties.AckNotes, notes);
                    e.setAckData(ack);
                    journal.add(copy(e));
                }
            }
        }
        return found == ids.size();
    }

    /** Alert.acknowledge: acknowledges the unacknowledged events of the alert (provider, tag path and alarm name) by the user. */
    synchronized void acknowledgeAlert(String system, String path, String stateName, String user) {
        List<UUID> ids = new ArrayList<>();
        for (AlarmEvent e : events) {
            if (tags.getName().equalsIgnoreCase(system) && e.getSource().getPathComponent("tag").equalsIgnoreCase(path)
                && e.getName().equals(stateName) && !e.isAcked()) {
                ids.add(e.getId());
            }
        }
        acknowledge(ids, System.currentTimeMillis(), null, user);
    }

    /** Alarming.cancel: clears the active events of the ids now, unacknowledged (a later value meeting the condition makes a new event). */
    synchronized void cancel(Collection<UUID> ids) {
        for (AlarmEvent e : events) {
            if (ids.contains(e.getId()) && !e.isCleared()) {
                e.setClearedData(new EventData(System.currentTimeMillis()));
                journal.add(copy(e));
            }
        }
    }

    /** Alarming.shelve: shelves the source paths for the seconds given by the user; 0 seconds unshelves them. */
    synchronized void shelve(Collection<?> paths, int seconds, String user) {
        for (Object p : paths) {
            if (seconds <= 0) {
                shelved.remove(String.valueOf(p));
            } else {
                shelved.put(String.valueOf(p), new ShelvedPath(p instanceof Path path ? path : QualifiedPath.parse(String.valueOf(p)),
                    QualifiedPath.of("usr-prov", "default", "usr", user), new Date(System.currentTimeMillis() + seconds * 1000L)));
            }
        }
    }

    /** Alarming.getShelvedPaths: the paths shelved and not yet expired. */
    synchronized ArrayList<ShelvedPath> getShelvedPaths() {
        shelved.values().removeIf(s -> s.getExpiration().getTime() <= System.currentTimeMillis());
        return new ArrayList<>(shelved.values());
    }

    /** Alert.queryStatus: the events as alerts that pass the filter; flattened, only the latest of each alarm. */
    synchronized ArrayList<AlertEvent> queryAlerts(DefaultAlertEventFilterParams filter, boolean flatten) {
        Map<Object, AlertEvent> alerts = new LinkedHashMap<>();
        for (AlarmEvent e : events) {
            Object v = e.getActiveData().get(CommonAlarmProperties.EventValue);
            AlertEvent a = new AlertEvent(tags.getName(), e.getSource().getPathComponent("tag"), e.getDisplayPath(), e.getName(),
                AlertSeverity.fromIntValue(e.getPriority().getIntValue()), new Date(e.getActiveData().getTimestamp()),
                v instanceof Number n ? n : null);
            if (e.isCleared()) {
                Object c = e.getClearedData().get(CommonAlarmProperties.EventValue);
                a.clear(new Date(e.getClearedData().getTimestamp()), c instanceof Number n ? n : null);
            }
            if (e.isAcked()) {
                a.acknowledge(new Date(e.getAckData().getTimestamp()), e.getAckData().get(CommonAlarmProperties.AckUser),
                    e.getAckData().get(CommonAlarmProperties.AckNotes));
            }
            alerts.put(flatten ? e.getSource() : e.getId(), a);
        }
        ArrayList<AlertEvent> out = new ArrayList<>();
        alerts.values().stream().filter(filter::matches).forEach(out::add);
        return out;
    }
}
