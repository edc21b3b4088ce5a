// Stand-in for the host platform: selection controls with eight resize handles around the
// selection. Dragging a handle scales every selected item within the selection's bounds; the end of
// the drag reports the old bounds to the delegate (which records the undo).
package com.garvozo.ignition.designer.designable.controls;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IHandle;
import com.garvozo.ignition.designer.designable.ShapePaint;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class ScaleControls extends AbstractSelectionControls {
    private static final int[] SIDES = {
        SwingConstants.NORTH_WEST, SwingConstants.NORTH, SwingConstants.NORTH_EAST, SwingConstants.EAST,
        SwingConstants.SOUTH_EAST, SwingConstants.SOUTH, SwingConstants.SOUTH_WEST, SwingConstants.WEST};

    @Override
    public void initialize(DesignPanel panel, DesignableContainer container, DesignableDelegate delegate, List<JComponent> selection) {
        super.initialize(panel, container, delegate, selection);
        for (int side : SIDES) {
            IHandle h = newHandle(side);
            if (h != null) {
                handles.add(h);
            }
        }
    }

    /** The handle for a side or corner (a SwingConstants direction). */
    protected IHandle newHandle(int side) {
        switch (side) {
            case SwingConstants.NORTH:
                return new NResizeHandle(this, DEFAULT_PAINT, DEFAULT_HOVER_PAINT);
            case SwingConstants.SOUTH:
                return new SResizeHandle(this, DEFAULT_PAINT, DEFAULT_HOVER_PAINT);
            case SwingConstants.EAST:
                return new EResizeHandle(this, DEFAULT_PAINT, DEFAULT_HOVER_PAINT);
            case SwingConstants.WEST:
                return new WResizeHandle(this, DEFAULT_PAINT, DEFAULT_HOVER_PAINT);
            case SwingConstants.NORTH_EAST:
                return new ResizeHandle(this, DEFAULT_PAINT, DEFAULT_HOVER_PAINT, true, false, false, true);
            case SwingConstants.NORTH_WEST:
                return new ResizeHandle(this, DEFAULT_PAINT, DEFAULT_HOVER_PAINT, true, false, true, false);
            case SwingConstants.SOUTH_EAST:
                return new ResizeHandle(this, DEFAULT_PAINT, DEFAULT_HOVER_PAINT, false, true, false, true);
            case SwingConstants.SOUTH_WEST:
                return new ResizeHandle(this, DEFAULT_PAINT, DEFAULT_HOVER_PAINT, false, true, true, false);
            default:
                return null;
        }
    }

    /**
     * Moves the given edges of the selection's bounds by the drag and scales every selected item
     * into the new bounds, keeping its place within them.
     */
    public static class ResizeHandle extends AbstractShapeHandle {
        protected final AbstractSelectionControls controls;
        private final ShapePaint paint;
        private final ShapePaint hoverPaint;
        private final boolean top, bottom, left, right;

        private Rectangle2D startRect;
        private final Map<JComponent, Rectangle2D> startLayer = new LinkedHashMap<>();
        private final Map<JComponent, Rectangle2D> startLocal = new LinkedHashMap<>();

        public ResizeHandle(AbstractSelectionControls controls, ShapePaint paint, ShapePaint hoverPaint,
                            boolean top, boolean bottom, boolean left, boolean right) {
            this.controls = controls;
            this.paint = paint;
            this.hoverPaint = hoverPaint;
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }

        protected Shape newDrawShape() {
            return new Rectangle(-3, -3, 7, 7);
        }

        protected void position(Point2D.Double location) {
            Rectangle2D r = controls.selectionRect();
            if (r == null) {
                return;
            }
            double x = left ? r.getMinX() : right ? r.getMaxX() : r.getCenterX();
            double y = top ? r.getMinY() : bottom ? r.getMaxY() : r.getCenterY();
            location.setLocation(x, y);
        }

        public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
            paintHandle(controls.panel, g, mouseOver || drag ? hoverPaint : paint);
        }

        @Override
        public Cursor getCursor() {
            if ((top || bottom) && !(left || right)) {
                return Cursor.getPredefinedCursor(top ? Cursor.N_RESIZE_CURSOR : Cursor.S_RESIZE_CURSOR);
            }
            if ((left || right) && !(top || bottom)) {
                return Cursor.getPredefinedCursor(left ? Cursor.W_RESIZE_CURSOR : Cursor.E_RESIZE_CURSOR);
            }
            if (top) {
                return Cursor.getPredefinedCursor(left ? Cursor.NW_RESIZE_CURSOR : Cursor.NE_RESIZE_CURSOR);
            }
            return Cursor.getPredefinedCursor(left ? Cursor.SW_RESIZE_CURSOR : Cursor.SE_RESIZE_CURSOR);
        }

        public void onDragStart(double dX, double dY, int inputMask) {
            startRect = getBoundingRect(controls.panel, controls.delegate, controls.selection, null);
            startLayer.clear();
            startLocal.clear();
            for (JComponent item : controls.selection) {
                startLayer.put(item, controls.delegate.getBounds(item, controls.panel.getInteractionLayer(), null));
                startLocal.put(item, localBounds(controls.delegate, item));
            }
            onDrag(dX, dY, inputMask);
        }

        public void onDrag(double dX, double dY, int inputMask) {
            if (startRect == null) {
                return;
            }
            double x1 = startRect.getMinX(), y1 = startRect.getMinY();
            double x2 = startRect.getMaxX(), y2 = startRect.getMaxY();
            if (left) {
                x1 = Math.min(controls.panel.snapPoint(x1 + dX, 'x'), x2);
            }
            if (right) {
                x2 = Math.max(controls.panel.snapPoint(x2 + dX, 'x'), x1);
            }
            if (top) {
                y1 = Math.min(controls.panel.snapPoint(y1 + dY, 'y'), y2);
            }
            if (bottom) {
                y2 = Math.max(controls.panel.snapPoint(y2 + dY, 'y'), y1);
            }
            double sx = startRect.getWidth() == 0 ? 1 : (x2 - x1) / startRect.getWidth();
            double sy = startRect.getHeight() == 0 ? 1 : (y2 - y1) / startRect.getHeight();

            for (JComponent item : controls.selection) {
                Rectangle2D layer = startLayer.get(item);
                Rectangle2D local = startLocal.get(item);
                double nx = x1 + (layer.getX() - startRect.getX()) * sx;
                double ny = y1 + (layer.getY() - startRect.getY()) * sy;
                // back from layer coordinates to the item's own frame
                double ox = layer.getX() - local.getX();
                double oy = layer.getY() - local.getY();
                controls.delegate.scaleObject(item,
                    new Rectangle2D.Double(nx - ox, ny - oy, layer.getWidth() * sx, layer.getHeight() * sy));
            }
            ((Component) controls.container).validate(); // a resized item lays out its contents before it paints
            controls.panel.getInteractionLayer().repaint();
        }

        public void onDragEnd(double dX, double dY, int inputMask) {
            if (startRect != null) {
                controls.delegate.notifyObjectsMoved(controls.selection, new LinkedHashMap<>(startLocal));
                startRect = null;
            }
        }
    }

    /** The item's bounds in the frame its position is given in (its offsetting parent). */
    static Rectangle2D localBounds(DesignableDelegate delegate, JComponent item) {
        JComponent frame = delegate.getOffsettingParent(item);
        return frame == null
            ? delegate.getBounds(item, item, null)
            : delegate.getBounds(item, frame, null);
    }

    public static class NResizeHandle extends ResizeHandle {
        public NResizeHandle(AbstractSelectionControls controls, ShapePaint paint, ShapePaint hoverPaint) {
            super(controls, paint, hoverPaint, true, false, false, false);
        }
    }

    public static class SResizeHandle extends ResizeHandle {
        public SResizeHandle(AbstractSelectionControls controls, ShapePaint paint, ShapePaint hoverPaint) {
            super(controls, paint, hoverPaint, false, true, false, false);
        }
    }

    public static class EResizeHandle extends ResizeHandle {
        public EResizeHandle(AbstractSelectionControls controls, ShapePaint paint, ShapePaint hoverPaint) {
            super(controls, paint, hoverPaint, false, false, false, true);
        }
    }

    public static class WResizeHandle extends ResizeHandle {
        public WResizeHandle(AbstractSelectionControls controls, ShapePaint paint, ShapePaint hoverPaint) {
            super(controls, paint, hoverPaint, false, false, true, false);
        }
    }
}
