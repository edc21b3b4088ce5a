// Stand-in for the host platform: conversions between points given as fractions of bounds and
// absolute points, for the relative paints (client.util.gui.paints).
package com.garvozo.ignition.client.util.gui.paints;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

final class RelativeGeometry {
    private RelativeGeometry() {
    }

    static Point2D absolute(Point2D rel, Rectangle2D r) {
        return new Point2D.Double(r.getX() + rel.getX() * r.getWidth(), r.getY() + rel.getY() * r.getHeight());
    }

    static Point2D relative(Point2D abs, Rectangle2D r) {
        double w = r.getWidth() == 0 ? 1 : r.getWidth();
        double h = r.getHeight() == 0 ? 1 : r.getHeight();
        return new Point2D.Double((abs.getX() - r.getX()) / w, (abs.getY() - r.getY()) / h);
    }

    /** Turns the relative point about the anchor, from the old bounds into the new ones (in place). */
    static void rotate(Point2D rel, double angle, Point2D anchor, Rectangle2D oldBounds, Rectangle2D newBounds) {
        Point2D abs = absolute(rel, oldBounds);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double dx = abs.getX() - anchor.getX();
        double dy = abs.getY() - anchor.getY();
        abs.setLocation(anchor.getX() + dx * cos - dy * sin, anchor.getY() + dx * sin + dy * cos);
        rel.setLocation(relative(abs, newBounds));
    }
}
