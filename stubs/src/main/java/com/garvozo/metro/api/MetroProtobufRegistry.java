// Stand-in for the host platform: the serializers of the payload classes that travel the gateway
// network; it turns a payload into bytes (its protobuf message) and back.
package com.garvozo.metro.api;

import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetroProtobufRegistry {
    private final Map<String, ProtobufSerializable<?, ?>> serializers = new ConcurrentHashMap<>();

    /** Registers the serializer for each of the classes. */
    public void register(ProtobufSerializable<?, ?> serializer, Class<?>[] classes) {
        for (Class<?> c : classes) {
            serializers.put(c.getName(), serializer);
        }
    }

    public boolean isRegistered(Class<?> clazz) {
        return serializers.containsKey(clazz.getName());
    }

    /** The payload's protobuf message, as bytes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public byte[] serialize(Object payload) throws ProtobufSerializationException {
        ProtobufSerializable serializer = serializers.get(payload.getClass().getName());
        if (serializer == null) {
            throw new ProtobufSerializationException("No protobuf serializer registered for " + payload.getClass().getName());
        }
        return serializer.toProtobufMessage(payload).toByteArray();
    }

    /** Reads back a payload of the named class from its protobuf bytes. */
    public Object deserialize(String className, byte[] bytes) throws ProtobufDeserializationException {
        ProtobufSerializable<?, ?> serializer = serializers.get(className);
        if (serializer == null) {
            throw new ProtobufDeserializationException("No protobuf serializer registered for " + className);
        }
        try {
            Message message = serializer.getProtoMsgInstance().getParserForType().parseFrom(bytes);
            return serializer.fromProtobufMessage(message);
        } catch (InvalidProtocolBufferException e) {
            throw new ProtobufDeserializationException("Unable to parse " + className, e);
        }
    }
}
