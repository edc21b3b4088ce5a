// Stand-in for the host platform: a list of alarms that also gives them as a dataset: one row per
// alarm with its id, source, display path, name, priority and state, and for a journal the event's
// time, state and value.
package com.garvozo.ignition.common.alarming.query;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlarmQueryResultImpl extends ArrayList<AlarmEvent> implements AlarmQueryResult {
    private static final long serialVersionUID = 1L;

    private final boolean journal;

    public AlarmQueryResultImpl(boolean journal) {
        this.journal = journal;
    }

    private List<AlarmProperty<?>> columns() {
        List<AlarmProperty<?>> cols = new ArrayList<>(Arrays.<AlarmProperty<?>>asList(CommonAlarmProperties.EventId,
            CommonAlarmProperties.Source, CommonAlarmProperties.DisplayPath, CommonAlarmProperties.Name,
            CommonAlarmProperties.Priority, CommonAlarmProperties.State));
        if (journal) {
            cols.addAll(Arrays.asList(CommonAlarmProperties.EventTime, CommonAlarmProperties.EventState,
                CommonAlarmProperties.EventValue));
        } else {
            cols.addAll(Arrays.asList(CommonAlarmProperties.ActiveTime, CommonAlarmProperties.ClearTime,
                CommonAlarmProperties.AckTime, CommonAlarmProperties.AckUser));
        }
        return cols;
    }

    @Override
    public Dataset getDataset() {
        List<AlarmProperty<?>> cols = columns();
        List<String> names = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        Object[][] data = new Object[cols.size()][size()];
        for (int c = 0; c < cols.size(); c++) {
            AlarmProperty<?> p = cols.get(c);
            names.add(p.getName());
            boolean plain = p.getType() == String.class || Number.class.isAssignableFrom(p.getType())
                || p.getType() == Boolean.class || p.getType() == java.util.Date.class;
            types.add(plain ? p.getType() : String.class);
            for (int r = 0; r < size(); r++) {
                Object v = get(r).get(p);
                data[c][r] = plain || v == null ? v : v.toString();
            }
        }
        return new BasicDataset(names, types, data);
    }
}
