// Stand-in for the host platform: the settings of the edge edition.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public final class EdgeSystemProperties {
    /** Which visualization module an edge gateway runs. */
    public static final Property<Visualization> VisualizationName =
        new BasicProperty<>("VisualizationName", Visualization.class, Visualization.VISION);

    public enum Visualization {
        VISION,
        PERSPECTIVE
    }

    private EdgeSystemProperties() {
    }
}
