// Stand-in for the host platform: the properties every tag may have; a tag that doesn't set one
// has its default (a tooltip and engineering unit are empty, the format string that of TagProp).
package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public class WellKnownTagProps {
    public static final Property<Object> Value = new BasicProperty<>("Value", Object.class);
    public static final Property<String> Name = new BasicProperty<>("Name", String.class);
    public static final Property<String> Tooltip = new BasicProperty<>("Tooltip", String.class, "");
    public static final Property<String> FormatString = new BasicProperty<>("FormatString", String.class, "#,##0.##");
    public static final Property<String> EngUnit = new BasicProperty<>("EngUnit", String.class, "");
    public static final Property<Double> EngLow = new BasicProperty<>("EngLow", Double.class, 0d);
    public static final Property<Double> EngHigh = new BasicProperty<>("EngHigh", Double.class, 100d);
    public static final Property<Boolean> HistoryEnabled = new BasicProperty<>("HistoryEnabled", Boolean.class, false);
    public static final Property<String> HistoryProvider = new BasicProperty<>("HistoryProvider", String.class);
}
