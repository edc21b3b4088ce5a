// Stand-in for the host platform: properties a tag has at runtime only (not configured).
package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public class RuntimeTagProps {
    /** The value shown when the tag is browsed. */
    public static final Property<Object> Browse_Value = new BasicProperty<>("Browse_Value", Object.class);
    /** Counts the configuration changes of a tag or folder. */
    public static final Property<Long> ConfigurationVersion = new BasicProperty<>("ConfigurationVersion", Long.class, 0L);
    public static final Property<Object> NodeDescription = new BasicProperty<>("NodeDescription", Object.class);
}
