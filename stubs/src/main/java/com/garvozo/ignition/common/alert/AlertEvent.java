// Stand-in for the host platform: one alert: the system and item path that raised it, its state and
// severity, and when it went active, cleared and was acknowledged (and by whom, with what notes).
package com.garvozo.ignition.common.alert;

import com.garvozo.ignition.common.sqltags.model.AlertSeverity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class AlertEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String system;
    private final String path;
    private final String displayPath;
    private final String stateName;
    private final AlertSeverity stateSeverity;
    private final Date activeTimestamp;
    private final Number activeValue;
    private Date clearedTimestamp;
    private Number clearedValue;
    private Date acknowledgedTimestamp;
    private String user;
    private String notes;

    public AlertEvent(String system, String path, String displayPath, String stateName, AlertSeverity stateSeverity,
                      Date activeTimestamp, Number activeValue) {
        this.system = system;
        this.path = path;
        this.displayPath = displayPath;
        this.stateName = stateName;
        this.stateSeverity = stateSeverity;
        this.activeTimestamp = activeTimestamp;
        this.activeValue = activeValue;
    }

    public String getSystem() {
        return system;
    }

    public String getPath() {
        return path;
    }

    public String getDisplayPath() {
        return displayPath;
    }

    public String getStateName() {
        return stateName;
    }

    public AlertSeverity getStateSeverity() {
        return stateSeverity;
    }

    public Date getActiveTimestamp() {
        return activeTimestamp;
    }

    public Number getActiveValue() {
        return activeValue;
    }

    public Date getClearedTimestamp() {
        return clearedTimestamp;
    }

    public Number getClearedValue() {
        return clearedValue;
    }

    public void clear(Date timestamp, Number value) {
        this.clearedTimestamp = timestamp;
        this.clearedValue = value;
    }

    public Date getAcknowledgedTimestamp() {
        return acknowledgedTimestamp;
    }

    /** The user who acknowledged the alert. */
    public String getUser() {
        return user;
    }

    public String getNotes() {
        return notes;
    }

    public void acknowledge(Date timestamp, String user, String notes) {
        this.acknowledgedTimestamp = timestamp;
        this.user = user;
        this.notes = notes;
    }

    public boolean isActive() {
        return clearedTimestamp == null;
    }

    public boolean isAcked() {
        return acknowledgedTimestamp != null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AlertEvent)) {
            return false;
        }
        AlertEvent a = (AlertEvent) o;
        return Objects.equals(system, a.system) && Objects.equals(path, a.path) && Objects.equals(stateName, a.stateName)
            && Objects.equals(activeTimestamp, a.activeTimestamp) && Objects.equals(clearedTimestamp, a.clearedTimestamp)
            && Objects.equals(acknowledgedTimestamp, a.acknowledgedTimestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(system, path, stateName, activeTimestamp);
    }

    @Override
    public String toString() {
        return "AlertEvent[" + system + ", " + path + ", " + stateName + "]";
    }
}
