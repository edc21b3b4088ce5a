// Stand-in for the host platform: looks up the well-known alarm properties by name (case ignored).
package com.garvozo.ignition.common.alarming.config;

import java.util.ArrayList;
import java.util.List;

public final class WellKnownAlarmPropertyDirectory {
    private WellKnownAlarmPropertyDirectory() {
    }

    private static List<AlarmProperty<?>> all() {
        List<AlarmProperty<?>> all = new ArrayList<>();
        all.addAll(CommonAlarmProperties.BASIC_BINDABLE_PROPS);
        all.addAll(CommonAlarmProperties.CONFIG_PROPS);
        all.addAll(CommonAlarmProperties.INFO_PROPERTIES);
        all.addAll(CommonAlarmProperties.OTHER_PROPERTIES);
        all.add(CommonAlarmProperties.DisplayPathOrSource);
        all.add(AlarmModeProperties.Mode);
        return all;
    }

    /** The well-known property of that name, or null. */
    public static AlarmProperty<?> get(String name) {
        if (name == null) {
            return null;
        }
        for (AlarmProperty<?> p : all()) {
            if (p.getName().equalsIgnoreCase(name.trim())) {
                return p;
            }
        }
        return null;
    }
}
