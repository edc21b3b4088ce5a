// Stand-in for the host platform: receives the push notifications the gateway sends the client.
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.gateway.messages.PushNotification;

public interface PushNotificationListener {
    void receiveNotification(PushNotification notification);
}
