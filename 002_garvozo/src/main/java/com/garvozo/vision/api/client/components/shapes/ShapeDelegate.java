package com.garvozo.vision.api.client.components.shapes;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public abstract class ShapeDelegate {

    /**
     * Return the current shape.
     */
    public abstract Shape getShape();

    /**
     * Alter the shape to fit in the newRect bounds.
     *
     * @param newRect
     * @return true if the alteration was supported and successful, or
     *         false if the shape needs to replaced by a path.
     */
    public abstract boolean alterShape(Rectangle2D newRect);

    /**
     * An advanced method of altering the shape, do not call unless
     * you know you understand what this does.  Can only be called
     * when the shape itself is not rotated.
     *
     * @param dX
     * @param dY
     */
    public void translateShape(double dX, double dY) {
        // The default translation moves the bounds and asks the delegate to refit itself, so it
        // only works where alterShape keeps the shape for a plain offset.
        Rectangle2D bounds = getBounds2D(getShape());
        bounds.setRect(bounds.getX() + dX,
            bounds.getY() + dY,
            bounds.getWidth(),
            bounds.getHeight());
        alterShape(bounds);
    }

    /**
     * Assuming that this shape isn't rotated, what are its
     * non-rotated bounds.
     * @param shape The shape for which the bounds is computed for.
     * @return
     */
    public Rectangle2D getBounds2D(Shape shape) {
        return shape.getBounds2D();
    }

    /**
     * Create an area for the shape in question, assuming that the
     * shape isn't rotated.  If the shape is filled, return an area
     * for the fill, otherwise, return an area for the line.  For
     * some complex drawings, this might not be the correct thing to
     * do, however for simple ops, it works pretty well.
     *
     * @param shape The shape to create the area for
     * @param strokeWidth The width of the stroke to use when creating
     *                    the area, if filled==false.
     * @param filled Is it drawn as filled?
     * @return an area for the shape
     */
    public Area createArea(Shape shape, float strokeWidth, boolean filled) {
        // A filled shape with an empty area falls through to the stroke outline, so open or
        // zero-area shapes can still be hit.
        if (filled) {
            // Filled: return an area for the filled region.
            Area area = new Area(shape);
            if (!area.isEmpty())
                return area;

        }

        // The outline width is at least 10, so thin lines keep a usable hit area.
        Stroke stroke = new BasicStroke(Math.max(10.0f, strokeWidth));
        return new Area(stroke.createStrokedShape(shape));

    }

    /**
     * The default center is the middle of the bounds; rv is reused when given, otherwise a new
     * point is created.
     */
    public Point2D getCenterpoint(Rectangle2D bounds, Point2D rv) {
        if (rv == null)
            rv = new Point2D.Double();
        rv.setLocation(bounds.getCenterX(), bounds.getCenterY());
        return rv;
    }

    /**
     * Convert this shape to a general path.
     */
    public GeneralPath convertToPath() {
        return new GeneralPath(getShape());
    }

    /**
     * True if this shape can be mirrored by simple angle manipulation.
     *
     * @return True if this shape can be mirrored by simple angle manipulation, false otherwise.
     */
    public abstract boolean isSymmetric();


    /**
     * Is this delegate rotatable?  Some shapes are only rotatable in
     * limited circumstances.
     */
    public boolean isRotatable() {
        // Non-rotatable by default; the owner then stores the angle and rotates the rendered
        // shape. Subclasses that return true must override rotate.
        return false;
    }

    public void rotate(double angle, Point2D anchor) {
        throw new UnsupportedOperationException();
    }
    
    public abstract String getToolKey();

}
