// Stand-in for the host platform: the gateway's redundancy state, its listeners, and the addresses
// of the master and backup nodes.
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class RedundancyManager {
    private final List<RedundancyStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Supplier<List<HttpURL>> ownAddresses;
    private final GatewaySessionManager sessionManager;
    private final List<HttpURL> backupAddresses = new CopyOnWriteArrayList<>();
    private volatile RedundancyState currentState = RedundancyState.independent();
    private volatile boolean redundancyEnabled;

    /**
     * @param ownAddresses this gateway's addresses (it is the master, or independent)
     * @param sessionManager the sessions that are told of address changes
     */
    public RedundancyManager(Supplier<List<HttpURL>> ownAddresses, GatewaySessionManager sessionManager) {
        this.ownAddresses = ownAddresses;
        this.sessionManager = sessionManager;
    }

    public void addRedundancyStateListener(RedundancyStateListener listener) {
        listeners.add(listener);
    }

    public void removeRedundancyStateListener(RedundancyStateListener listener) {
        listeners.remove(listener);
    }

    public RedundancyState getCurrentState() {
        return currentState;
    }

    /** Sets the state and tells the listeners. */
    public void setCurrentState(RedundancyState state) {
        currentState = state;
        listeners.forEach(l -> l.redundancyStateChanged(state));
    }

    public void setPeerConnectionStatus(ClusterPeerConnectionStatus status) {
        listeners.forEach(l -> l.redundancyConnStatusChanged(status));
    }

    public boolean isRedundancyEnabled() {
        return redundancyEnabled;
    }

    /** Makes this gateway part of a redundant pair whose backup node has the addresses. */
    public void enableRedundancy(List<HttpURL> backup) {
        backupAddresses.clear();
        backupAddresses.addAll(backup);
        redundancyEnabled = true;
    }

    public GatewayAddressGroup getAllHttpAddresses() {
        return new GatewayAddressGroup(new ArrayList<>(ownAddresses.get()), new ArrayList<>(backupAddresses));
    }

    /** Sends the current master and backup addresses to every client session. */
    public void updateAddressesInClients() {
        GatewayAddressGroup group = getAllHttpAddresses();
        String text = group.getMasterAddresses() + ";" + group.getBackupAddresses();
        sessionManager.findSessions(4).forEach(
            s -> s.addNotification("redundancy", "gateway-addresses", text, PushNotificationSerializer.asString()));
    }
}
