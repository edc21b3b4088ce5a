// Stand-in for the host platform: a property of alarms, with a display name.
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

public interface AlarmProperty<T> extends Property<T> {
    LocalizedString getDisplayName();
}
