// Stand-in for the host platform: turns the payload of a push notification into the text sent to
// the client.
package com.garvozo.ignition.common.rpc;

import java.io.Serializable;
import java.util.Base64;

import org.apache.commons.lang3.SerializationUtils;

@FunctionalInterface
public interface PushNotificationSerializer {
    String serialize(Object payload);

    /** Sends the payload Java-serialized, as Base64 text; the client reads the object back. */
    PushNotificationSerializer JAVA = payload -> Base64.getEncoder().encodeToString(SerializationUtils.serialize((Serializable) payload));

    /** Sends the payload as its string form (null as null). */
    static PushNotificationSerializer asString() {
        return payload -> payload == null ? null : payload.toString();
    }
}
