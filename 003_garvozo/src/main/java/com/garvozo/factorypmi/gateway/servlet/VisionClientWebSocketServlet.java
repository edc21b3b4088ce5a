/*
 * Configures the Jetty websocket factory for the Vision client endpoint: it installs the
 * session-checking creator, then applies optional system property overrides. Each override is
 * skipped when its property is unset, which leaves the factory's own default in place.
 */
package com.garvozo.factorypmi.gateway.servlet;

import com.garvozo.factorypmi.SystemProps;

import java.time.Duration;

import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;

/**
 * The servlet for managing Vision client websocket connections.
 */
public class VisionClientWebSocketServlet extends JettyWebSocketServlet {

    public static final String MOUNT_PATH = "vws";
    private static final long KB = 1024L;


    @Override
    protected void configure(JettyWebSocketServletFactory jettyWebSocketServletFactory) {
        VisionClientWebSocketCreator webSocketCreator = new VisionClientWebSocketCreator();
        jettyWebSocketServletFactory.setCreator(webSocketCreator);

        Boolean disablePerMessageDeflateExtension = SystemProps.DISABLE_PER_MESSAGE_DEFLATE_EXT.getValueOrNull();
        // Only an explicit true removes the extension; null or false keep it offered.
        if (Boolean.TRUE.equals(disablePerMessageDeflateExtension)) {
            jettyWebSocketServletFactory.getAvailableExtensionNames().remove("permessage-deflate");
        }

        Integer maxBinaryMessageSizeKb = SystemProps.WEBSOCKET_MAX_BINARY_MESSAGE_SIZE.getValueOrNull();
        if (maxBinaryMessageSizeKb != null) {
            // The product is a long because KB is a long, so a setting of 64 becomes 65536 bytes
            // without int overflow.
            jettyWebSocketServletFactory.setMaxBinaryMessageSize(maxBinaryMessageSizeKb * KB);
        }

        Integer maxTextMessageSizeKb = SystemProps.WEBSOCKET_MAX_TEXT_MESSAGE_SIZE.getValueOrNull();
        if (maxTextMessageSizeKb != null) {
            jettyWebSocketServletFactory.setMaxTextMessageSize(maxTextMessageSizeKb * KB);
        }

        Long idleTimeoutMs = SystemProps.WEBSOCKET_IDLE_TIMEOUT.getValueOrNull();
        if (idleTimeoutMs != null) {
            // The property is read as milliseconds, so 30000 gives a 30 second idle timeout.
            jettyWebSocketServletFactory.setIdleTimeout(Duration.ofMillis(idleTimeoutMs));
        }
    }
}
