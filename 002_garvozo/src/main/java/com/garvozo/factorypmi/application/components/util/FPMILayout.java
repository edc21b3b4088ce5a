package com.garvozo.factorypmi.application.components.util;

import com.garvozo.vision.api.client.components.model.Bounds2DComponent;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * The layout of Vision containers. Each child keeps, in double precision, the bounds it was
 * designed with inside its container's designed (preferred) size; when the container has another
 * size, the child's layout flags ({@link FPMI_LC}) say how it follows:
 * <ul>
 * <li>0x10 relative: position and size scale with the container. By default the scale keeps the
 * container's aspect ratio and centers the result; 0x80 aligns it top/left, 0x100 bottom/right,
 * 0x200 fills (each axis scales on its own). Its font scales as it does (the smaller of its two
 * scales) unless its constraints disable font scaling.</li>
 * <li>anchored: 0x8 west and 0x4 east (both: stretch across), 0x1 north and 0x2 south (both:
 * stretch down); 0x20 / 0x40 keep the child centered across / down. An axis with none of these
 * stays where it was designed.</li>
 * </ul>
 * Relative layout can be turned off (the designer does while editing); children then keep the
 * bounds they have. Bounds are kept as client properties of the components.
 * <p>
 * Shapes ({@link Bounds2DComponent}) paint and hit-test in their parent's coordinates: each one
 * covers its whole parent, and its bounds here are its bounding rect. Their designed bounds are
 * their original bounds (their bounding rect when first laid out relatively).
 */
public class FPMILayout implements LayoutManager2 {
    /**
     * Client property keys under which each component keeps its layout state.
     */
    private static final String BOUNDS = "fpmi.bounds2d";
    private static final String PREF_BOUNDS = "fpmi.prefbounds2d";
    private static final String PREF_SIZE = "vision.prefsize2d";
    private static final String LC = "fpmi.lc";
    private static final String PREF_FONT = "fpmi.preffont";
    private static final String SCALED_FONT = "fpmi.scaledfont";

    /**
     * One switch for every container, read at each layout.
     */
    private static volatile boolean relativeEnabled = true;

    public static void setRelativeEnabled(boolean enabled) {
        relativeEnabled = enabled;
    }

    /** The component's layout constraints, made from its client properties the first time. */
    public static FPMI_LC getLayoutConstraints(JComponent comp) {
        // Created on first use and then kept, so later calls return the same object.
        FPMI_LC lc = (FPMI_LC) comp.getClientProperty(LC);
        if (lc == null) {
            lc = new FPMI_LC(comp);
            comp.putClientProperty(LC, lc);
        }
        return lc;
    }

    /** The component's bounds in double precision (its integer bounds when none were set). */
    public static Rectangle2D getBounds(JComponent comp) {
        if (comp instanceof Bounds2DComponent) {
            return ((Bounds2DComponent) comp).getBoundingRect();
        }
        Rectangle2D r = (Rectangle2D) comp.getClientProperty(BOUNDS);
        // Kept bounds count only while the component still has them (it was not moved otherwise).
        if (r == null || !roundRect(r).equals(comp.getBounds())) {
            return new Rectangle2D.Double(comp.getX(), comp.getY(), comp.getWidth(), comp.getHeight());
        }
        // A clone, so callers cannot change the kept bounds.
        return (Rectangle2D) r.clone();
    }

    /** The component's bounds in double precision, written to rv (a new rectangle when null). */
    public static Rectangle2D getBounds(JComponent comp, Rectangle2D rv) {
        Rectangle2D r = getBounds(comp);
        if (rv == null) {
            return r;
        }
        rv.setRect(r);
        return rv;
    }

    /** Sets the component's bounds, keeping them in double precision. */
    public static void setBounds(JComponent comp, Rectangle2D bounds) {
        Rectangle2D r = new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
        if (comp instanceof Bounds2DComponent) {
            // A shape is given a new bounding rect only when some edge or size differs by 1e-6 or
            // more.
            if (!near(r, getBounds(comp))) {
                ((Bounds2DComponent) comp).setBoundingRect(r);
            }
            return;
        }
        // The double bounds are stored before setBounds, so getBounds sees a match with the
        // rounded bounds.
        comp.putClientProperty(BOUNDS, r);
        comp.setBounds(roundRect(r));
    }

    /**
     * The bounds the component was designed with: those set, else its bounds as they are the first
     * time they are asked for (which are then kept).
     */
    public static Rectangle2D getPreferredBounds(JComponent comp) {
        Rectangle2D r = (Rectangle2D) comp.getClientProperty(PREF_BOUNDS);
        if (r == null) {
            Rectangle2D b = getBounds(comp);
            Point2D loc = getLayoutConstraints(comp).getPreferredLocation();
            // A preferred location in the constraints replaces the current position; the size
            // always comes from the current bounds.
            r = new Rectangle2D.Double(loc == null ? b.getX() : loc.getX(), loc == null ? b.getY() : loc.getY(),
                    b.getWidth(), b.getHeight());
            // Bounds with zero width and height are not kept, so they are asked for again once the
            // component has a size.
            if (b.getWidth() > 0 || b.getHeight() > 0) {
                comp.putClientProperty(PREF_BOUNDS, r);
            }
        }
        return (Rectangle2D) r.clone();
    }

