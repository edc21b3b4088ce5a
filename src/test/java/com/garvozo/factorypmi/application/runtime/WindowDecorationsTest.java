/*
 * Checks that windows opened in a running client draw their title bar and border as their title
 * bar display policy says. The test builds two windows: one keeps the default policy and one is
 * set to never show its title bar. It stores both in a project, starts a client harness on it, and
 * shows the harness panel in a real frame. It then inspects each opened window's title pane and
 * insets on the event thread, so it needs a display and is skipped when headless.
 */
package com.garvozo.factorypmi.application.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.ignition.common.project.RuntimeProject;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saved windows opened in the client show their title bar and border as their display policies say. */
class WindowDecorationsTest {
    @TempDir
    Path dir;

    @Test
    void aWindowShowsItsTitleBarAsItsPolicySays() throws Exception {
        // Without a screen the frame cannot be shown and the look-and-feel never lays out the
        // title panes, so the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the client's window needs a display");
        // The instance is discarded, so only the constructor's side effect matters; it runs before
        // any window is built.
        new ClientLocalizationManagerImpl(null);
        FPMIWindow popup = new FPMIWindow("Popup");
        popup.setSize(300, 200);
        FPMIWindow plain = new FPMIWindow("Plain");
        plain.setSize(300, 200);
        // "Popup" keeps its default policy, so the two windows differ only in this setting.
        plain.setTitlebarDisplayPolicy(FPMIWindow.SHOW_NEVER);
        RuntimeProject project = new RuntimeProject("Plant");
        project.putResource(ClientHarness.windowResource("Plant", popup, true));
        project.putResource(ClientHarness.windowResource("Plant", plain, true));

        JFrame shown = new JFrame();
        try (ClientHarness client = ClientHarness.start(dir, project)) {
            // Windows open asynchronously after start, so the test waits until both are in the
            // client's list before touching them.
            ClientHarness.await(() -> client.app().getOpenedWindows().size() == 2);
            // The panel goes into a visible 800x600 frame so the internal frames get real peers,
            // sizes and insets; this must run on the event thread.
            EventQueue.invokeAndWait(() -> {
                shown.getContentPane().add(client.panel);
                shown.setSize(800, 600);
                shown.setVisible(true);
            });
            EventQueue.invokeAndWait(() -> {
                for (FPMIWindow w : client.app().getOpenedWindows()) {
                    // The cast assumes the look-and-feel installs a BasicInternalFrameUI; its
                    // north pane is the title bar that the policy shows or hides.
                    JComponent title = ((BasicInternalFrameUI) w.getUI()).getNorthPane();
                    if (w.getName().equals("Popup")) {
                        assertTrue(title.isVisible());
                        // With a shown title bar, the expected title height is 20 pixels and the
                        // left border inset is 5 pixels.
                        assertEquals(20, title.getPreferredSize().height);
                        assertEquals(5, w.getInsets().left);
                    } else {
                        assertFalse(title.isVisible());
                    }
                }
            });
        } finally {
            // The frame is disposed in finally, so a failed assertion does not leave a window open
            // for later tests.
            EventQueue.invokeAndWait(shown::dispose);
        }
    }
}
