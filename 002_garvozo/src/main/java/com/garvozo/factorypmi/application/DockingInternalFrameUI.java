package com.garvozo.factorypmi.application;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * The look of a Vision window: its title bar and border follow the window's display policies
 * (always, never, or only while not maximized), the title bar has the window's title bar height,
 * a docked window cannot be dragged or resized by its edges, and a maximized window stays in the
 * area the docks leave when the desktop is resized.
 */
public class DockingInternalFrameUI extends BasicInternalFrameUI {

    private final FPMIWindow window;

    /**
     * "ancestor" fires when the window is added to or removed from a container. That reruns the
     * update once the window's own fields are set.
     */
    private final PropertyChangeListener decorationListener = evt -> {
        String name = evt.getPropertyName();
        if ("titlebarDisplayPolicy".equals(name) || "borderDisplayPolicy".equals(name)
                || "titlebarHeight".equals(name) || JInternalFrame.IS_MAXIMUM_PROPERTY.equals(name)
                || "ancestor".equals(name)) {
            updateDecorations();
        }
    };

    public DockingInternalFrameUI(FPMIWindow window) {
        super(window);
        this.window = window;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // Added after the basic install, so the north pane exists for the first update.
        window.addPropertyChangeListener(decorationListener);
        updateDecorations();
    }

    @Override
    public void uninstallUI(JComponent c) {
        // Removed first, so no decoration update runs on a UI being taken down.
        window.removePropertyChangeListener(decorationListener);
        super.uninstallUI(c);
    }

    /** The title bar is the window's title bar height, and takes no room while hidden. */
    @Override
    protected JComponent createNorthPane(JInternalFrame w) {
        // Stored in titlePane so the basic UI's handling of the title pane uses this one.
        titlePane = new BasicInternalFrameTitlePane(w) {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                // A hidden title bar reports height 0, so the layout gives that room to the
                // content. The width stays the basic one.
                return new Dimension(d.width, isVisible() ? window.getTitlebarHeight() : 0);
            }

            @Override
            public Dimension getMinimumSize() {
                Dimension d = super.getMinimumSize();
                return new Dimension(d.width, isVisible() ? window.getTitlebarHeight() : 0);
            }
        };
        return titlePane;
    }

    /** Whether the window counts as maximized for the display policies (docked windows never do). */
    private boolean isMaximized() {
        // isStartMaximized counts too, so a window that opens maximized hides its decorations
        // before it is maximized.
        return window.getDockPosition() == FPMIWindow.DOCK_FLOAT && (window.isMaximum() || window.isStartMaximized());
    }

    private static boolean shows(int policy, boolean maximized) {
        // SHOW_NEVER and any unknown policy show nothing.
        return policy == FPMIWindow.SHOW_ALWAYS || (policy == FPMIWindow.SHOW_NOT_MAXIMIZED && !maximized);
    }

    /**
     * Shows or hides the title bar and border as the window's policies say; again when the window is
     * placed (the UI is installed while the window's own fields are not yet set). Only the client shows
     * them: the designer shows a window's content alone, its size without the border insets.
     */
    public void updateDecorations() {
        boolean max = isMaximized();
        boolean runtime = FPMISystem.getMode() == FPMISystem.Mode.RUNTIME;
        JComponent north = getNorthPane();
        if (north != null) {
            // A title bar height of 0 hides the bar as well as the policy does.
            north.setVisible(runtime && shows(window.getTitlebarDisplayPolicy(), max) && window.getTitlebarHeight() > 0);
        }
        if (runtime && shows(window.getBorderDisplayPolicy(), max)) {
            // 2 pixels on top, 5 on the other sides, as the window's border insets count them
            window.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(1, 4, 4, 4)));
        } else {
            // An empty border has zero insets, so in the designer the window's size is its
            // content's size.
            window.setBorder(BorderFactory.createEmptyBorder());
        }
        // Insets and title bar visibility changed, so the window is laid out again.
        window.revalidate();
        window.repaint();
    }

    /**
     * The listener on the desktop: the basic one sizes a maximized window to the whole desktop when
     * the desktop is resized; the docks are laid out again after it, which fits it beside them.
     */
    @Override
    protected ComponentListener createComponentListener() {
        // All events go to the basic listener first; only componentResized adds work.
        ComponentListener basic = super.createComponentListener();
        return new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                basic.componentResized(e);
                // The basic listener has just sized the maximized window to the whole desktop.
                // Laying out the docks after it shrinks the window back into the free area. In the
                // other order the basic listener would win.
                if (window.isMaximum() && window.getDesktopPane() instanceof VisionDesktop desktop) {
                    desktop.layoutDocks();
                }
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                basic.componentMoved(e);
            }

            @Override
            public void componentShown(ComponentEvent e) {
                basic.componentShown(e);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                basic.componentHidden(e);
            }
        };
    }

    @Override
    protected MouseInputAdapter createBorderListener(JInternalFrame w) {
        return new BorderListener() {
            private boolean docked() {
                return window.getDockPosition() != FPMIWindow.DOCK_FLOAT;
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Press, drag and release are all skipped for docked windows, so no move or resize
                // ever starts. The dock position is read at each event.
                if (docked()) {
                    // a docked window is only selected, never moved or resized
                    try {
                        window.setSelected(true);
                    } catch (java.beans.PropertyVetoException ignored) {
                        // selection refused
                    }
                    return;
                }
                super.mousePressed(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!docked()) {
                    super.mouseDragged(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // The press was skipped, so the release must be too, or the basic listener would
                // finish a drag it never began.
                if (!docked()) {
                    super.mouseReleased(e);
                }
            }
        };
    }
}
