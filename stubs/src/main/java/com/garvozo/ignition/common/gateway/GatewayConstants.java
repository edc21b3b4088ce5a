// Stand-in for the host platform: constants shared by gateway and clients.
package com.garvozo.ignition.common.gateway;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;

public final class GatewayConstants {
    /** The platform's shared Gson instance. */
    public static final Gson GSON = new GsonBuilder().create();

    private GatewayConstants() {
    }
}
