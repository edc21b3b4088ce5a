package com.garvozo.factorypmi.application.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.factorypmi.application.DockingDesktopManager;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.ignition.common.project.RuntimeProject;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A window docked north, a maximized one and a floating one at 0,0, opened at startup: the maximized
 * window fills the area the dock leaves, and the floating one opens below the dock, as does a
 * floating one opened later beside the dock.
 */
class DockedWindowsTest {
    @TempDir
    Path dir;

    @Test
    void aMaximizedWindowFitsBesideADockedOneAndFloatingOnesOpenBelowIt() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the client's window needs a display");
        // Constructed only for what its constructor does, before any window is made; the instance
        // is not kept.
        new ClientLocalizationManagerImpl(null);
        FPMIWindow header = new FPMIWindow("Header");
        header.setSize(400, 90);
        header.setDockPosition(FPMIWindow.DOCK_NORTH);
        FPMIWindow main = new FPMIWindow("Main");
        main.setSize(300, 200);
        main.setStartMaximized(true);
        FPMIWindow popup = new FPMIWindow("Popup");
        popup.setSize(200, 100);
        FPMIWindow later = new FPMIWindow("Later");
        later.setSize(200, 100);
        later.setStartingLocation(new Point(520, 70));
        RuntimeProject project = new RuntimeProject("Plant");
        // The last argument opens the window at startup: Header, Main and Popup do, Later waits
        // for openWindow.
        project.putResource(ClientHarness.windowResource("Plant", header, true));
        project.putResource(ClientHarness.windowResource("Plant", main, true));
        project.putResource(ClientHarness.windowResource("Plant", popup, true));
        project.putResource(ClientHarness.windowResource("Plant", later, false));

        JFrame shown = new JFrame();
        try (ClientHarness client = ClientHarness.start(dir, project)) {
            // Three windows, since Later is not opened at startup.
            ClientHarness.await(() -> client.app().getOpenedWindows().size() == 3);
            // the client in a window on the screen: its desktop is resized as the window shows
            EventQueue.invokeAndWait(() -> {
                shown.getContentPane().add(client.panel);
                shown.setSize(1000, 800);
                shown.setVisible(true);
            });
            // The free area only has meaning once the desktop has been laid out with a real size.
            ClientHarness.await(() -> client.app().getHeight() > 0);
            EventQueue.invokeAndWait(() -> {
                FPMIWindow h = client.app().getOpenedWindows().stream().filter(w -> w.getName().equals("Header")).findFirst().get();
                FPMIWindow m = client.app().getOpenedWindows().stream().filter(w -> w.getName().equals("Main")).findFirst().get();
                // The free area is what the north dock leaves, so it starts right below Header.
                Rectangle free = ((DockingDesktopManager) m.getDesktopPane().getDesktopManager()).getFreeArea();
                assertEquals(h.getHeight(), free.y);
                assertEquals(free, m.getBounds());
                FPMIWindow p = client.app().getOpenedWindows().stream().filter(w -> w.getName().equals("Popup")).findFirst().get();
                // Popup was saved at 0,0 and is pushed down to the dock's lower edge.
                assertEquals(h.getHeight(), p.getY());
                // opened after the docks were laid out, at 520,70: beside the dock, below it
                assertEquals(new Point(520, h.getHeight()), ((FPMIWindow) client.app().openWindow("Later")).getLocation());
            });
        } finally {
            // Disposed on the event thread even when an assertion or the wait fails.
            EventQueue.invokeAndWait(shown::dispose);
        }
    }
}
