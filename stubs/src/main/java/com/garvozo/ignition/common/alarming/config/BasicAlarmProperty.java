// Stand-in for the host platform: an alarm property with a name, type, default and display name key.
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.i18n.LocalizedString;

public class BasicAlarmProperty<T> extends BasicProperty<T> implements AlarmProperty<T> {
    private static final long serialVersionUID = 1L;

    private final LocalizedString displayName;

    public BasicAlarmProperty(String name, Class<T> type, T defaultValue, String displayName) {
        super(name, type, defaultValue);
        this.displayName = displayName == null ? null : new LocalizedString(displayName);
    }

    @Override
    public LocalizedString getDisplayName() {
        return displayName;
    }
}
