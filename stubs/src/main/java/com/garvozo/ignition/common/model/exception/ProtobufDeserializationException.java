// Stand-in for the host platform: a failure to read an object back from its protobuf message.
package com.garvozo.ignition.common.model.exception;

public class ProtobufDeserializationException extends Exception {
    public ProtobufDeserializationException(String message) {
        super(message);
    }

    public ProtobufDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
