/*
 * Binds the generic project auth token routes to the Vision client token manager held by the
 * gateway hook, and gives them their own named logger.
 */
package com.garvozo.factorypmi.gateway.auth.token;

import com.garvozo.factorypmi.gateway.VisionGatewayHook;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.token.AuthTokenManager;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRoutes;

public class VisionClientAuthTokenRoutes extends ProjectAuthTokenRoutes {

    @Override
    protected LoggerEx getLog() {
        return LoggerEx.newBuilder().build("gateway.VisionClientAuthTokenRoutes");
    }


    @Override
    protected AuthTokenManager<ProjectAuthTokenRecord, ?, ?> getAuthTokenManager() {
        return VisionGatewayHook.get().getAuthTokenManager();
    }
}
