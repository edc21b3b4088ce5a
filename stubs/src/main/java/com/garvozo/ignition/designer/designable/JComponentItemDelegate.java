// Stand-in for the host platform: the item delegate for designs whose items are Swing components,
// with plain defaults: Swing bounds, Swing parents, children in z-order, no undo recording.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class JComponentItemDelegate implements DesignableDelegate {
    private static final String ROTATION_ANCHOR = "designable.rotation-anchor";

    public Rectangle2D getBounds(JComponent item, JComponent relativeTo, Rectangle2D rect) {
        Rectangle b = item.getBounds();
        if (rect == null) {
            rect = new Rectangle2D.Double();
        }
        rect.setRect(b.x, b.y, b.width, b.height);
        return convertRect(item, relativeTo, rect);
    }

    /**
     * Moves a rectangle given in the item's frame (its offsetting parent) into the coordinates of
     * relativeTo. An interaction layer stands for the container it shows, whose top-left is the
     * layer's origin; the container itself measures (0,0,w,h) there.
     */
    protected Rectangle2D convertRect(JComponent item, JComponent relativeTo, Rectangle2D rect) {
        if (rect == null) {
            rect = new Rectangle2D.Double();
        }
        Component reference = reference(relativeTo);
        if (item == reference) {
            rect.setRect(0, 0, rect.getWidth(), rect.getHeight());
            return rect;
        }
        Point2D off = frameOffset(item, reference);
        rect.setRect(rect.getX() + off.getX(), rect.getY() + off.getY(), rect.getWidth(), rect.getHeight());
        return rect;
    }

    /** Moves a shape given in the item's frame into the coordinates of relativeTo. */
    protected Shape convertShape(JComponent item, JComponent relativeTo, Shape shape) {
        Component reference = reference(relativeTo);
        Point2D off = item == reference ? new Point2D.Double() : frameOffset(item, reference);
        return AffineTransform.getTranslateInstance(off.getX(), off.getY()).createTransformedShape(shape);
    }

    private static Component reference(JComponent relativeTo) {
        if (relativeTo instanceof InteractionLayer) {
            DesignPanel panel = ((InteractionLayer) relativeTo).getDesignPanel();
            if (panel != null && panel.getDesignable() instanceof Component) {
                return (Component) panel.getDesignable();
            }
        }
        return relativeTo;
    }

    /** Where the origin of the item's frame lies in the reference's coordinates. */
    private Point2D frameOffset(JComponent item, Component reference) {
        Component frame = getOffsettingParent(item);
        if (frame == null) {
            frame = item.getParent();
        }
        if (frame == null || reference == null || frame == reference) {
            return new Point2D.Double();
        }
        Point p = SwingUtilities.convertPoint(frame, 0, 0, reference);
        return new Point2D.Double(p.x, p.y);
    }

    public JComponent getOffsettingParent(JComponent item) {
        Container parent = item.getParent();
        return parent instanceof JComponent ? (JComponent) parent : null;
    }

    public boolean isOffsettingParent(JComponent container) {
        return true;
    }

    public Point2D getRotationAnchor(JComponent item) {
        Object anchor = item.getClientProperty(ROTATION_ANCHOR);
        if (anchor instanceof Point2D) {
            return (Point2D) anchor;
        }
        Rectangle2D b = getBounds(item, getOffsettingParent(item), null);
        return new Point2D.Double(b.getCenterX(), b.getCenterY());
    }

    public void setRotationAnchor(JComponent item, Point2D anchor) {
        item.putClientProperty(ROTATION_ANCHOR, anchor);
    }

    public Iterator<? extends JComponent> findChildren(JComponent container) {
        return new ChildIterator(container);
    }

    public JComponent getParent(JComponent child) {
        Container parent = child.getParent();
        return parent instanceof JComponent ? (JComponent) parent : null;
    }

    public boolean isContainer(JComponent item) {
        return false;
    }

    public boolean isMovable(JComponent item) {
        return true;
    }

    public boolean isLocked(JComponent item) {
        return false;
    }

    public boolean isRotateCapable(JComponent item) {
        return false;
    }

    /** The items under the point, innermost (and front-most) first, down to the container. */
    public List<JComponent> findObjectsAt(DesignableContainer container, Point point) {
        LinkedList<JComponent> hits = new LinkedList<>();
        if (container instanceof JComponent) {
            JComponent top = (JComponent) container;
            hits.addFirst(top);
            collect(hits, top, point.x, point.y);
        }
        return hits;
    }

    private void collect(LinkedList<JComponent> hits, JComponent parent, int x, int y) {
        for (int i = parent.getComponentCount() - 1; i >= 0; i--) {
            Component c = parent.getComponent(i);
            if (c instanceof JComponent && c.isVisible() && c.getBounds().contains(x, y)) {
                hits.addFirst((JComponent) c);
                collect(hits, (JComponent) c, x - c.getX(), y - c.getY());
            }
        }
    }

    public void moveObject(JComponent item, Point2D newLocation) {
        item.setLocation((int) Math.round(newLocation.getX()), (int) Math.round(newLocation.getY()));
    }

    public void scaleObject(JComponent item, Rectangle2D newBounds) {
        item.setBounds(newBounds.getBounds());
    }

    public void rotateObject(JComponent item, double angle, Point2D anchor) {
    }

    public void setZOrderPosition(JComponent item, int position) {
        Container parent = item.getParent();
        if (parent != null) {
            parent.setComponentZOrder(item, position);
        }
    }

    public void notifyObjectsMoved(List<JComponent> items, Map<JComponent, Rectangle2D> originalBounds) {
    }

    public void notifyObjectsRotated(List<JComponent> items, double angle, Point2D anchor) {
    }

    public void copyMove(List<JComponent> items, double dX, double dY) {
    }

    public void addObject(JComponent parent, JComponent item, Rectangle2D bounds) {
        if (bounds != null) {
            item.setBounds(bounds.getBounds());
        }
        parent.add(item, 0);
    }

    /** The container's children that are components, front-most first. */
    protected static class ChildIterator implements Iterator<JComponent> {
        private final Container container;
        private int index = 0;

        public ChildIterator(Container container) {
            this.container = container;
        }

        public boolean hasNext() {
            while (index < container.getComponentCount() && !(container.getComponent(index) instanceof JComponent)) {
                index++;
            }
            return index < container.getComponentCount();
        }

        public JComponent next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return (JComponent) container.getComponent(index++);
        }
    }
}
