// Stand-in for the host platform: the system.alarm script functions; subclasses carry the queries,
// shelving and cancelling to where the alarms are kept.
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringEnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.WildcardCondition;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;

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
     * system.alarm.queryStatus: the alarms of the given priorities and states (names or numbers),
     * source paths, display paths (wildcard patterns) and providers, each a list or one value (none
     * given: any); shelved alarms only with includeShelved.
     */
    @KeywordArgs(names = {"priority", "state", "path", "source", "displaypath", "provider", "includeShelved"},
        types = {PyObject.class, PyObject.class, PyObject.class, PyObject.class, PyObject.class, PyObject.class, Boolean.class})
    public List<AlarmEvent> queryStatus(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlarmUtilities.class, "queryStatus");
        AlarmFilter filter = new AlarmFilter();
        AlarmPriority[] priorities = values(args.getArg("priority"), AlarmPriority.class);
        if (priorities != null) {
            filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(priorities));
        }
        AlarmState[] states = values(args.getArg("state"), AlarmState.class);
        if (states != null) {
            filter.and(AlarmFilter.STATE, new EnumCondition<>(states));
        }
        processPathCondition(texts(args.getArg("path")), filter, AlarmFilter.SOURCE);
        processPathCondition(texts(args.getArg("source")), filter, AlarmFilter.SOURCE);
        processPathCondition(texts(args.getArg("displaypath")), filter, AlarmFilter.DISPPATH);
        String[] providers = texts(args.getArg("provider"));
        if (providers != null) {
            filter.and(AlarmFilter.PROVIDER, new StringEnumCondition(providers));
        }
        filter.getFlags().setFlag(AlarmFilter.FLAG_ALLOW_SHELVED, args.getBooleanArg("includeShelved", false));
        return queryStatusImpl(filter);
    }

    /** The texts of a script argument: the items of a list (or other sequence), or the one value; null for none. */
    private static String[] texts(Object arg) {
        if (arg == null) {
            return null;
        }
        PyObject py = (PyObject) arg;
        List<String> out = new ArrayList<>();
        for (PyObject v : py instanceof PyString || !py.isSequenceType() ? List.of(py) : py.asIterable()) {
            out.add(v.toString());
        }
        return out.toArray(new String[0]);
    }

    /** The texts of a script argument as values of the enum (by name, case ignored, or number); null for none. */
    @SuppressWarnings("unchecked")
    private static <E> E[] values(Object arg, Class<E> type) {
        String[] texts = texts(arg);
        if (texts == null) {
            return null;
        }
        E[] out = (E[]) Array.newInstance(type, texts.length);
        for (int i = 0; i < texts.length; i++) {
            try {
                out[i] = TypeUtilities.coerce(texts[i], type);
            } catch (ClassCastException e) {
                throw Py.ValueError(e.getMessage());
            }
        }
        return out;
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
