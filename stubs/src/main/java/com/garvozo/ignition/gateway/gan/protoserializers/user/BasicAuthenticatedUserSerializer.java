// Stand-in for the host platform: writes an authenticated user as a protobuf Struct (the user, as
// the basic user serializer writes it, and the time of authentication), and reads it back.
package com.garvozo.ignition.gateway.gan.protoserializers.user;

import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.metro.api.ProtobufSerializable;
import com.google.protobuf.Message;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import java.util.Date;

public class BasicAuthenticatedUserSerializer implements ProtobufSerializable<AuthenticatedUser, Struct> {
    private final BasicUserSerializer userSerializer;

    public BasicAuthenticatedUserSerializer(BasicUserSerializer userSerializer) {
        this.userSerializer = userSerializer;
    }

    @Override
    public Struct getProtoMsgInstance() {
        return Struct.getDefaultInstance();
    }

    @Override
    public Struct toProtobufMessage(AuthenticatedUser user) throws ProtobufSerializationException {
        if (user == null) {
            throw new ProtobufSerializationException("User is null");
        }
        Struct.Builder b = Struct.newBuilder()
            .putFields("user", Value.newBuilder().setStructValue(userSerializer.toProtobufMessage(user)).build());
        Date ts = user.getAuthenticationTimestamp();
        if (ts != null) {
            b.putFields("authenticated", Value.newBuilder().setNumberValue(ts.getTime()).build());
        }
        return b.build();
    }

    @Override
    public BasicAuthenticatedUser fromProtobufMessage(Message message) throws ProtobufDeserializationException {
        if (!(message instanceof Struct struct) || !struct.containsFields("user")) {
            throw new ProtobufDeserializationException("Not an authenticated user message");
        }
        User user = userSerializer.fromProtobufMessage(struct.getFieldsOrThrow("user").getStructValue());
        Value ts = struct.getFieldsOrDefault("authenticated", null);
        return new BasicAuthenticatedUser(user, ts == null ? null : new Date((long) ts.getNumberValue()));
    }
}
