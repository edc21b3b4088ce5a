// Stand-in for the host platform: the state of the connection to the other node of a redundant pair.
package com.garvozo.ignition.gateway.redundancy.types;

public enum ClusterPeerConnectionStatus {
    Connected,
    Connecting,
    Disconnected
}
