package com.garvozo.factorypmi.application.components.template;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.DefaultInteractionController;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.application.components.util.ComponentVisitor;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;

/**
 * The root container of a template: a container with its own bindings (its interaction
 * controller), its custom properties (the public ones are the template's parameters, set by the
 * template holders that show it) and the base size it was designed at (width and height). It has
 * the same lifecycle as a window (initialize, startup, shutdown). Component paths inside a
 * template start with the template's name, as window paths start with the root container's.
 */
public class VisionTemplate extends BasicContainer implements TopLevelContainer {
    private static final LoggerEx log = VisionModule.getLogger("Template");
    /**
     * Separates names in component paths.
     */
    private static final String SEPARATOR = ".";

    private ResourcePath resourcePath;
    private DefaultInteractionController interactions = new DefaultInteractionController();
    private transient VisionClientContext appContext;
    private transient boolean started = false;
    private String instanceName;
    private boolean enableLayout = true;

    /**
     * Held in a field so that shutdown removes the same listener instance that startup added.
     */
    private final LocaleListener localeListener = newLocale ->
            ComponentVisitor.walk(this, new ComponentVisitor.LocaleChangedVisitor(newLocale));

    public VisionTemplate() {
        super();
        // The name is the first segment of every component path in the template.
        setName("Template");
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
    }

    /** The name of the instance, as the holder that shows it names it. */
    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public void assignInstanceName(String name) {
        setInstanceName(name);
    }

    /** Whether the contents follow their anchored / relative layout when the template is resized. */
    public boolean isEnableLayout() {
        return enableLayout;
    }

    public void setEnableLayout(boolean enableLayout) {
        this.enableLayout = enableLayout;
    }

    /** The width of the template's base size. */
    @Override
    public int getWidth() {
        return super.getWidth();
    }

    public void setWidth(int width) {
        setBaseSize(width, getHeight());
    }

    public void setHeight(int height) {
        setBaseSize(getWidth(), height);
    }

    /**
     * Keeps the current position and sets the FPMILayout preferred bounds, the preferred size and
     * the actual bounds together. Example: setWidth(300) at height 200 gives 300 x 200 at the same
     * x and y.
     */
    private void setBaseSize(int width, int height) {
        Rectangle2D r = new Rectangle2D.Double(getX(), getY(), width, height);
        FPMILayout.setPreferredBounds(this, r);
        setPreferredSize(new Dimension(width, height));
        FPMILayout.setBounds(this, r);
    }

    /** The components of the template, in order (for serialization). */
    public List<Component> getChildrenForSerialization() {
        // A new list, so changing it does not change the container.
        return new ArrayList<>(Arrays.asList(getComponents()));
    }

    public void setChildrenForSerialization(List<Component> children) {
        // Existing children are cleared first, so the given list replaces them entirely.
        removeAll();
        for (int i = children.size() - 1; i >= 0; i--) {
            addComponent(children.get(i));
        }
    }

    /** True when the property is a custom property of the template that is public (a parameter). */
    public boolean isPropertyDefinedAndPublic(String name) {
        // False when there are no dynamic properties, or the property is not a
        // PublicCustomProperty.
        DynamicPropertyDescriptor dpd = getDynamicProps() == null ? null : getDynamicProps().get(name);
        return dpd instanceof PublicCustomProperty;
    }

    /** The public property that tags dropped on an instance are bound to, or null. */
    public DynamicPropertyDescriptor getDropTargetProperty() {
        if (getDynamicProps() != null) {
            // When several public properties are drop targets, the first in the map's iteration
            // order wins.
            for (DynamicPropertyDescriptor dpd : getDynamicProps().values()) {
                if (dpd.isDropTarget() && isPropertyDefinedAndPublic(dpd.getName())) {
                    return dpd;
                }
            }
        }
        return null;
    }

    public boolean isStarted() {
        return started;
    }

    public void initialize(VisionClientContext context) {
        // Startup uses this context. Without initialize it is null, and startup skips the locale
        // steps.
        appContext = context;
        FPMIWindow.initializeUIRoot(context, interactions, this, true, log);
    }

    public void startup() {
        // Bindings start before the components do.
        interactions.startupBindings();
        // The template itself is started here; the visitors would otherwise call this method again.
        startupComponent(appContext);
        ComponentVisitor.walk(this, new ComponentVisitor.StartupVisitor(appContext), true);
        if (appContext != null) {
            // The current locale is applied at once; later changes arrive through the listener.
            ComponentVisitor.walk(this,
                    new ComponentVisitor.LocaleChangedVisitor(appContext.getLocalizationManager().getCurrentLocale()));
            appContext.getLocalizationManager().addLocaleListener(localeListener);
        }
        // Set only after every step succeeds. If startup throws, shutdown skips the component
        // teardown.
        started = true;
    }

    public void shutdown() {
        if (appContext != null) {
            // The listener is removed even when startup never finished.
            appContext.getLocalizationManager().removeLocaleListener(localeListener);
        }
        // Teardown runs once; a second shutdown finds started false and does nothing more.
        if (started) {
            interactions.shutdownAdapters();
            ComponentVisitor.walk(this, new ComponentVisitor.ShutdownVisitor(), true);
            shutdownComponent();
        }
        started = false;
    }

    public InteractionController getInteractionController() {
        return interactions;
    }

    public void setInteractionController(InteractionController controller) {
        // A null controller also fails this check and throws.
        if (!(controller instanceof DefaultInteractionController)) {
            throw new ClassCastException("Expected a DefaultInteractionController, got a: " + controller);
        }
        this.interactions = (DefaultInteractionController) controller;
    }

    /** The path of a component in the template: the template's name, then the names down to it. */
    public String getPathForComponent(Component c) {
        if (c == this) {
            return getName();
        }
        // Recurses up through the parents until it reaches this template. Example: template
        // "Pump", container "Group", button "Start" gives "Pump.Group.Start".
        if (c.getParent() == null) {
            throw new NullPointerException("Cannot get path for floating component: " + c.getName());
        }
        return getPathForComponent(c.getParent()) + SEPARATOR + c.getName();
    }

    /** The component at a path made by getPathForComponent, or null. */
    public JComponent getComponentForPath(String path) {
        // StringTokenizer skips empty tokens, so "Pump..Start" resolves like "Pump.Start". An
        // empty path, or one not starting with this template's name, gives null.
        StringTokenizer tok = new StringTokenizer(path, SEPARATOR);
        if (!tok.hasMoreTokens() || !tok.nextToken().equals(getName())) {
            return null;
        }
        JComponent current = this;
        while (tok.hasMoreTokens()) {
            if (!(current instanceof VisionContainer)) {
                return null;
            }
            // Each step needs a VisionContainer holding a JComponent child of that name; any miss
            // gives null.
            Component next = ((VisionContainer) current).getComponent(tok.nextToken());
            if (!(next instanceof JComponent)) {
                return null;
            }
            current = (JComponent) next;
        }
        // A path holding only the template's name returns the template itself.
        return current;
    }
}
