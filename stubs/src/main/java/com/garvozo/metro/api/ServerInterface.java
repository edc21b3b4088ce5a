// Stand-in for the host platform: a connection to another gateway of the network, to which messages
// are posted.
package com.garvozo.metro.api;

public interface ServerInterface {
    ServerId getServerId();

    /** Whether the gateway takes messages now. */
    boolean isAccepting();

    /** Sends the message to the gateway, which hands it to the intent the message names. */
    void post(Message message);
}
