/*
 * Manages extra top-level desktop frames that a client can open beside its primary desktop, keyed
 * by a string handle, with "primary" reserved for the application itself. open checks the handle,
 * builds a SecondaryDesktop with its own JFrame, shows it on the chosen screen, opens the
 * requested windows, copies display settings from the primary app and puts the desktop in the map
 * last. Each SecondaryDesktop removes itself from that shared map when it shuts down, whether
 * through close, the frame's close button or shutdown of the whole set. Lookups fall back to the
 * primary app for any handle without an entry.
 */
package com.garvozo.factorypmi.application;

import com.google.common.eventbus.Subscribe;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.runtime.AbstractOverlayPanel;
import com.garvozo.factorypmi.application.runtime.LayeredGlassPane;
import com.garvozo.factorypmi.application.runtime.LockPane;
import com.garvozo.factorypmi.application.script.builtin.ClientDatasetUtilities;
import com.garvozo.factorypmi.application.script.builtin.ClientSystemUtilities;
import com.garvozo.factorypmi.application.script.builtin.NavUtilities;
import com.garvozo.factorypmi.application.script.builtin.VisionUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilitiesForDesktop;
import com.garvozo.factorypmi.application.sqltags.project.ProjectTagManager;
import com.garvozo.ignition.client.launch.BootstrapSwing;
import com.garvozo.ignition.client.model.ClientContext;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class SecondaryDesktops {
    private final FPMIApp app;

    /**
     * Holds secondary desktops only, keyed by handle; the primary app is never stored here, and
     * entries are removed by SecondaryDesktop.shutdown.
     */
    private final Map<String, SecondaryDesktop> desktops = new HashMap<>();


    public SecondaryDesktops(FPMIApp app) {
        this.app = app;
    }

    public VisionDesktop getCurrentDesktop() {
        return getDesktop(VisionDesktop.CURRENT_DESKTOP.get());
    }


    /**
     * Never returns null: "primary", null and any handle without an entry all resolve to the
     * primary app. For example, getDesktop("left") returns app unless open("left", ...) succeeded
     * and that desktop has not shut down since.
     */
    public VisionDesktop getDesktop(String handle) {
        if (!"primary".equals(handle) && desktops.containsKey(handle)) {
            return desktops.get(handle);
        } else {
            return app;
        }
    }


    /**
     * Builds a fresh list with the primary app first, then the secondary desktops in HashMap
     * order, so callers can change it without touching the map.
     */
    public Collection<VisionDesktop> getAllDesktops() {
        List<VisionDesktop> all = new ArrayList<>();
        all.add(app); // app is primary
        all.addAll(desktops.values());
        return all;
    }


    /**
     * Throws a plain Exception in designer mode, for the reserved "primary" handle, or for a
     * handle already open. The frame is shown before windows are opened, the primary's settings
     * are copied after that, and the desktop is added to the map last.
     */
    public JFrame open(
        String handle,
        String title,
        int screen,
        Rectangle location,
        List<String> windows
    ) throws Exception {
        if (FPMISystem.getMode() != FPMISystem.Mode.RUNTIME) {
            throw new Exception("Cannot open secondary desktop in the designer.");
        } else if ("primary".equals(handle)) {
            throw new Exception(String.format("Desktop handle name \"%s\" reserved.", handle));
        } else if (desktops.containsKey(handle)) {
            throw new Exception(String.format("Secondary desktop \"%s\" already exists.", handle));
        }

        SecondaryDesktop desktop = new SecondaryDesktop(handle, title);

        desktop.showFrame(screen, location);
        desktop.openWindows(windows);

        desktop.setScreenIndex(screen);
        desktop.setBackground(app.getBackground());
        desktop.setMinSize(app.getMinSize());
        desktop.setAxisPrecedence(app.getAxisPrecedence());
        desktop.setRestrictFloatingFrames(app.isRestrictFloatingFrames());
        desktop.setInfiniteDesktop(app.isInfiniteDesktop());

        desktops.put(handle, desktop);

        return desktop.getFrame();
    }


    /**
     * The map entry is removed inside SecondaryDesktop.shutdown, not here; an unknown handle
     * throws instead of being ignored.
     */
    public void close(String handle) throws Exception {
        if ("primary".equals(handle)) {
            throw new Exception("Cannot close the primary desktop.");
        } else if (desktops.containsKey(handle)) {
            desktops.get(handle).shutdown();
        } else {
            throw new Exception(String.format("Desktop \"%s\" not found.", handle));
        }
    }


    public Collection<String> getSecondaryDesktopHandles() {
        List<String> handles = new ArrayList<>();
        handles.addAll(desktops.keySet());
        return handles;
    }


    /**
     * Iterates over a copy because each SecondaryDesktop.shutdown removes its own entry from
     * desktops, which would break a live iteration over the map's values.
     */
    public void shutdown() {
        List<SecondaryDesktop> desktopsToClose = new ArrayList<>(desktops.values());
        for (SecondaryDesktop desktop : desktopsToClose) {
            desktop.shutdown();
        }
        desktops.clear();
    }

    private VisionClientContext mainContext() {
        return app.getAdapterContext();
    }

    /**
     * A VisionDesktop hosted in its own scrollable JFrame, with its own navigation, window and
     * vision utilities exposed through its own context, and a lock overlay driven by the main
     * context's UI event bus.
     */
    private class SecondaryDesktop extends VisionDesktop {
        JFrame frame;
        LayeredGlassPane glassPane;
        NavUtilities navUtilities = new NavUtilities(this);
        WindowUtilities windowUtilities = new WindowUtilitiesForDesktop(app,this);
        VisionUtilities visionUtilities = new VisionUtilities(app, this);
        private ObscuringPanel lockPane;

        SecondaryDesktop(String handle, String title) {
            super(mainContext(), handle);
            frame = new JFrame(title);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            BootstrapSwing.brandFrame(frame);

            JScrollPane scrollPane = new JScrollPane(this);
            frame.setContentPane(scrollPane);

            // Closing the frame from its title bar runs the same shutdown as close(), so the map
            // entry and event bus registration are released either way.
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    shutdown();
                }
            });

            glassPane = new LayeredGlassPane();
            frame.setGlassPane(glassPane);
            glassPane._setVisible(false);

            // Only the exact string "true" makes the frame undecorated; Swing allows
            // setUndecorated only before the frame becomes displayable, so this must run before
            // showFrame makes it visible.
            if ("true".equals(System.getProperty("ignition.fullscreen"))) {
                frame.setUndecorated(true);
                scrollPane.setBorder(null);
            }

            app.getAdapterContext().getUIEventBus().register(this);
        }

        public void shutdown() {
            super.shutdown(false);
            frame.setVisible(false);
            frame.dispose();
            desktops.remove(getHandle());
            app.getAdapterContext().getUIEventBus().unregister(this);
        }

        /**
         * Adds at most one ObscuringPanel per lock. A repeated locked event while a panel exists
         * is ignored, so the first event fixes the obscure flag, and an unlock with no panel does
         * nothing.
         */
        @Subscribe
        public void lockEvent(LockPane.ClientLockedEvent event) {
            if (event.isLocked()) {
                if (lockPane == null) {
                    lockPane = new ObscuringPanel(event.isObscure());
                    glassPane.addGlasspaneComponent(lockPane);
                }
            } else {
                if (lockPane != null) {
                    glassPane.removeGlasspaneComponent(lockPane);
                    lockPane = null;
                }
            }
        }

        /**
         * An out-of-range index falls back to the first screen: with two screens, index 2 or -1
         * uses screens[0]. A location is relative to that screen's bounds, so a screen at x=1920
         * with location x=100 puts the frame at x=2020, sized by the location's width and height.
         * A null location fills the screen and maximizes the frame.
         */
        public void showFrame(int screenIndex, Rectangle location) {
            GraphicsDevice[] screens = GraphicsEnvironment
                .getLocalGraphicsEnvironment()
                .getScreenDevices();

            int safeScreen = (screenIndex >= 0 && screenIndex < screens.length) ? screenIndex : 0;

            GraphicsDevice screen = screens[safeScreen];
            Rectangle screenBounds = screen.getDefaultConfiguration().getBounds();

            frame.setVisible(true);

            if (location != null) {
                frame.setLocation(screenBounds.x + location.x, screenBounds.y + location.y);
                frame.setSize(location.width, location.height);
            } else {
                frame.setBounds(screenBounds);
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            }
        }

        public void openWindows(List<String> windows) {
            for (String window : windows) {
                navUtilities.openWindow(window);
            }
        }

        public JFrame getFrame() {
            return frame;
        }

        /**
         * Each secondary desktop wraps the primary app's context, so whatever the adapter does not
         * override is shared with the primary.
         */
        @Override
        protected VisionClientContext initContext(ClientContext clientContext) {
            return new SecondaryDesktopContextAdapter(mainContext());
        }

        // not exactly managed, but close enough - only populated on locks
        private class ObscuringPanel extends AbstractOverlayPanel {
            ObscuringPanel(boolean obscure) {
                setObscure(obscure);
                addMouseEventConsumer();
            }
        }

        /**
         * Returns this desktop's own window, navigation and vision utilities, read from the
         * enclosing desktop's fields at call time. It forwards the other overridden getters to the
         * primary context, and getProjectTags returns null.
         */
        private class SecondaryDesktopContextAdapter extends VisionClientContextDelegateAdapter {
            private final VisionClientContext delegate;


            SecondaryDesktopContextAdapter(VisionClientContext delegate) {
                super(delegate);
                this.delegate = delegate;
            }

            @Override
            public int getUpdateBase() {
                return delegate.getUpdateBase();
            }

            @Override
            public VisionDesktop getPrimaryDesktop() {
                return delegate.getPrimaryDesktop();
            }

            @Override
            public TemplateManager getTemplateManager() {
                return delegate.getTemplateManager();
            }

            @Override
            public ClientSystemUtilities getSystemUtil() {
                return delegate.getSystemUtil();
            }

            @Override
            public ProjectTagManager getProjectTags() {
                return null;
            }

            @Override
            public WindowUtilities getGuiUtil() {
                return windowUtilities;
            }

            @Override
            public NavUtilities getNavUtil() {
                return navUtilities;
            }

            @Override
            public ClientDatasetUtilities getDatasetUtil() {
                return delegate.getDatasetUtil();
            }

            @Override
            public VisionUtilities getVisionUtil() {
                return visionUtilities;
            }
        }
    }
}
