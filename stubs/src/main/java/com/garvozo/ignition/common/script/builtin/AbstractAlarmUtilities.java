// Stand-in for the host platform: the system.alarm script functions; subclasses carry the queries,
// shelving and cancelling to where the alarms are kept.
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.query.conditions.WildcardCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractAlarmUtilities {

    protected abstract List<AlarmEvent> queryStatusImpl(AlarmFilter filter) throws Exception;

    protected abstract List<AlarmEvent> queryJournalImpl(String journalName, AlarmFilter filter) throws Exception;

    protected abstract void shelveImpl(Collection<Path> paths, int duration) throws Exception;

    protected abstract void cancelImpl(Set<UUID> ids) throws Exception;

    /** system.alarm.cancel: cancels the alarm events of the ids (UUID strings). */
    public void cancel(String[] alarmIds) throws Exception {
        Set<UUID> ids = new HashSet<>();
        for (String id : alarmIds == null ? new String[0] : alarmIds) {
            ids.add(UUID.fromString(id));
        }
        cancelImpl(ids);
    }

    /**
     * Adds to the filter a condition on the field that holds when the field matches any of the
     * given path patterns (* and ? wildcards, case ignored, blanks around each pattern trimmed).
     * Nothing is added when no pattern is given.
     */
    public static void processPathCondition(String[] paths, AlarmFilter filter, AlarmFilter.Field field) {
        List<String> patterns = new ArrayList<>();
        if (paths != null) {
            for (String p : paths) {
                if (p != null && !p.trim().isEmpty()) {
                    patterns.add(p.trim());
                }
            }
        }
        if (!patterns.isEmpty()) {
            filter.and(field, new WildcardCondition(patterns));
        }
    }
}
