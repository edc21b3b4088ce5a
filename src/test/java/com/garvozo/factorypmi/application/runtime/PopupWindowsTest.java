package com.garvozo.factorypmi.application.runtime;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.ignition.client.util.gui.DefaultPopupWindowParent;
import com.garvozo.ignition.common.project.RuntimeProject;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's Diagnostics and About windows (Help menu) open at a usable size, placed on the screen. */
class PopupWindowsTest {
    @TempDir
    Path dir;

    @Test
    void diagnosticsAndAboutOpenAtAUsableSize() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "popup windows need a display");
        try (ClientHarness client = ClientHarness.start(dir, new RuntimeProject("Plant"))) {
            List<Window> shown = new ArrayList<>();
            try {
                EventQueue.invokeAndWait(() -> {
                    client.app().showFPMIDiagnostics();
                    client.panel.getMenu().showAboutVision();
                    for (Window w : Window.getWindows()) {
                        if (w instanceof DefaultPopupWindowParent && w.isShowing()) {
                            shown.add(w);
                        }
                    }
                });
                assertTrue(shown.size() == 2, shown.toString());
                for (Window w : shown) {
                    assertTrue(w.getWidth() >= 400 && w.getHeight() >= 300, w.getSize().toString());
                    // the X server may report the new window at 0,0 for a moment before its placement arrives
                    for (int i = 0; i < 50 && new Point(0, 0).equals(w.getLocation()); i++) {
                        Thread.sleep(100);
                    }
                    assertNotEquals(new Point(0, 0), w.getLocation());
                }
            } finally {
                EventQueue.invokeAndWait(() -> shown.forEach(Window::dispose));
            }
        }
    }
}
