// Stand-in for the host platform: a failure to turn an object into its protobuf message.
package com.garvozo.ignition.common.model.exception;

public class ProtobufSerializationException extends Exception {
    public ProtobufSerializationException(String message) {
        super(message);
    }

    public ProtobufSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