    /** Sets the bounds the component was designed with (for a shape: its original bounds, which its layout reads). */
    public static void setPreferredBounds(JComponent comp, Rectangle2D bounds) {
        if (comp instanceof Bounds2DComponent) {
            ((Bounds2DComponent) comp).setOriginalBounds(
                    new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
        }
        comp.putClientProperty(PREF_BOUNDS,
                new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
        // Also stores the size, which preferredLayoutSize and _getPrefSize report.
        comp.putClientProperty(PREF_SIZE, new Point2D.Double(bounds.getWidth(), bounds.getHeight()));
    }

    /** The component's preferred size in double precision. */
    public static Point2D _getPrefSize(JComponent comp) {
        Point2D p = (Point2D) comp.getClientProperty(PREF_SIZE);
        if (p == null) {
            Dimension d = comp.getPreferredSize();
            p = new Point2D.Double(d.width, d.height);
        }
        return (Point2D) p.clone();
    }

    /**
     * The container whose coordinates position the component: the nearest ancestor that is an
     * offsetting container (groups of shapes are not), or else the direct parent.
     */
    public static JComponent getOffsettingParent(JComponent comp) {
        for (Container p = comp.getParent(); p != null; p = p.getParent()) {
            if (p instanceof VisionContainer && ((VisionContainer) p).isOffsettingContainer()) {
                return (JComponent) p;
            }
        }
        return comp.getParent() instanceof JComponent ? (JComponent) comp.getParent() : null;
    }

    /**
     * Rounds the edges rather than the size, so rectangles that touch still touch. x 10.4 with
     * width 10.4 gives x 10, right edge 21 and width 11.
     */
    private static java.awt.Rectangle roundRect(Rectangle2D r) {
        int x = (int) Math.round(r.getX());
        int y = (int) Math.round(r.getY());
        int x2 = (int) Math.round(r.getX() + r.getWidth());
        int y2 = (int) Math.round(r.getY() + r.getHeight());
        return new java.awt.Rectangle(x, y, Math.max(0, x2 - x), Math.max(0, y2 - y));
    }

    /** The area (within the container's size) that relative children scale into, for the flags. */
    static Rectangle2D relativeArea(Rectangle2D pref, double width, double height, int flags) {
        double prefRatio = pref.getWidth() / pref.getHeight();
        double actualRatio = width / height;
        if ((flags & 0x200) != 0 || pref.getWidth() <= 0 || pref.getHeight() <= 0 || prefRatio == actualRatio) {
            return new Rectangle2D.Double(0, 0, width, height);
        }
        int mode = flags & (0x80 | 0x100);
        // For a design of 800x600 in a 400x600 container, h is 300. Centered, the area is (0, 150,
        // 400, 300).
        if (actualRatio < prefRatio) {
            double h = width / prefRatio;
            double y = mode == 0x80 ? 0 : mode == 0x100 ? height - h : (height - h) / 2;
            return new Rectangle2D.Double(0, y, width, h);
        } else {
            double w = height * prefRatio;
            double x = mode == 0x80 ? 0 : mode == 0x100 ? width - w : (width - w) / 2;
            return new Rectangle2D.Double(x, 0, w, height);
        }
    }

    /** The bounds of a child designed at childPref in a container designed at parentPref, now width x height. */
    static Rectangle2D layoutChild(Rectangle2D childPref, Rectangle2D parentPref, double width, double height, int flags) {
        // In that area, sx = sy = 0.5, so a child designed at (100, 100, 200, 50) lands at (50,
        // 200, 100, 25).
        if ((flags & 0x10) != 0) {
            if (parentPref.getWidth() <= 0 || parentPref.getHeight() <= 0) {
                // A container with no designed size leaves the child at its designed bounds.
                return childPref;
            }
            Rectangle2D area = relativeArea(parentPref, width, height, flags);
            double sx = area.getWidth() / parentPref.getWidth();
            double sy = area.getHeight() / parentPref.getHeight();
            return new Rectangle2D.Double(area.getX() + childPref.getX() * sx, area.getY() + childPref.getY() * sy,
                    childPref.getWidth() * sx, childPref.getHeight() * sy);
        }
        // If the container grows from 800 to 1000 wide, dw is 200. An east child at x 700 moves to
        // 900, a west and east child widens by 200, and a centered child moves 100.
        double dw = width - parentPref.getWidth();
        double dh = height - parentPref.getHeight();
        double x = childPref.getX();
        double w = childPref.getWidth();
        // Stretching wins over east, and east over center. A child flagged 0x4 and 0x20 follows
        // the east edge.
        if ((flags & 0xc) == 0xc) {
            w += dw;
        } else if ((flags & 0x4) != 0) {
            x += dw;
        } else if ((flags & 0x20) != 0) {
            x += dw / 2;
        }
        double y = childPref.getY();
        double h = childPref.getHeight();
        if ((flags & 0x3) == 0x3) {
            h += dh;
        } else if ((flags & 0x2) != 0) {
            y += dh;
        } else if ((flags & 0x40) != 0) {
            y += dh / 2;
        }
        // A container shrunk by more than a stretched child's size leaves that child at zero size,
        // never negative.
        return new Rectangle2D.Double(x, y, Math.max(0, w), Math.max(0, h));
    }

    public void layoutContainer(Container parent) {
        if (!(parent instanceof JComponent)) {
            return;
        }
        for (Component c : parent.getComponents()) {
            if (c instanceof Bounds2DComponent) {
                // Shapes cover the whole parent on every layout, even with relative layout off,
                // because they paint in its coordinates.
                c.setBounds(0, 0, parent.getWidth(), parent.getHeight());
            }
        }
        if (!relativeEnabled) {
            return;
        }
        Insets in = parent.getInsets();
        // Children are placed in the area inside the insets and shifted by them afterwards.
        double width = parent.getWidth() - in.left - in.right;
        double height = parent.getHeight() - in.top - in.bottom;
        Rectangle2D parentPref = getPreferredBounds((JComponent) parent);
        for (Component c : parent.getComponents()) {
            if (!(c instanceof JComponent)) {
                continue;
            }
            JComponent child = (JComponent) c;
            FPMI_LC lc = getLayoutConstraints(child);
            // A child without flags is laid out relatively.
            int flags = lc.getFlags() == null ? 0x10 : lc.getFlags();
            Rectangle2D designed = getDesignedBounds(child);
            Rectangle2D r = layoutChild(designed, parentPref, width, height, flags);
            if ((flags & 0x10) != 0 && !Boolean.TRUE.equals(lc.getDisableFontScale()) && !(child instanceof Bounds2DComponent)) {
                // Uses the smaller axis scale: scales of 0.5 and 0.75 give 0.5. A zero designed
                // side gives NaN or infinity, which scaleFont ignores.
                scaleFont(child, Math.min(r.getWidth() / designed.getWidth(), r.getHeight() / designed.getHeight()));
            }
            r.setRect(r.getX() + in.left, r.getY() + in.top, r.getWidth(), r.getHeight());
            setBounds(child, r);
        }
    }

    /**
     * Gives a relative child its designed font scaled as its bounds are. The designed font is the
     * one it has when first laid out, or one set on it since (by a binding or script), which is
     * taken at the designed size.
     */
    private static void scaleFont(JComponent child, double scale) {
        Font font = child.getFont();
        // !(scale > 0) also rejects NaN.
        if (font == null || !(scale > 0) || Double.isInfinite(scale)) {
            return;
        }
        Font designedFont = (Font) child.getClientProperty(PREF_FONT);
        // A font other than the last one applied was set from outside and becomes the new designed
        // font. For example, at scale 0.5 a designed 12 pt font shows at 6 pt. If a binding then
        // sets 14 pt, 14 pt becomes the designed font and shows at 7 pt.
        if (designedFont == null || !font.equals(child.getClientProperty(SCALED_FONT))) {
            designedFont = font;
            child.putClientProperty(PREF_FONT, font);
        }
        Font scaled = designedFont.deriveFont((float) (designedFont.getSize2D() * scale));
        child.putClientProperty(SCALED_FONT, scaled);
        // setFont is skipped when nothing changed, so repeated layouts do not fire font changes.
        if (!scaled.equals(font)) {
            child.setFont(scaled);
        }
    }

    /** The bounds a child was designed with: a shape's original bounds (kept the first time), else its preferred bounds. */
    private static Rectangle2D getDesignedBounds(JComponent child) {
        if (child instanceof Bounds2DComponent) {
            Bounds2DComponent shape = (Bounds2DComponent) child;
            if (shape.getOriginalBounds() == null) {
                // A shape's first bounding rect becomes its original bounds, which relative layout
                // scales from.
                shape.setOriginalBounds(shape.getBoundingRect());
            }
            return (Rectangle2D) shape.getOriginalBounds().clone();
        }
        return getPreferredBounds(child);
    }

    private static boolean near(Rectangle2D a, Rectangle2D b) {
        return Math.abs(a.getX() - b.getX()) < 1e-6 && Math.abs(a.getY() - b.getY()) < 1e-6
                && Math.abs(a.getWidth() - b.getWidth()) < 1e-6 && Math.abs(a.getHeight() - b.getHeight()) < 1e-6;
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        // Only FPMI_LC constraints are kept; other constraint objects are ignored.
        if (comp instanceof JComponent && constraints instanceof FPMI_LC) {
            ((JComponent) comp).putClientProperty(LC, constraints);
        }
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        if (parent instanceof JComponent) {
            Point2D p = _getPrefSize((JComponent) parent);
            // Only a stored preferred size is reported. Otherwise the container's current size is
            // returned, so it never asks to be resized.
            if (((JComponent) parent).getClientProperty(PREF_SIZE) != null) {
                return new Dimension((int) Math.round(p.getX()), (int) Math.round(p.getY()));
            }
        }
        return parent.getSize();
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
    }
}
