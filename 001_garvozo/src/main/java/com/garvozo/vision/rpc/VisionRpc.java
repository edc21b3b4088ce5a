/*
 * Declares the calls of the "vision" RPC interface and the serializer used for their values.
 */
package com.garvozo.vision.rpc;

import com.garvozo.factorypmi.common.RegistrationResponse;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.util.UUID;

@RpcInterface(packageId = "vision")
public interface VisionRpc {

    /**
     * Starts a new builder from the shared gateway Gson, so these adapters for user-related types
     * are added without changing the shared instance.
     */
    ProtoRpcSerializer SERIALIZER = ProtoRpcSerializer.newBuilder(GatewayConstants.GSON.newBuilder())
        .addGsonAdapter(ScheduleAdjustment.class, new ScheduleAdjustment.GsonAdapter())
        .addGsonAdapter(ContactInfo.class, new ContactInfo.GsonAdapter())
        .addGsonAdapter(User.class, new User.GsonAdapter())
        .addGsonAdapter(AuthenticatedUser.class, new AuthenticatedUser.GsonAdapter())
        .build();

    /**
     * Declared to throw any Exception, so callers must handle failures as well as a restricted
     * response.
     */
    RegistrationResponse register(UUID gatewayUuid, LicenseState state) throws Exception;

    /**
     * Returns nothing, so the caller gets no result back about the reported login.
     */
    void notifyFallbackLogin(String hashedPassword, AuthenticatedUser user, String sourceProfileName);

}
