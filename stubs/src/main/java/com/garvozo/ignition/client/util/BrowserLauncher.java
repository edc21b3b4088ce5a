// Stand-in for the host platform: opens a web page in the system's browser.
package com.garvozo.ignition.client.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class BrowserLauncher {
    /**
     * Opens the URL in the default browser.
     *
     * @throws IOException when the URL is malformed or no browser can be started (no desktop)
     */
    public static void openURL(String url) throws IOException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IOException("Malformed URL: " + url, e);
        }
        if (java.awt.GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()
            || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No web browser is available to open " + url);
        }
        Desktop.getDesktop().browse(uri);
    }
}
