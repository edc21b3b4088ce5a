// Stand-in for the host platform: this gateway's place on the gateway network: the intents that
// receive messages, the protobuf serializers of their payloads, and the connections to other
// gateways. Connections here join gateways of one process; a posted payload goes through the
// protobuf serializers of both ends. Connections to gateways of other processes are added by the
// gateway host (addConnection), which hands what arrives from them to deliver.
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayNetworkManager {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.Network");

    private final ServerId serverId;
    private final MetroProtobufRegistry protobufFactory = new MetroProtobufRegistry();
    private final Map<String, Intent<?, ?>> intents = new ConcurrentHashMap<>();
    private final Map<ServerId, Connection> connections = new ConcurrentHashMap<>();
    private final Map<ServerId, ServerInterface> others = new ConcurrentHashMap<>();

    /** @param systemName the name under which other gateways know this one */
    public GatewayNetworkManager(String systemName) {
        this.serverId = ServerId.fromString(systemName);
    }

    public ServerId getServerId() {
        return serverId;
    }

    public MetroProtobufRegistry getProtobufFactory() {
        return protobufFactory;
    }

    /** Registers the intent under its name; another intent of that name is refused. */
    public void registerIntent(Intent<?, ?> intent) {
        if (intents.putIfAbsent(intent.getName(), intent) != null) {
            throw new IllegalStateException("An intent named '" + intent.getName() + "' is already registered");
        }
    }

    public void unregisterIntent(String name) {
        intents.remove(name);
    }

    public Optional<Intent<?, ?>> getIntent(String name) {
        return Optional.ofNullable(intents.get(name));
    }

    /** Connects this gateway and the other one, both ways. */
    public void connect(GatewayNetworkManager other) {
        connections.put(other.serverId, new Connection(other));
        other.connections.put(serverId, other.new Connection(this));
    }

    /** Adds a connection to a gateway of another process, known by the connection's server id. */
    public void addConnection(ServerInterface server) {
        others.put(server.getServerId(), server);
    }

    public void disconnect(ServerId id) {
        others.remove(id);
        Connection c = connections.remove(id);
        if (c != null) {
            c.remote.connections.remove(serverId);
        }
    }

    /** The connection to the gateway, or null when there is none. */
    public ServerInterface getServer(ServerId id) {
        return connections.containsKey(id) ? connections.get(id) : others.get(id);
    }

    public ServerState getServerState(ServerId id) {
        return connections.containsKey(id) || others.containsKey(id) ? ServerState.Connected : ServerState.Unknown;
    }

    /** Hands a payload that arrived from another gateway to the intent the message names. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deliver(ServerId from, String intentName, String payloadClass, byte[] payload) throws Exception {
        Intent intent = intents.get(intentName);
        if (intent == null) {
            throw new IllegalStateException("No intent named '" + intentName + "' on " + serverId);
        }
        intent.receive(from, protobufFactory.deserialize(payloadClass, payload));
    }

    private class Connection implements ServerInterface {
        private final GatewayNetworkManager remote;

        Connection(GatewayNetworkManager remote) {
            this.remote = remote;
        }

        @Override
        public ServerId getServerId() {
            return remote.serverId;
        }

        @Override
        public boolean isAccepting() {
            return remote.connections.containsKey(serverId);
        }

        @Override
        public void post(Message message) {
            try {
                Object payload = message.getPayload();
                byte[] bytes = protobufFactory.serialize(payload);
                remote.deliver(serverId, message.getIntentName(), payload.getClass().getName(), bytes);
            } catch (Exception e) {
                LOG.warn("Unable to deliver " + message + " to " + remote.serverId, e);
            }
        }
    }
}
