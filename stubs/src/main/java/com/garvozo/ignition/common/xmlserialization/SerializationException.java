// Stand-in for the host platform: a failure to serialize or deserialize an object.
package com.garvozo.ignition.common.xmlserialization;

public class SerializationException extends Exception {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
