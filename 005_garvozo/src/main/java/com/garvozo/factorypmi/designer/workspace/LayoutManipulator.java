/*
 * Moves, resizes and adds components inside designer containers, keeping each component's layout
 * constraints in step with its bounds. Before most changes it finds the window's root container.
 * If that root's actual size has drifted from its preferred size, it records the current bounds of
 * the root and its descendants as their preferred bounds, so the edit starts from what is on
 * screen. Repositioning sets actual and preferred bounds together. Adding clamps the component
 * into its parent when the workspace restricts movement, attaches layout constraints built from
 * preferences, inserts it, then runs initialization passes in a fixed order.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.template.TemplateHolder;
import com.garvozo.factorypmi.application.components.util.ComponentVisitor;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.components.util.FPMI_LC;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 *  Contains functions for manipulating components in the designer, including positioning components
 *  and parenting components
 */
public class LayoutManipulator {

    /**
     * COLUMN and HORIZONTAL share the value 0x01, and ROW and VERTICAL share 0x0A, so the two
     * pairs cannot be told apart by value.
     */
    public static final int COLUMN = 0x01;
    public static final int ROW = 0x0A;

    public static final int HORIZONTAL = 0x01;
    public static final int VERTICAL = 0x0A;

    /**
     * Supplies the workspace movement setting, the current layout preferences and the root adapter
     * context used by add.
     */
    private VisionDesignerImpl context;

    public LayoutManipulator(VisionDesignerImpl context) {
        this.context = context;
    }

    /**
     * Lays out and repaints the parent right away.
     */
    public static void repositionComponent(JComponent component, Rectangle2D newPosition) {
        repositionComponent(component, newPosition, false);
    }

    public static void repositionComponent(JComponent component, Rectangle2D newPosition, boolean delayValidation) {
        // The nearest VisionContainer ancestor is looked up before the move, and it is the one
        // re-laid-out and repainted at the end.
        VisionContainer container = (VisionContainer) SwingUtilities.getAncestorOfClass(VisionContainer.class, component);
        // Latching the root first makes the other components' preferred bounds match the screen,
        // so the later layout does not snap them back to stale sizes.
        validateLayout(findRootContainer(component));
        if (component instanceof VisionContainer) {
            VisionContainer spComp = (VisionContainer) component;
            FPMILayout.setBounds(component, newPosition);
            component.doLayout(); // let it recompute itself
            // At this point the preferred bounds are still the old ones, so a size change makes
            // validateLayout latch the container and the children it just placed.
            validateLayout(spComp); // see if anything I contain needs to be re-laid-out
            FPMILayout.setPreferredBounds(component, newPosition);
        }
        else {
            FPMILayout.setBounds(component, newPosition);
            FPMILayout.setPreferredBounds(component, newPosition);
            // A component with no font is treated as having a 12-point font.
            float fontSize = component.getFont() == null ? 12 : component.getFont().getSize();
            FPMI_LC lc = FPMILayout.getLayoutConstraints(component);
            // The ratio is font size over the new dimension, so a 12-point font in a box 100 wide
            // gives 0.12. A zero width or height stores 0 instead of an infinite ratio.
            lc.setFontRatioX(newPosition.getWidth() == 0 ? 0 : new Float(fontSize/newPosition.getWidth()).floatValue());
            lc.setFontRatioY(newPosition.getHeight() == 0 ? 0 : new Float(fontSize/newPosition.getHeight()).floatValue());
        }
        // A caller moving several components can pass true for all but the last one, so the parent
        // is laid out and repainted only once.
        if (!delayValidation) {
            ((JComponent)container).doLayout();
            container.repaint();
        }
    }

    /**
     * Adjusts the position of a component relative to its current position.
     * This method ignores all containers in the component's ancestry and
     * doesn't apply any validation (i.e. parent bounds, snap to grid) and
     * assumes something else will trigger a re-layout and repaint
     */
    public static void setPositionDelta(JComponent comp, double dx, double dy) {
        Rectangle2D rect = FPMILayout.getBounds(comp);
        // Shifts the position and keeps the size, so bounds (10,20,50,30) with dx=5 and dy=-4
        // become (15,16,50,30).
        rect.setRect(rect.getX() + dx, rect.getY() + dy, rect.getWidth(), rect.getHeight());
        FPMILayout.setBounds(comp, rect);
        // Preferred bounds are set too, so a later layout keeps the new spot.
        FPMILayout.setPreferredBounds(comp, rect);
    }

