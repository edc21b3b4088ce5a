/*
 * Decides for each websocket upgrade request whether a socket is created. The underlying servlet
 * request is matched to a gateway session, and the result of that session's connect() becomes the
 * endpoint. A missing session gets a 403 and a session whose connect() throws
 * IllegalStateException gets a 409. Both paths return null after sending the error, so no socket
 * is created.
 */
package com.garvozo.factorypmi.gateway.servlet;

import com.garvozo.factorypmi.gateway.web.VisionClientRoutes;
import com.garvozo.ignition.gateway.servlets.GWSession;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Optional;

import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VisionClientWebSocketCreator implements JettyWebSocketCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(VisionClientWebSocketCreator.class);


    @Override
    public Object createWebSocket(
            JettyServerUpgradeRequest jettyServerUpgradeRequest,
            JettyServerUpgradeResponse jettyServerUpgradeResponse
    ) throws IOException {

        HttpServletRequest httpServletRequest = jettyServerUpgradeRequest.getHttpServletRequest();
        Optional<GWSession> optSession = VisionClientRoutes.getSession(httpServletRequest);

        if (optSession.isEmpty()) {
            jettyServerUpgradeResponse.sendError(HttpStatus.FORBIDDEN_403, "session not found");
            return null;
        }

        GWSession session = optSession.get();
        try {
            // An IllegalStateException from connect() is treated as a second connection attempt
            // for the same session.
            return session.connect();
        } catch (IllegalStateException e) {
            LOGGER.debug("Session '{}' already connected", session.getPublicId(), e);
            jettyServerUpgradeResponse.sendError(HttpStatus.CONFLICT_409, "session already connected");
            return null;
        }
    }
}
