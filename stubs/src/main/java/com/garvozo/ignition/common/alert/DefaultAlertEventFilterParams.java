// Stand-in for the host platform: the filter of an alert query: system, item path, display path and
// state name (each with * wildcards, null or blank for any), a severity range (null for open) and
// which of the four active/clear, acked/unacked combinations to include.
package com.garvozo.ignition.common.alert;

import java.io.Serializable;
import java.util.regex.Pattern;

public class DefaultAlertEventFilterParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String system;
    private final String path;
    private final String displayPath;
    private final String stateName;
    private final Integer minSeverity;
    private final Integer maxSeverity;
    private final boolean activeAndUnacked;
    private final boolean activeAndAcked;
    private final boolean clearAndUnacked;
    private final boolean clearAndAcked;

    public DefaultAlertEventFilterParams(String system, String path, String displayPath, String stateName,
                                         Integer minSeverity, Integer maxSeverity, boolean activeAndUnacked,
                                         boolean activeAndAcked, boolean clearAndUnacked, boolean clearAndAcked) {
        this.system = system;
        this.path = path;
        this.displayPath = displayPath;
        this.stateName = stateName;
        this.minSeverity = minSeverity;
        this.maxSeverity = maxSeverity;
        this.activeAndUnacked = activeAndUnacked;
        this.activeAndAcked = activeAndAcked;
        this.clearAndUnacked = clearAndUnacked;
        this.clearAndAcked = clearAndAcked;
    }

    private static boolean like(String pattern, String value) {
        if (pattern == null || pattern.trim().isEmpty()) {
            return true;
        }
        if (value == null) {
            return false;
        }
        String re = Pattern.quote(pattern.trim()).replace("*", "\\E.*\\Q");
        return Pattern.compile(re, Pattern.CASE_INSENSITIVE).matcher(value).matches();
    }

    public boolean matches(AlertEvent e) {
        int sev = e.getStateSeverity() == null ? 0 : e.getStateSeverity().getIntValue();
        if ((minSeverity != null && sev < minSeverity) || (maxSeverity != null && sev > maxSeverity)) {
            return false;
        }
        boolean stateOk = e.isActive()
            ? (e.isAcked() ? activeAndAcked : activeAndUnacked)
            : (e.isAcked() ? clearAndAcked : clearAndUnacked);
        return stateOk && like(system, e.getSystem()) && like(path, e.getPath()) && like(displayPath, e.getDisplayPath())
            && like(stateName, e.getStateName());
    }
}