    public Component add(VisionContainer panel, JComponent comp) {
        // Latches the root before the new component's bounds are used, as repositionComponent
        // does.
        validateLayout(findRootContainer((JComponent) panel));

        if (context.getWorkspace().restrictMovementToParentBounds()) {
            Rectangle2D.Float bounds = new Rectangle2D.Float();
            Rectangle2D.Float pos = new Rectangle2D.Float();
            JComponent offsettingParent = (JComponent) panel;
            // When the panel does not offset its children, the bounds to clamp against come from
            // the nearest offsetting ancestor.
            if (!panel.isOffsettingContainer()) {
                offsettingParent = FPMILayout.getOffsettingParent(offsettingParent);
            }
            bounds.setRect(FPMILayout.getBounds(offsettingParent));
            pos.setRect(FPMILayout.getBounds(comp));
            // Order matters here: size is clamped first, then the far edge, then the near edge. In
            // a parent 200 wide, x=180 with width 50 moves to x=150. A width of 250 shrinks to
            // 200, and x then ends at 0.
            if (pos.width > bounds.width) {
                pos.width = bounds.width;
            }
            if (pos.x + pos.width > bounds.width) {
                pos.x -= ((pos.x + pos.width) - bounds.width);
            }
            if (pos.x < 0) {
                pos.x = 0;
            }
            if (pos.height > bounds.height) {
                pos.height = bounds.height;
            }
            if (pos.y + pos.height > bounds.height) {
                pos.y -= ((pos.y + pos.height) - bounds.height);
            }
            if (pos.y < 0) {
                pos.y = 0;
            }
            FPMILayout.setBounds(comp, pos);
            FPMILayout.setPreferredBounds(comp, pos);
        }

        // Constraints are created only when the component has none, so a component that already
        // carries constraints keeps them unchanged.
        if (comp.getClientProperty("fpmi.lc") == null) {
            FPMI_LC lc = new FPMI_LC(context.getCurrentPrefs().getInt("FPMILayout.flags"));
            // A one-off client property overrides the font-scaling preference and is cleared once
            // read, so it applies only to this add.
            if (comp.getClientProperty("FPMILayout.disableFontScale") != null) {
                lc.setDisableFontScale((Boolean) comp.getClientProperty("FPMILayout.disableFontScale"));
                comp.putClientProperty("FPMILayout.disableFontScale", null);
            } else {
                lc.setDisableFontScale(context.getCurrentPrefs().getBoolean("FPMILayout.disableFontScale"));
            }
            Rectangle2D pos = FPMILayout.getBounds(comp);
            // The preferred location comes from the bounds after any clamping above.
            lc.setPreferredLocation(new Point2D.Float((float) pos.getX(), (float) pos.getY()));
            comp.putClientProperty("fpmi.lc", lc);
        }
        panel.addComponent(comp);
        ((JComponent) panel).doLayout();

        VisionClientContext clientContext =
            context.getRoot().getAdapterContext();

        // Descend and initialize, in order.
        if (comp instanceof VisionContainer) {
            // Each pass walks the whole tree before the next begins: templates, then UDTs, then
            // bindings, then startup.
            VisionContainer container = (VisionContainer) comp;
            ComponentVisitor.walk(container, new ComponentVisitor.TemplateHolderVisitor(clientContext));
            ComponentVisitor.walk(container, new ComponentVisitor.UDTInitVisitor(clientContext));
            ComponentVisitor.walk(container, new ComponentVisitor.BindingInitVisitor(clientContext));
            ComponentVisitor.walk(container, new ComponentVisitor.StartupVisitor(clientContext));
        }
        else {
            // A plain component goes through the same four steps in the same order, but only on
            // itself.
            if (comp instanceof TemplateHolder) {
                ((TemplateHolder) comp).initTemplate(clientContext);
            }
            ComponentVisitor.UDTInitVisitor.initialize(comp, clientContext);
            if (comp instanceof ComponentLifecycle) {
                ((ComponentLifecycle) comp).startupComponent(clientContext);
            }
        }

        return comp;
    }

    /**
     * If the container's actual size differs from its preferred size, latches the
     * current bounds as the preferred bounds of the container and its descendants.
     */
    static void validateLayout(VisionContainer container) {
        Rectangle2D preferredBounds = FPMILayout.getPreferredBounds((JComponent) container);
        Rectangle2D actualBounds = FPMILayout.getBounds((JComponent) container);
        // Only width and height are compared, so a container that merely moved is not latched.
        if (!DrawingUtilities.near(preferredBounds.getWidth(), actualBounds.getWidth()) || !DrawingUtilities.near(preferredBounds.getHeight(), actualBounds.getHeight())) {
            latchPreferredSize((JComponent) container);
            validateChildren(container);
        }
    }

    /**
     * Child containers recurse through validateLayout and are latched only if their own size
     * drifted. Plain children are latched every time.
     */
    private static void validateChildren(VisionContainer container) {
        for(int i = 0; i < container.getComponentCount(); i++) {
            // Each child is cast to JComponent.
            JComponent c = (JComponent) container.getComponent(i);
            if (c instanceof VisionContainer) {
                validateLayout((VisionContainer) c);
            }
            else {
                latchPreferredSize(c);
            }
        }
    }

    private static void latchPreferredSize(JComponent c) {
        FPMILayout.setPreferredBounds(c, FPMILayout.getBounds(c));
    }

    /**
     * Lets any component in a window trigger the latch on that window's root.
     */
    public static void validateRoot(Component c) {
        validateLayout(findRootContainer(c));
    }

    private static VisionContainer findRootContainer(Component component) {
        TopLevelContainer window = (TopLevelContainer)
                IgnitionSwingUtilities.getAncestorOfClass(TopLevelContainer.class, component);
        // An FPMIWindow yields its root container. Any other top-level container is cast and used
        // directly as the root.
        if (window instanceof FPMIWindow) {
            return ((FPMIWindow) window).getRootContainer();
        }
        else {
            return (VisionContainer) window;
        }
    }

    /**
     * Checks if the list of components are all parented to the same container
     * @return true if all the components are in the same container
     */
    public static boolean componentsAreSiblings(List<JComponent> components) {
        // An empty list gives false. A single component whose parent is a VisionContainer gives
        // true.
        boolean retVal = false;
        if (components.size() > 0) {
            Container parent = components.get(0).getParent();
            // The first parent must be a VisionContainer, so components in a plain Swing container
            // are never treated as siblings.
            if (!(parent instanceof VisionContainer)) {
                return false;
            }
            retVal = true;
            for (int i = 1; i < components.size(); i++) {
                if (components.get(i).getParent() != parent) {
                    retVal = false;
                    break;
                }
            }
        }
        return retVal;
    }
}
