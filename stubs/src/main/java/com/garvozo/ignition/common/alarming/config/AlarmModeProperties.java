// Stand-in for the host platform: the alarm mode (how an alarm evaluates its source value).
package com.garvozo.ignition.common.alarming.config;

public final class AlarmModeProperties {
    private AlarmModeProperties() {
    }

    public static final AlarmProperty<String> Mode = new BasicAlarmProperty<>("mode", String.class, "Equal", "Mode");
}
