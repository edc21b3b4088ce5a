/*
 * A Swing internal frame that acts as a Vision window: it hosts a BasicContainer as its content
 * pane, holds docking, caching, border and title-bar settings, and drives the lifecycle of the
 * components inside it. A caller first calls initialize with a client context, which connects
 * adapters and resolves templates, UDT properties and bindings. Startup then starts bindings, runs
 * the startup visitors and subscribes to locale changes; shutdown reverses this and clears the
 * context. The frame listener set up in the constructor calls shutdown on closing or iconifying
 * and startup on deiconifying, and applies role-based security when the window opens at runtime.
 * Components are also reached by dot-separated paths rooted at the root container's name, and open
 * and close events go both to registered listeners and to the context's UI event bus.
 */
package com.garvozo.factorypmi.application;

import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.DefaultInteractionController;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.PropertyKey;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.application.components.PMIButton;
import com.garvozo.factorypmi.application.components.event.VisionWindowEvent;
import com.garvozo.factorypmi.application.components.event.VisionWindowListener;
import com.garvozo.factorypmi.application.components.util.ComponentVisitor;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.model.WindowCloser;
import com.garvozo.factorypmi.application.model.security.SecuritySettings;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.Transient;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.model.security.ComponentRestriction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.event.EventListenerList;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import org.python.core.PyIgnoreMethodTag;

public class FPMIWindow extends JInternalFrame implements TopLevelContainer {
    /**
     * Signals that this window should be floating, rather than to be docked to one of the edges.
     */
    public static final int DOCK_FLOAT = 0;

    /** Signals that this window is to be docked to the top edge of the Desktop. */
    public static final int DOCK_NORTH = 1;

    /** Signals that this window is to be docked to the right edge of the Desktop. */
    public static final int DOCK_EAST = 2;

    /** Signals that this window is to be docked to the left edge of the Desktop. */
    public static final int DOCK_WEST = 3;

    /** Signals that this window is to be docked to the bottom edge of the Desktop. */
    public static final int DOCK_SOUTH = 4;

    /** Signals that the caching of this window is decided automatically. */
    public static final int CACHE_AUTO = 0;

    /** Signals that this window should never be cached. */
    public static final int CACHE_NEVER = 1;

    /** Signals that this window should always be cached. */
    public static final int CACHE_ALWAYS = 2;

    /** Show the window's borders or title bar always. */
    public static final int SHOW_ALWAYS = 0;

    /** Show the window's borders or title bar never. */
    public static final int SHOW_NEVER = 1;

    /** Show the window's borders or title bar only while it's not floating and maximized. */
    public static final int SHOW_NOT_MAXIMIZED = 2;

    /**
     * Reserved path that getComponentForPath resolves to this window itself and that
     * getPathForComponent returns for it. Followed by the separator, it is stripped as a prefix
     * before a path is resolved.
     */
    public static final String PARENT_WINDOW_NAME = "_parent";

    /**
     * Path separator. Because StringTokenizer splits on it, a component whose name contains a dot
     * cannot be reached by getComponentForPath.
     */
    private static final String SEPARATOR = ".";

    /** A glass pane used at runtime. */
    private Component runtimeGlassPane = null;
    /**
     * Can only become true while dockPosition is DOCK_FLOAT: setStartMaximized refuses true
     * otherwise, and setDockPosition clears it. getBorderInsets treats this flag, not the live
     * maximized state, as meaning maximized.
     */
    private boolean startMaximized = false;
    /**
     * One of the DOCK_ constants. The maximize, iconify and start-maximized setters check it
     * before accepting true.
     */
    private int dockPosition = DOCK_FLOAT;
    /**
     * Holds the property and general adapters. They are connected in initializeUIRoot, started in
     * startup and shut down in shutdown.
     */
    private DefaultInteractionController interactions = new DefaultInteractionController();
    /**
     * Non-null only between initialize and shutdown. getPath, startup and the event-bus posts
     * depend on it, and shutdown uses it as a guard so teardown runs only once.
     */
    VisionClientContext appContext;

    private int cachePolicy = CACHE_AUTO;
    private int dockIndex = 0;

