// Stand-in for the host platform: the gateway network between example gateways of separate
// processes, over HTTP on localhost. A gateway connects to another (connect: POST
// {address}/system/gan/connect with its system name and address), after which each knows the other
// by its system name, both ways; the connecting gateway connects again every few seconds
// (keepConnected), so that a restarted gateway knows it again. A message posted to the other
// gateway travels as its payload's protobuf bytes (POST /system/gan/post), which that gateway hands
// to the intent the message names.
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

final class GatewayNetworkLink extends HttpServlet {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.Network");
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final IgnitionGateway gateway;
    private final GatewayNetworkManager network;
    /** The connection that connect made, null before the first. */
    private volatile Remote peer;
    /** Whether the last connect got through, null before the first (a change is logged). */
    private volatile Boolean linkUp;

    GatewayNetworkLink(IgnitionGateway gateway) {
        this.gateway = gateway;
        this.network = gateway.getGatewayNetworkManager();
    }

    /** Connects this gateway to the gateway at the address, both ways; false (logged) when it can't be reached. */
    boolean connect(String other) {
        try {
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(other + "/system/gan/connect"))
                .POST(HttpRequest.BodyPublishers.ofString("name=" + enc(network.getServerId().systemName()) + "&address="
                    + enc("http://localhost:" + gateway.getWebResourceManager().getWebServerManager().getConfig().getHttpPort())))
                .header("Content-Type", "application/x-www-form-urlencoded").build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() != 200) {
                throw new IOException("HTTP " + r.statusCode());
            }
            peer = new Remote(ServerId.fromString(r.body()), other);
            network.addConnection(peer);
            if (!Boolean.TRUE.equals(linkUp)) {
                LOG.info("Connected to gateway '" + r.body() + "' at " + other);
            }
            linkUp = true;
            return true;
        } catch (IOException | InterruptedException e) {
            if (!Boolean.FALSE.equals(linkUp)) {
                LOG.warn("Unable to connect to the gateway at " + other + ": " + e);
            }
            linkUp = false;
            if (peer != null) {
                peer.accepting = false;
            }
            return false;
        }
    }

    /** Connects to the gateway at the address now, and again every few seconds, as long as this gateway runs. */
    void keepConnected(String other) {
        connect(other);
        gateway.getExecutionManager().scheduleWithFixedDelay(() -> connect(other), 5, 5, TimeUnit.SECONDS);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if ("/connect".equals(req.getPathInfo())) {
            network.addConnection(new Remote(ServerId.fromString(req.getParameter("name")), req.getParameter("address")));
            resp.setContentType("text/plain;charset=utf-8");
            resp.getOutputStream().write(network.getServerId().systemName().getBytes(StandardCharsets.UTF_8));
        } else if ("/post".equals(req.getPathInfo())) {
            try {
                network.deliver(ServerId.fromString(req.getHeader("X-Gan-From")), req.getHeader("X-Gan-Intent"),
                    req.getHeader("X-Gan-Payload"), req.getInputStream().readAllBytes());
            } catch (Exception e) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** The connection to a gateway of another process. */
    private final class Remote implements ServerInterface {
        private final ServerId id;
        private final String remoteAddress;
        /** False from a failed connect or post until a message or connect gets through again. */
        private volatile boolean accepting = true;

        Remote(ServerId id, String remoteAddress) {
            this.id = id;
            this.remoteAddress = remoteAddress;
        }

        @Override
        public ServerId getServerId() {
            return id;
        }

        @Override
        public boolean isAccepting() {
            return accepting;
        }

        @Override
        public void post(Message message) {
            try {
                Object payload = message.getPayload();
                HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(remoteAddress + "/system/gan/post"))
                    .header("X-Gan-From", network.getServerId().systemName()).header("X-Gan-Intent", message.getIntentName())
                    .header("X-Gan-Payload", payload.getClass().getName())
                    .POST(HttpRequest.BodyPublishers.ofByteArray(network.getProtobufFactory().serialize(payload))).build(),
                    HttpResponse.BodyHandlers.ofString());
                if (r.statusCode() != 200) {
                    throw new IOException("HTTP " + r.statusCode() + " " + r.body());
                }
                accepting = true;
            } catch (Exception e) {
                accepting = false;
                LOG.warn("Unable to deliver " + message + " to " + id, e);
            }
        }
    }
}
