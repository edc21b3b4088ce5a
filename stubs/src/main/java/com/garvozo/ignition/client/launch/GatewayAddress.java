// Stand-in for the host platform: the address of a gateway a client launches against,
// written "protocol://host:port".
package com.garvozo.ignition.client.launch;

import java.io.Serializable;
import java.net.URI;
import java.util.Objects;

public class GatewayAddress implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String protocol;
    private final String address;
    private final int port;

    public GatewayAddress(String protocol, String address, int port) {
        this.protocol = protocol;
        this.address = address;
        this.port = port;
    }

    /** Parses "protocol://host:port" (the port defaults to the protocol's). */
    public static GatewayAddress parse(String s) {
        URI uri = URI.create(s.trim().contains("://") ? s.trim() : "http://" + s.trim());
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("Not a gateway address: '" + s + "'");
        }
        String protocol = uri.getScheme();
        int port = uri.getPort() >= 0 ? uri.getPort() : ("https".equals(protocol) ? 443 : 80);
        return new GatewayAddress(protocol, uri.getHost(), port);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String toParseableString() {
        return protocol + "://" + address + ":" + port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GatewayAddress g && port == g.port && Objects.equals(protocol, g.protocol)
            && Objects.equals(address, g.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, address, port);
    }

    @Override
    public String toString() {
        return toParseableString();
    }
}
