// Stand-in for the host platform: opens a web page in the system's browser; where the desktop has
// none, in a window of its own (a plain HTML view whose links and forms work).
package com.garvozo.ignition.client.util;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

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
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            throw new IOException("No web browser is available to open " + url);
        }
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            showPage(uri);
            return;
        }
        Desktop.getDesktop().browse(uri);
    }

    private static void showPage(URI uri) throws IOException {
        JEditorPane page = new JEditorPane();
        page.setEditable(false);
        page.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                try {
                    page.setPage(e.getURL());
                } catch (IOException x) {
                    page.setText("Unable to open " + e.getURL() + ": " + x.getMessage());
                }
            }
        });
        page.setPage(uri.toURL());
        EventQueue.invokeLater(() -> {
            JFrame frame = new JFrame(uri.getScheme() + "://" + uri.getAuthority());
            frame.add(new JScrollPane(page));
            frame.setSize(520, 420);
            frame.setLocationByPlatform(true);
            frame.setVisible(true);
        });
    }
}
