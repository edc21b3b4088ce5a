/*
 * Session attribute that stores only an auth token record id and fetches the Vision client token
 * manager from the gateway hook whenever it is asked, instead of keeping a manager reference.
 */
package com.garvozo.factorypmi.gateway.auth.token;

import com.garvozo.factorypmi.gateway.VisionGatewayHook;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.AuthTokenSessionAttribute;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord;

public class VisionClientAuthTokenSessionAttribute extends AuthTokenSessionAttribute<
    ProjectAuthTokenRecord,
    ProjectAuthTokenRecord.Builder,
    AuthTokenRecord.ChangeEvent.Context.Redundant<ProjectAuthTokenRecord>,
    VisionClientAuthTokenManager
    > {

    public VisionClientAuthTokenSessionAttribute(AuthTokenRecord.Id authTokenRecordId) {
        super(authTokenRecordId);
    }


    @Override
    public VisionClientAuthTokenManager getAuthTokenManager() {
        return VisionGatewayHook.get().getAuthTokenManager();
    }


    @Override
    public String toString() {
        // Prints only the record id, so logging the attribute exposes no other token data.
        return "VisionClientAuthTokenSessionAttribute{authTokenRecordId=%s}".formatted(getAuthTokenRecordId());
    }
}
