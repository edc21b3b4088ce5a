// Stand-in for the host platform: an application the launcher shows in its window; it tells
// the launcher its frame size and placement and whether it may shut down.
package com.garvozo.ignition.client.launch;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public abstract class LaunchableApp extends JPanel {

    protected LaunchableApp(LayoutManager layout) {
        super(layout);
    }

    private String frameTitle;
    private Component glassPane;

    /** The title of the window showing the app (applied when the app is in a window). */
    public void setFrameTitle(String title) {
        this.frameTitle = title;
        applyToWindow();
    }

    public String getFrameTitle() {
        return frameTitle;
    }

    /** The glass pane of the window showing the app (applied when the app is in a window). */
    public void setGlassPane(Component glassPane) {
        this.glassPane = glassPane;
        applyToWindow();
    }

    public Component getGlassPane() {
        return glassPane;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        applyToWindow();
    }

    private void applyToWindow() {
        Window w = SwingUtilities.getWindowAncestor(this);
        if (frameTitle != null && w instanceof Frame f) {
            f.setTitle(frameTitle);
        }
        JRootPane root = SwingUtilities.getRootPane(this);
        if (glassPane != null && root != null && root.getGlassPane() != glassPane) {
            root.setGlassPane(glassPane);
        }
    }

    public Dimension getInitialFrameSize() {
        return new Dimension(1024, 768);
    }

    public boolean isStartMaximized() {
        return false;
    }

    public boolean isStartCentered() {
        return true;
    }

    /** The screen to show on, -1 for the default. */
    public int getScreenIndex() {
        return -1;
    }

    public boolean canShutdown() {
        return true;
    }

    public void shutdown() {
    }
}
