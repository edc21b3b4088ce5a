/*
 * Converts fallback cache update messages to and from their protobuf form. The hashed password is
 * copied directly, while the authenticated user is handed to the AuthenticatedUserSerializer
 * supplied at construction. Both directions therefore depend on that serializer's handling of user
 * data.
 */
package com.garvozo.vision.gan;

import com.google.protobuf.Message;
import com.garvozo.factorypmi.gateway.auth.FallbackCacheUpdateMessage;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.gan.protoserializers.user.AuthenticatedUserSerializer;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.vision.protocolbuffers.FallbackCacheUpdateMsgProto;
import com.garvozo.vision.protocolbuffers.FallbackCacheUpdateMsgProto.FallbackCacheUpdateMsgPB;

public class FallbackCacheMsgSerializer
    implements ProtobufSerializable<FallbackCacheUpdateMessage, FallbackCacheUpdateMsgProto.FallbackCacheUpdateMsgPB> {

    /**
     * Handles the nested user message in both directions; it is supplied by the caller and never
     * replaced.
     */
    private final AuthenticatedUserSerializer authUserSerializer;

    public FallbackCacheMsgSerializer(AuthenticatedUserSerializer authUserSerializer) {
        this.authUserSerializer = authUserSerializer;
    }

    @Override
    public FallbackCacheUpdateMsgProto.FallbackCacheUpdateMsgPB getProtoMsgInstance() {
        return FallbackCacheUpdateMsgProto.FallbackCacheUpdateMsgPB.getDefaultInstance();
    }

    @Override
    public FallbackCacheUpdateMsgPB toProtobufMessage(FallbackCacheUpdateMessage msg)
        throws ProtobufSerializationException {

        // The user is converted before build runs, so a failure there stops the message from being
        // produced at all.
        return FallbackCacheUpdateMsgPB.newBuilder().setHashedPass(msg.hashedPass())
            .setAuthUser(authUserSerializer.toProtobufMessage(msg.user())).build();
    }

    @Override
    public FallbackCacheUpdateMessage fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {
        // Only FallbackCacheUpdateMsgPB is accepted; any other Message type fails with
        // ClassCastException rather than a ProtobufDeserializationException.
        FallbackCacheUpdateMsgPB pb = (FallbackCacheUpdateMsgPB) theMessage;

        AuthenticatedUser au = authUserSerializer.fromProtobufMessage(pb.getAuthUser());

        return new FallbackCacheUpdateMessage(au, pb.getHashedPass());
    }
}
