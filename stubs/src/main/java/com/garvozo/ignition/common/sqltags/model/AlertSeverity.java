// Stand-in for the host platform: the severity of an alert, lowest to highest.
package com.garvozo.ignition.common.sqltags.model;

public enum AlertSeverity {
    Low, Medium_Low, Medium, Medium_High, High;

    public int getIntValue() {
        return ordinal();
    }

    public static AlertSeverity fromIntValue(int value) {
        AlertSeverity[] all = values();
        return all[Math.max(0, Math.min(all.length - 1, value))];
    }
}
