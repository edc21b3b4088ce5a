// Stand-in for the host platform: the five alarm priorities, lowest (0) to highest (4).
package com.garvozo.ignition.common.alarming;

public enum AlarmPriority {
    Diagnostic, Low, Medium, High, Critical;

    public int getIntValue() {
        return ordinal();
    }

    /** The priority of the given value; values out of range are clamped to the nearest priority. */
    public static AlarmPriority fromIntValue(int value) {
        AlarmPriority[] all = values();
        return all[Math.max(0, Math.min(all.length - 1, value))];
    }

    public static AlarmPriority lowest() {
        return Diagnostic;
    }

    public static AlarmPriority highest() {
        return Critical;
    }
}