    /**
     * With these defaults, a window that is not start-maximized gets 5-pixel side and bottom
     * borders and an always-visible 20-pixel title bar; getBorderInsets reads all four values.
     */
    private int borderDisplayPolicy = SHOW_NOT_MAXIMIZED;
    private int titlebarDisplayPolicy = SHOW_ALWAYS;
    private Font titlebarFont = new Font("Dialog", Font.BOLD, 12);
    private int titlebarHeight = 20;


    /**
     * Registered by startup and removed by shutdown. It pushes each new locale to every component
     * under the root container before the deferred relayout below.
     */
    protected LocaleListener localeListener = newLocale -> {

        ComponentVisitor visitor = new ComponentVisitor.LocaleChangedVisitor(newLocale);
        ComponentVisitor.walk(getRootContainer(), visitor);

        // Revalidate later, after the locale change has been applied.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                invalidate();
                repaint();
            }
        });
    };

    /** The location the window will be opened to when running in runtime */
    private Point startingLocation = new Point(-1, -1);

    /**
     * When set, this replaces the default close behavior in doDefaultCloseAction.
     */
    private WindowCloser closer = null;

    /**
     * Holds VisionWindowListener registrations as class/listener pairs that the fire methods read
     * back.
     */
    protected EventListenerList listenerList = new EventListenerList();

    private static LoggerEx log = VisionModule.getLogger("Window");

    private transient ResourcePath resourcePath;


    public FPMIWindow(String name) {
        // The default root container is a new BasicContainer named "Root Container", which is the
        // first path segment getComponentForPath then expects.
        this(name, new BasicContainer("Root Container"));
    }


    public void setCloser(WindowCloser closer) {
        this.closer = closer;
    }


    /**
     * Hands closing to the closer when one is set, so the DISPOSE_ON_CLOSE chosen in the
     * constructor only takes effect without a closer.
     */
    public void doDefaultCloseAction() {
        if (closer != null) {
            closer.closeWindow(this);
        } else super.doDefaultCloseAction();
    }


    /**
     * No longer does anything.
     */
    @Deprecated
    public void setSerializationVersion(int i) {}

    public void createRef(Object o) {
    }


    private FPMIWindow(String name, Container contentPane) {
        // The flags turn on resizing, closing and maximizing but not iconifying. The name serves
        // as both the title and the component name.
        super(name, true, true, true, false);
        super.setName(name);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconifiable(false);

        // Goes through the overridden setContentPane, so a default button stored on the container
        // is installed.
        setContentPane(contentPane);

        // Ties the binding lifecycle to frame events: closing or iconifying tears the bindings
        // down, and deiconifying starts them again.
        addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameClosing(InternalFrameEvent e) {
                shutdown();
            }


            public void internalFrameIconified(InternalFrameEvent e) {
                shutdown();
            }


            public void internalFrameDeiconified(InternalFrameEvent e) {
                startup();
            }


            public void internalFrameOpened(InternalFrameEvent e) {
                // Security restrictions are applied only in runtime mode, on each open, using the
                // role list returned by the gateway connection manager.
                if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME) {

                    log.trace("Visiting components to apply security");
                    List<String> roles = GatewayConnectionManager.getInstance().getRoles();
                    ComponentVisitor visitor = new ComponentVisitor.ComponentSecurityVisitor(roles);
                    ComponentVisitor.walk(getRootContainer(), visitor);
                }
            }
        });
    }


    public void setLayer(Integer layer) throws PyIgnoreMethodTag {
        super.setLayer(layer);
    }


    public String getPath() {
        // appContext is null before initialize and after shutdown, so a path is only available
        // while the window is live.
        if (appContext == null)
            throw new IllegalStateException("Cannot get a window's path when it is not open");
        return getResourcePath().getPath().toString();
    }


    /**
     * Derives padding from the policies and settings alone, not from the frame's actual border or
     * current state.
     */
    public Insets getBorderInsets() {
        FPMIWindow window = this;
        Insets insets = new Insets(0, 0, 0, 0);

        // Here "maximized" means configured to start maximized while floating; a docked window
        // never counts.
        boolean max = window.isStartMaximized() && (window.getDockPosition() == FPMIWindow.DOCK_FLOAT);

        // The cases fall through. SHOW_NOT_MAXIMIZED adds the border only when max is false,
        // SHOW_ALWAYS always adds it, and SHOW_NEVER or any unknown value adds nothing. Example:
        // SHOW_ALWAYS gives top 2 and left, right and bottom 5.
        switch (window.getBorderDisplayPolicy()) {
            case SHOW_NOT_MAXIMIZED:
                if (max) {
                    break;
                }
            case SHOW_ALWAYS:
                insets.top = 2;
                insets.bottom = 5;
                insets.right = 5;
                insets.left = 5;
            case SHOW_NEVER:
            default:
        }


        // The title bar uses the same fall-through and adds its height to top. Example: with both
        // policies SHOW_ALWAYS and a height of 20, the insets are top 22 and left, right and
        // bottom 5. With both policies SHOW_NOT_MAXIMIZED and max true, all four stay 0.
        switch (window.getTitlebarDisplayPolicy()) {
            case SHOW_NOT_MAXIMIZED:
                if (max) {
                    return insets;
                }
            case SHOW_ALWAYS:
                insets.top += window.getTitlebarHeight();

            case SHOW_NEVER:
            default:
        }

        return insets;
    }


    public Component getMostRecentFocusOwner() {
        // Reports a focus owner only for the selected frame; an unselected window returns null.
        if (isSelected()) {
            return getFocusOwner();
        } else {
            return null;
        }
    }


    public void updateUI() {
        // Always installs the docking UI, whatever the current look and feel supplies.
        setUI(new DockingInternalFrameUI(this));
        invalidate();
    }


    public void setContentPane(Container c) {
        super.setContentPane(c);

        // A BasicContainer can carry its default button in the client property
        // "FPMI.DefaultButton". When present, that button becomes the root pane's default button.
        if (c instanceof BasicContainer) {
            BasicContainer bc = (BasicContainer) c;
            PMIButton btn = (PMIButton) bc.getClientProperty("FPMI.DefaultButton");
            if (btn != null) {
                getRootPane().setDefaultButton(btn);
            }
        }
    }


    /**
     * Initialize this FPMIWindow with the Vision Project's client context. This causes property
     * and general adapters bound to this window to register themselves so their proper state
     * can known immediately.
     */
    public void initialize(VisionClientContext context) {

        long start = System.nanoTime();

        // Set before initializeUIRoot so the window counts as live; startup and getPath rely on it
        // afterwards.
        appContext = context;

        // The final false is handed through as the third argument of the binding walk.
        FPMIWindow.initializeUIRoot(context, interactions, getRootContainer(), false, log);

        log.debugf("Finished initialize() for window \"%s\". Duration = %sms",
                getName(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    }

    /**
     * Static, so it can initialize any VisionContainer tree with a given controller, not only a
     * window's own. The steps run in a fixed order: adapters are connected, templates are
     * optionally preloaded and then instantiated, then UDT properties are initialized, and
     * bindings come last.
     */
    public static void initializeUIRoot(final VisionClientContext context,
                                        final DefaultInteractionController interactions,
                                        final VisionContainer rootContainer,
                                        final boolean bindInitVisitRoot,
                                        final LoggerEx log) {


        log.trace("Connecting adapters");
        interactions.connectAdapters(context);

        // Preloading is on unless the system property vision.templates.preload is exactly "false".
        // Any other value, or no value, enables it.
        final boolean preloadTemplates = !"false".equals(System.getProperty("vision.templates.preload", "true"));

        TemplateManager.InstanceCache cache = null;

        if (preloadTemplates) {
            log.trace("Pre-loading templates");
            long preloadStart = System.nanoTime();

            // This first walk collects the templates used in the tree, so their instances can be
            // loaded together into one cache.
            ComponentVisitor.TemplatePreDeserializeVisitor counter = new ComponentVisitor.TemplatePreDeserializeVisitor();
            ComponentVisitor.walk(rootContainer, counter);
            cache = counter.loadInstances(context);

            // The cache is pushed only when one was produced, and it is popped below under the
            // same condition, which keeps the template manager's cache stack balanced.
            if (cache != null) {
                context.getTemplateManager().pushCache(cache);
            }

            if (log.isTraceEnabled()) {
                log.tracef("Pre-loading templates took %sms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - preloadStart));
            }
        }

        log.trace("Initializing Templates");
        long initStart = System.nanoTime();
        // Template holders are initialized while the preloaded cache, if any, is on top of the
        // template manager's stack.
        ComponentVisitor.walk(rootContainer, new ComponentVisitor.TemplateHolderVisitor(context));
        if (log.isTraceEnabled()) {
            log.tracef("Initializing templates took %sms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - initStart));
        }

        if (cache != null) {
            context.getTemplateManager().popCache();
        }

        log.trace("Initializing UDT properties");
        ComponentVisitor.walk(rootContainer, new ComponentVisitor.UDTInitVisitor(context));

        log.trace("Initializing Bindings");
        // bindInitVisitRoot reaches only this walk; initialize passes false.
        ComponentVisitor.walk(rootContainer, new ComponentVisitor.BindingInitVisitor(context), bindInitVisitRoot);
    }


    /**
     * Expects initialize to have set appContext first, because appContext is dereferenced here
     * without a check.
     */
    public void startup() {
        interactions.startupBindings();
        ComponentVisitor.walk(getRootContainer(), new ComponentVisitor.StartupVisitor(appContext));

        // Push the current locale to all components, then listen for later changes.
        ComponentVisitor.walk(getRootContainer(), new ComponentVisitor.LocaleChangedVisitor(appContext.getLocalizationManager().getCurrentLocale()));
        // Registered after the initial locale push, so only later changes arrive through the
        // listener; shutdown removes it.
        appContext.getLocalizationManager().addLocaleListener(localeListener);
    }


    public void shutdown() {
        // Fired before the guard and before appContext is cleared. Listeners therefore hear of
        // every shutdown call, and the event bus still receives the event when the window was
        // live.
        fireVisionWindowClosed();

        if (appContext != null) {
            appContext.getLocalizationManager().removeLocaleListener(localeListener);
            interactions.shutdownAdapters();
            ComponentVisitor.walk(getRootContainer(), new ComponentVisitor.ShutdownVisitor());
            // Clearing the context makes any later shutdown skip the teardown and makes getPath
            // throw.
            appContext = null;
        }
    }


    public InteractionController getInteractionController() {
        return interactions;
    }


    public void setInteractionController(InteractionController controller) {
        // Only the default implementation is accepted, because the window calls its connect,
        // startup and shutdown methods. A null controller also fails this instanceof check.
        if (!(controller instanceof DefaultInteractionController)) {
            throw new ClassCastException("Expected a DefaultInteractionController, got a: " + controller);
        }
        this.interactions = (DefaultInteractionController) controller;
    }


    public void setNameBypass(String name) {
        super.setName(name);
    }


    public void setTitle(String title) {
        super.setTitle(title);
    }


    public Component getRuntimeGlassPane() {
        return runtimeGlassPane;
    }


    public void setRuntimeGlassPane(Component component) {
        runtimeGlassPane = component;
    }


    /**
     * Gets the titlebar component for this window.
     *
     * @return the NorthPane of the internal frame, null if the UI is not a
     *         BasicInternalFrameUI.
     */
    public JComponent getTitleBar() {
        try {
            return ((BasicInternalFrameUI) getUI()).getNorthPane();
        } catch (ClassCastException cce) {
            ErrorUtil.showError("Cast Exception. The 'NorthPane' of the window must extend " +
                    "from 'BasicInternalFrameUI'. Did you change the Look and Feel?", cce);
            return null;
        }
    }


    public String toString() {
        // A window without a parent reports itself as closed in its text.
        if (getParent() == null)
            return getName() + " (closed)";
        else return getName();
    }


    /**
     * No longer does anything.
     */
    @Deprecated
    public void setOpenOnStart(boolean b) {
    }


    public BasicContainer getRootContainer() {
        // Assumes the content pane is a BasicContainer; any other content pane makes this cast
        // throw.
        return (BasicContainer) getContentPane();
    }


    @Deprecated()
    public void setPropertyAdapters(HashMap<PropertyKey, PropertyAdapter> paMap) {
        interactions.setPropertyAdapters(paMap);
    }


    @Deprecated()
    public void setGeneralAdapters(HashMap<Component, List<Adapter>> map) {
        interactions.setGeneralAdapters(map);
    }


    /**
     * Gets a path to the supplied component. This path will start with the name of the root
     * container.
     */
    public String getPathForComponent(Component c) {
        // Example: a component "Label" inside "Panel" inside a root container named "Root
        // Container" yields "Root Container.Panel.Label", and the window itself yields "_parent".
        if (c == this)
            return "_parent";
        if (c == getRootContainer()) {
            return c.getName();
        }
        // The recursion climbs through parents until it reaches the root container or this window.
        // A component with no parent before that point causes an exception.
        if (c.getParent() == null) {
            throw new NullPointerException("Cannot get path for floating component: " + c.getName());
        }
        return getPathForComponent(c.getParent()) + FPMIWindow.SEPARATOR + c.getName();
    }


    /**
     * Gets a component within this window by path. If this path points to the name of the root container
     * then that container is returned. Returns null if said component cannot be found.
     *
     * @see FPMIWindow#getPathForComponent(java.awt.Component)
     */
    public JComponent getComponentForPath(String path) {
        if (FPMIWindow.PARENT_WINDOW_NAME.equals(path))
            return this;

        // A "_parent." prefix is stripped, so a path written relative to the window resolves the
        // same as one starting at the root container.
        if (path.startsWith(FPMIWindow.PARENT_WINDOW_NAME + FPMIWindow.SEPARATOR)) {
            path = path.substring(FPMIWindow.PARENT_WINDOW_NAME.length() + FPMIWindow.SEPARATOR.length());
        }

        // StringTokenizer drops empty tokens, so leading or repeated separators are ignored.
        // Trace: "_parent.Root Container.Panel.Label" becomes "Root Container.Panel.Label". The
        // first token matches the root, "Panel" must be a VisionContainer that holds "Label", and
        // that label is returned.
        StringTokenizer strTok = new StringTokenizer(path, FPMIWindow.SEPARATOR);
        if (strTok.hasMoreTokens()) {
            String tok = strTok.nextToken();

            if (tok.equals(getRootContainer().getName())) {
                if (strTok.hasMoreTokens()) {
                    VisionContainer currentContainer = getRootContainer();
                    JComponent currentComponent = null;
                    while (strTok.hasMoreTokens()) {
                        // Looks the name up in the current container; a missing name ends the
                        // search with null.
                        currentComponent = (JComponent) currentContainer.getComponent(strTok.nextToken());

                        if (currentComponent == null)
                            return null;

                        // Only containers can be descended into; a non-container with tokens still
                        // left makes the path invalid.
                        if (currentComponent instanceof VisionContainer && strTok.hasMoreTokens()) {
                            currentContainer = (VisionContainer) currentComponent;
                        } else if (!(currentComponent instanceof VisionContainer) && strTok.hasMoreTokens()) {
                            return null;
                        }
                    }
                    return currentComponent;
                } else return getRootContainer();
            }
        }
        // Reached for an empty path, or when the first segment is not the root container's name.
        return null;
    }


    /**
     * Stores the settings as a client property of the root container.
     */
    @Deprecated
    public void setSecuritySettings(String propertyName, SecuritySettings settings) {
        getRootContainer().putClientProperty("v.sec", settings);
    }


    public boolean isStartMaximized() {
        return startMaximized;
    }


    public void setStartMaximized(boolean b) {
        // Refused while docked: an error dialog is shown and the flag stays unchanged. False is
        // accepted at any time.
        if (b && dockPosition != DOCK_FLOAT) {
            ErrorUtil.showError("<HTML>Cannot set <b>Start Maximized</b> to <b>true</b> on a docked window." +
                    "<BR>Set <b>Dock Position</b> to <b>Floating</b> first.");
            return;
        } else
            startMaximized = b;
    }


    public void setResizable(boolean b) {
        super.setResizable(b);
        repaint();
    }


    public void setIconifiable(boolean b) {
        // Unlike the other docked checks, this one throws instead of showing a dialog.
        if (b && dockPosition != DOCK_FLOAT) {
            throw new IllegalArgumentException("Cannot set iconifiable to true on a docked window.");
        } else {
            super.setIconifiable(b);
        }
    }


    public void setMaximizable(boolean b) {
        // While docked, this shows an error dialog and leaves maximizable unchanged.
        if (b && dockPosition != DOCK_FLOAT) {
            ErrorUtil.showError("<HTML>Cannot set <b>Maximizable</b> to <b>true</b> on a docked window." +
                    "<BR>Set <b>Dock Position</b> to <b>Floating</b> first.");
        } else {
            super.setMaximizable(b);
        }
    }


    public boolean wouldBeResizable() {
        // Reads the inherited protected field directly instead of calling isResizable.
        return this.resizable;
    }


    public int getDockPosition() {
        return dockPosition;
    }


    public void setDockPosition(int newPosition) {
        // Setting the same position does nothing, so no dock relayout happens.
        if (newPosition != dockPosition) {
            // Docking first clears start-maximized, leaves the maximized state while ignoring any
            // veto, and turns off maximize and iconify. Each call passes false, so the docked
            // checks in those setters never object. Returning to DOCK_FLOAT does not turn those
            // features back on.
            if (newPosition != DOCK_FLOAT) {
                setStartMaximized(false);
                try {
                    setMaximum(false);
                } catch (PropertyVetoException pve) {
                }
                setMaximizable(false);
                setIconifiable(false);
            }

            // The position is assigned only after the cleanup above. The desktop, cast to
            // VisionDesktop, then lays out its docks if the window is on one.
            this.dockPosition = newPosition;
            if (getDesktopPane() != null)
                ((VisionDesktop) getDesktopPane()).layoutDocks();
        }
    }


    public int getDockIndex() {
        return dockIndex;
    }


    public void setDockIndex(int dockIndex) {
        this.dockIndex = dockIndex;
    }


    public int getCachePolicy() {
        return cachePolicy;
    }


    public void setCachePolicy(int cachePolicy) {
        this.cachePolicy = cachePolicy;
    }


    public int getBorderDisplayPolicy() {
        return borderDisplayPolicy;
    }


    public void setBorderDisplayPolicy(int borderDisplayPolicy) {
        // Only the three SHOW_ constants are accepted and anything else throws; a change fires
        // "borderDisplayPolicy" with the old and new values.
        if (borderDisplayPolicy == SHOW_NOT_MAXIMIZED ||
                borderDisplayPolicy == SHOW_ALWAYS ||
                borderDisplayPolicy == SHOW_NEVER) {
            int oldPolicy = this.borderDisplayPolicy;
            this.borderDisplayPolicy = borderDisplayPolicy;
            firePropertyChange("borderDisplayPolicy", oldPolicy, borderDisplayPolicy);
        } else {
            throw new IllegalArgumentException("Border display policy #" +
                    borderDisplayPolicy + " not recognized");
        }
    }


    public int getTitlebarDisplayPolicy() {
        return titlebarDisplayPolicy;
    }


    public void setTitlebarDisplayPolicy(int titlebarDisplayPolicy) {

        // Uses the same validation as the border policy; a change fires "titlebarDisplayPolicy".
        if (titlebarDisplayPolicy == SHOW_ALWAYS ||
                titlebarDisplayPolicy == SHOW_NOT_MAXIMIZED ||
                titlebarDisplayPolicy == SHOW_NEVER) {
            int oldPolicy = this.titlebarDisplayPolicy;
            this.titlebarDisplayPolicy = titlebarDisplayPolicy;
            firePropertyChange("titlebarDisplayPolicy", oldPolicy, titlebarDisplayPolicy);
        } else {
            throw new IllegalArgumentException("Title bar display policy #" +
                    titlebarDisplayPolicy + " not recognized");
        }
    }


    public Font getTitlebarFont() {
        return titlebarFont;
    }


    public void setTitlebarFont(Font titlebarFont) {
        Font oldFont = this.titlebarFont;
        this.titlebarFont = titlebarFont;
        firePropertyChange("titlebarFont", oldFont, titlebarFont);
    }


    public int getTitlebarHeight() {
        return titlebarHeight;
    }


    public void setTitlebarHeight(int titlebarHeight) {
        // Negative heights are ignored without an error, so the title-bar amount added by
        // getBorderInsets is never negative.
        if (titlebarHeight >= 0) {
            int oldHeight = this.titlebarHeight;
            this.titlebarHeight = titlebarHeight;
            firePropertyChange("titlebarHeight", oldHeight, titlebarHeight);
        }
    }


    @Transient
    public ResourcePath getResourcePath() {
        return this.resourcePath;
    }


    @Transient
    public void setResourcePath(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
    }


    public Point getStartingLocation() {
        return startingLocation;
    }


    /**
     * Sets the starting location for this window. If null is supplied, the starting location
     * is not modified.
     *
     * @param newLocation
     */
    public void setStartingLocation(Point newLocation) {
        if (newLocation != null) {
            Point old = startingLocation;
            startingLocation = newLocation;
            firePropertyChange("startingLocation", old, newLocation);
        }
    }


    /**
     * Sets the size of this window and fires a "size" property change. A null size is ignored.
     *
     * @param newSize the new size for this window
     */
    public void setSize(Dimension newSize) {
        if (newSize != null) {
            // The old size is captured before the superclass call, so the "size" event carries
            // both the old and the new value.
            Dimension oldSize = getSize();
            super.setSize(newSize);
            firePropertyChange("size", oldSize, newSize);
        }
    }


    public VisionClientContext getAppContext() {
        return this.appContext;
    }


    /**
     * Dummy ComponentRestriction class that does not apply anything to components.
     * Used to restrict windows in runtime.
     *
     */
    public static class DoNotOpenWindow implements ComponentRestriction {

        public String getDisplayKey() {
            return "fpmi.Restrictions.DoNotOpenWindow";

        }


        /**
         * Leaves the component unchanged; the restriction acts only by being present.
         */
        public void apply(JComponent component) {
        }


        /**
         * Every instance equals every other one and hashCode is constant, so sets and maps treat
         * all instances as one.
         */
        public boolean equals(Object obj) {
            return (obj instanceof DoNotOpenWindow);
        }


        public int hashCode() {
            return "DonNotOpenWindow".hashCode();
        }
    }


    public void addVisionWindowListener(VisionWindowListener listener) {
        // Adding the same listener twice stores it twice, and it is then notified twice.
        listenerList.add(VisionWindowListener.class, listener);
    }


    public void removeVisionWindowListener(VisionWindowListener listener) {
        listenerList.remove(VisionWindowListener.class, listener);
    }


    public VisionWindowListener[] getVisionWindowListeners() {
        return listenerList.getListeners(VisionWindowListener.class);
    }


    /**
     * Calls listeners from the last registered to the first, then posts the same event to the
     * context's UI event bus if the window is initialized.
     */
    public void fireVisionWindowOpened() {

        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        VisionWindowEvent event = new VisionWindowEvent(this, VisionWindowEvent.WINDOW_OPENED);
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            // The array alternates listener class and listener, so index i holds the class and i +
            // 1 holds the listener.
            if (listeners[i] == VisionWindowListener.class) {
                ((VisionWindowListener) listeners[i + 1]).visionWindowOpened(event);
            }
        }

        VisionClientContext context = getAppContext();
        if (context != null) {
            context.getUIEventBus().post(event);
        }
    }


    /**
     * Called from shutdown before appContext is cleared, so a live window still posts this event
     * to the bus.
     */
    public void fireVisionWindowClosed() {

        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        VisionWindowEvent event = new VisionWindowEvent(this, VisionWindowEvent.WINDOW_CLOSED);
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == VisionWindowListener.class) {
                ((VisionWindowListener) listeners[i + 1]).visionWindowClosed(event);
            }
        }

        VisionClientContext context = getAppContext();
        if (context != null) {
            context.getUIEventBus().post(event);
        }
    }
}
