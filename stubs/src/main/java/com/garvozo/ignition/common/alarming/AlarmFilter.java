// Stand-in for the host platform: a filter of alarms: conditions on alarm fields that must all hold,
// and flags (shelved alarms are left out unless allowed; system events can be left out).
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.conditions.Condition;
import com.garvozo.ignition.common.util.Flags;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AlarmFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Flag: the event data of each transition is wanted in the results. */
    public static final int FLAG_INCLUDE_DATA = 1;
    /** Flag: shelved alarms are returned too. */
    public static final int FLAG_ALLOW_SHELVED = 2;
    /** Flag: system events are left out. */
    public static final int FLAG_EXCLUDE_SYSTEM = 512;

    /** The alarm fields a condition can test. */
    public enum Field {
        SOURCE, DISPPATH, DISPPATH_THEN_SOURCE, SOURCE_OR_DISPPATH, PROVIDER, PRIORITY, STATE, EVENTTIME, EVENTID;

        /** The values of the field for an alarm; a condition holds when it matches any of them. */
        List<Object> values(AlarmEvent e) {
            List<Object> ret = new ArrayList<>();
            QualifiedPath source = e.getSource();
            switch (this) {
                case SOURCE: ret.add(source); break;
                case DISPPATH: ret.add(e.getDisplayPath()); break;
                case DISPPATH_THEN_SOURCE: ret.add(e.getDisplayPathOrSource()); break;
                case SOURCE_OR_DISPPATH: ret.add(source); ret.add(e.getDisplayPath()); break;
                case PROVIDER: ret.add(source == null ? null : source.getPathComponent("prov")); break;
                case PRIORITY: ret.add(e.getPriority()); break;
                case STATE: ret.add(e.getState()); break;
                case EVENTTIME: ret.add(e.get(CommonAlarmProperties.EventTime)); break;
                default: ret.add(e.getId() == null ? null : e.getId().toString()); break;
            }
            return ret;
        }
    }

    public static final Field SOURCE = Field.SOURCE;
    public static final Field DISPPATH = Field.DISPPATH;
    public static final Field DISPPATH_THEN_SOURCE = Field.DISPPATH_THEN_SOURCE;
    public static final Field SOURCE_OR_DISPPATH = Field.SOURCE_OR_DISPPATH;
    public static final Field PROVIDER = Field.PROVIDER;
    public static final Field PRIORITY = Field.PRIORITY;
    public static final Field STATE = Field.STATE;
    public static final Field EVENTTIME = Field.EVENTTIME;
    public static final Field EVENTID = Field.EVENTID;

    private static final class Clause implements Serializable {
        private static final long serialVersionUID = 1L;
        final Field field;
        final Condition condition;

        Clause(Field field, Condition condition) {
            this.field = field;
            this.condition = condition;
        }
    }

    private final List<Clause> clauses = new ArrayList<>();
    private final Flags flags = new Flags();

    public AlarmFilter() {
    }

    /** Adds a condition that must hold too. */
    public AlarmFilter and(Field field, Condition condition) {
        clauses.add(new Clause(field, condition));
        return this;
    }

    public Flags getFlags() {
        return flags;
    }

    public boolean matches(AlarmEvent event) {
        if (event.isShelved() && !flags.hasFlag(FLAG_ALLOW_SHELVED)) {
            return false;
        }
        if (flags.hasFlag(FLAG_EXCLUDE_SYSTEM) && Boolean.TRUE.equals(event.get(CommonAlarmProperties.IsSystemEvent))) {
            return false;
        }
        for (Clause c : clauses) {
            boolean any = false;
            for (Object v : c.field.values(event)) {
                any = any || c.condition.matches(v);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** The alarms that pass the filter, in their order. */
    public List<AlarmEvent> filter(Collection<AlarmEvent> events) {
        List<AlarmEvent> ret = new ArrayList<>();
        for (AlarmEvent e : events) {
            if (matches(e)) {
                ret.add(e);
            }
        }
        return ret;
    }
}
