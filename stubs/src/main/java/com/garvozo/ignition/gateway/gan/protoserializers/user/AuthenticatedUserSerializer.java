// Stand-in for the host platform: the serializer for any authenticated user on the gateway network;
// it writes each one as a basic authenticated user.
package com.garvozo.ignition.gateway.gan.protoserializers.user;

import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.metro.api.ProtobufSerializable;
import com.google.protobuf.Message;
import com.google.protobuf.Struct;

public class AuthenticatedUserSerializer implements ProtobufSerializable<AuthenticatedUser, Struct> {
    private final BasicAuthenticatedUserSerializer delegate;

    public AuthenticatedUserSerializer(BasicAuthenticatedUserSerializer delegate) {
        this.delegate = delegate;
    }

    @Override
    public Struct getProtoMsgInstance() {
        return delegate.getProtoMsgInstance();
    }

    @Override
    public Struct toProtobufMessage(AuthenticatedUser user) throws ProtobufSerializationException {
        return delegate.toProtobufMessage(user);
    }

    @Override
    public AuthenticatedUser fromProtobufMessage(Message message) throws ProtobufDeserializationException {
        return delegate.fromProtobufMessage(message);
    }
}
