// Stand-in for the host platform: the state of the connection to a gateway of the network.
package com.garvozo.metro.api;

public enum ServerState {
    Connected,
    Connecting,
    Disconnected,
    Unknown;

    public boolean connected() {
        return this == Connected;
    }
}
