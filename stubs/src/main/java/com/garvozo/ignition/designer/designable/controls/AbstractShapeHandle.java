// Stand-in for the host platform: a handle drawn as a small shape at a location of the interaction
// layer. Subclasses give the shape (centred on the origin) and the location (unzoomed).
package com.garvozo.ignition.designer.designable.controls;

import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.IHandle;
import com.garvozo.ignition.designer.designable.ShapePaint;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public abstract class AbstractShapeHandle implements IHandle {
    private Shape drawShape;
    /** Where the handle was last painted, in zoomed layer coordinates. */
    private Shape lastPainted;

    /** The handle's shape, centred on the origin, in screen pixels. */
    protected abstract Shape newDrawShape();

    /** Writes the handle's location (unzoomed interaction layer coordinates) into location. */
    protected abstract void position(Point2D.Double location);

    protected Shape getDrawShape() {
        if (drawShape == null) {
            drawShape = newDrawShape();
        }
        return drawShape;
    }

    /** The handle's shape placed at its location on the panel (zoomed). */
    protected Shape placedShape(DesignPanel panel) {
        Point2D.Double location = new Point2D.Double();
        position(location);
        double zoom = panel == null ? 1.0 : panel.getZoom() / 100.0;
        return AffineTransform.getTranslateInstance(location.x * zoom, location.y * zoom)
            .createTransformedShape(getDrawShape());
    }

    protected void paintHandle(DesignPanel panel, Graphics2D g, ShapePaint paint) {
        lastPainted = placedShape(panel);
        paint.paint(lastPainted, g);
    }

    public boolean contains(Point point) {
        Shape s = lastPainted != null ? lastPainted : placedShape(null);
        return s.contains(point);
    }

    public Cursor getCursor() {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    public String getStatusBarText(int inputMask) {
        return "";
    }

    public void onDragStart(double dX, double dY, int inputMask) {
    }

    public void onDrag(double dX, double dY, int inputMask) {
    }

    public void onDragEnd(double dX, double dY, int inputMask) {
    }
}
