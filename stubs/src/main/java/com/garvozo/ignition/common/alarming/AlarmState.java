// Stand-in for the host platform: the state of an alarm, active or clear, acknowledged or not.
package com.garvozo.ignition.common.alarming;

public enum AlarmState {
    ClearUnacked(false, false), ClearAcked(false, true), ActiveUnacked(true, false), ActiveAcked(true, true);

    private final boolean active;
    private final boolean acked;

    AlarmState(boolean active, boolean acked) {
        this.active = active;
        this.acked = acked;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAcked() {
        return acked;
    }

    public int getIntValue() {
        return ordinal();
    }

    public static AlarmState fromIntValue(int value) {
        return values()[value];
    }

    public static AlarmState of(boolean active, boolean acked) {
        return active ? (acked ? ActiveAcked : ActiveUnacked) : (acked ? ClearAcked : ClearUnacked);
    }
}
