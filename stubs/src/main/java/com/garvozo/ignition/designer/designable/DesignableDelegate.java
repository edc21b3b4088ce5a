// Stand-in for the host platform: how a designable workspace places and measures the items of
// one container.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public interface DesignableDelegate {

    /**
     * The item's bounds in the coordinates of relativeTo, written into dest when it isn't null.
     */
    Rectangle2D getBounds(JComponent item, JComponent relativeTo, Rectangle2D dest);

    /**
     * Adds the item to the parent, at the bounds when they aren't null.
     */
    void addObject(JComponent parent, JComponent item, Rectangle2D bounds);

    /** The items under the point (container coordinates), innermost first. */
    List<JComponent> findObjectsAt(DesignableContainer container, Point point);

    Iterator<? extends JComponent> findChildren(JComponent container);

    /** The item's parent in the design, or null for the top of the design. */
    JComponent getParent(JComponent child);

    /** The ancestor whose coordinates the item's position is given in. */
    JComponent getOffsettingParent(JComponent item);

    /** Whether the container's children are positioned relative to it. */
    boolean isOffsettingParent(JComponent container);

    /** Whether items can be dropped into the item. */
    boolean isContainer(JComponent item);

    boolean isMovable(JComponent item);

    boolean isLocked(JComponent item);

    boolean isRotateCapable(JComponent item);

    Point2D getRotationAnchor(JComponent item);

    void setRotationAnchor(JComponent item, Point2D anchor);

    /** Moves the item's top-left to the location (its offsetting parent's coordinates). */
    void moveObject(JComponent item, Point2D newLocation);

    /** Gives the item new bounds (its offsetting parent's coordinates). */
    void scaleObject(JComponent item, Rectangle2D newBounds);

    void rotateObject(JComponent item, double angle, Point2D anchor);

    void setZOrderPosition(JComponent item, int position);

    /** Told after items were moved or resized, with their bounds from before. */
    void notifyObjectsMoved(List<JComponent> items, Map<JComponent, Rectangle2D> originalBounds);

    void notifyObjectsRotated(List<JComponent> items, double angle, Point2D anchor);

    /** Copies the items, placed dX, dY away from them. */
    void copyMove(List<JComponent> items, double dX, double dY);
}
