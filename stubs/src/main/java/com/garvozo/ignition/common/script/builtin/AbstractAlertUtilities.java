// Stand-in for the host platform: the system.alert script functions; subclasses carry the queries to
// where the alerts are kept.
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.alert.AlertEvent;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class AbstractAlertUtilities {

    protected abstract List<AlertEvent> queryAlertStatusImpl(String system, String path, String displayPath,
                                                             String stateName, Integer minSeverity, Integer maxSeverity,
                                                             boolean activeAndUnacked, boolean activeAndAcked,
                                                             boolean clearAndUnacked, boolean clearAndAcked,
                                                             boolean flatten) throws Exception;

    protected abstract List<AlertEvent> queryAlertHistoryImpl(String storageProfile, Date startDate, Date endDate,
                                                              String system, String path, String displayPath,
                                                              String stateName, Integer minSeverity, Integer maxSeverity,
                                                              boolean activeAndUnacked, boolean activeAndAcked,
                                                              boolean clearAndUnacked, boolean clearAndAcked,
                                                              String sort) throws Exception;

    /** The alerts as a dataset, one row per alert; a null list gives no rows. */
    public static Dataset toDataset(List<AlertEvent> events) {
        List<String> names = Arrays.asList("System", "Path", "DisplayPath", "StateName", "Severity", "ActiveTimestamp",
            "ActiveValue", "ClearedTimestamp", "ClearedValue", "AcknowledgedTimestamp", "AckUser", "AckNotes");
        List<Class<?>> types = Arrays.<Class<?>>asList(String.class, String.class, String.class, String.class,
            Integer.class, Date.class, Object.class, Date.class, Object.class, Date.class, String.class, String.class);
        int rows = events == null ? 0 : events.size();
        Object[][] data = new Object[names.size()][rows];
        for (int r = 0; r < rows; r++) {
            AlertEvent e = events.get(r);
            Object[] row = {e.getSystem(), e.getPath(), e.getDisplayPath(), e.getStateName(),
                e.getStateSeverity() == null ? null : e.getStateSeverity().getIntValue(), e.getActiveTimestamp(),
                e.getActiveValue(), e.getClearedTimestamp(), e.getClearedValue(), e.getAcknowledgedTimestamp(),
                e.getUser(), e.getNotes()};
            for (int c = 0; c < row.length; c++) {
                data[c][r] = row[c];
            }
        }
        return new BasicDataset(names, types, data);
    }
}
