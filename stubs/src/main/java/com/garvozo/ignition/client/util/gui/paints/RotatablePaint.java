// Stand-in for the host platform: a paint that turns with the shape it fills (client.util.gui.paints).
package com.garvozo.ignition.client.util.gui.paints;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public interface RotatablePaint {
    /** Rotates the paint by the angle (radians) about the anchor, from the old to the new bounds. */
    void rotatePaint(double angle, Point2D anchor, Rectangle2D oldBounds, Rectangle2D newBounds);
}
