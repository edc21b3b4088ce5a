// Stand-in for the host platform: converts a payload class to and from its protobuf message.
package com.garvozo.metro.api;

import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.google.protobuf.Message;

public interface ProtobufSerializable<T, M extends Message> {
    /** The default instance of the message type, whose parser reads the message back. */
    M getProtoMsgInstance();

    M toProtobufMessage(T object) throws ProtobufSerializationException;

    T fromProtobufMessage(Message message) throws ProtobufDeserializationException;
}
