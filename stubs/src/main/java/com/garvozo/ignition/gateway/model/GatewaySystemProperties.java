// Stand-in for the host platform: the gateway's system settings that the module reads.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public final class GatewaySystemProperties {
    public static final Property<Boolean> Disable3DPipeline = new BasicProperty<>("Disable3DPipeline", Boolean.class, false);
    public static final Property<Boolean> DisableDirectDraw = new BasicProperty<>("DisableDirectDraw", Boolean.class, false);
    /** Whether this gateway keeps a cache of the users that log in to clients elsewhere. */
    public static final Property<Boolean> ClientFallbackEnabled = new BasicProperty<>("ClientFallbackEnabled", Boolean.class, false);
    /** The project local clients fall back to; null when none. */
    public static final Property<String> FallbackProjectName = new BasicProperty<>("FallbackProjectName", String.class);

    private GatewaySystemProperties() {
    }
}
