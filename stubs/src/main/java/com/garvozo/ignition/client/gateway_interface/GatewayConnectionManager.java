// Stand-in for the host platform: holds the one gateway connection of the client, and converts
// between launch addresses and HTTP addresses. The connection itself is one (GatewayConnection
// extends this), so callers may hold it under either name.
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.common.gateway.HttpURL;

import java.util.ArrayList;
import java.util.List;

public interface GatewayConnectionManager {
    /** Holds the connection set with setConnection. */
    final class Holder {
        private static volatile GatewayConnection instance;

        private Holder() {
        }
    }

    GatewayInterface getGatewayInterface();

    public static boolean isInitialized() {
        return Holder.instance != null;
    }

    public static GatewayConnection getInstance() {
        GatewayConnection instance = Holder.instance;
        if (instance == null) {
            throw new IllegalStateException("The gateway connection has not been set.");
        }
        return instance;
    }

    public static void setConnection(GatewayConnection connection) {
        Holder.instance = connection;
    }

    public static List<HttpURL> toHttpURLList(List<GatewayAddress> addresses) {
        List<HttpURL> ret = new ArrayList<>();
        if (addresses != null) {
            for (GatewayAddress a : addresses) {
                boolean ssl = "https".equalsIgnoreCase(a.getProtocol());
                ret.add(new HttpURL(a.getAddress(), ssl ? 0 : a.getPort(), ssl ? a.getPort() : 0, ssl));
            }
        }
        return ret;
    }

    public static List<GatewayAddress> toGatewayAddressList(List<HttpURL> urls) {
        List<GatewayAddress> ret = new ArrayList<>();
        if (urls != null) {
            for (HttpURL u : urls) {
                ret.add(new GatewayAddress(u.getProtocol(), u.getAddress(), u.isSsl() ? u.getHttpsPort() : u.getHttpPort()));
            }
        }
        return ret;
    }
}
