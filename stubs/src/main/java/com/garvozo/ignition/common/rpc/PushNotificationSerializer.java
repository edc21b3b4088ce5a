// Stand-in for the host platform: turns the payload of a push notification into the text sent to
// the client.
package com.garvozo.ignition.common.rpc;

@FunctionalInterface
public interface PushNotificationSerializer {
    String serialize(Object payload);

    /** Sends the payload as its string form (null as null). */
    static PushNotificationSerializer asString() {
        return payload -> payload == null ? null : payload.toString();
    }
}
