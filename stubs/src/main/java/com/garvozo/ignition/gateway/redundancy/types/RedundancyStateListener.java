// Stand-in for the host platform: told when the gateway's redundancy state or peer connection changes.
package com.garvozo.ignition.gateway.redundancy.types;

public interface RedundancyStateListener {
    void redundancyStateChanged(RedundancyState newState);

    void redundancyConnStatusChanged(ClusterPeerConnectionStatus newStatus);
}
