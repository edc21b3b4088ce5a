// Stand-in for the host platform: an elliptical gradient whose center, focus and radius ends are fractions of the bounds it fills (client.util.gui.paints).
package com.garvozo.ignition.client.util.gui.paints;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class RelativeRadialGradientPaint extends MultipleGradientPaint implements RelativePaint, RotatablePaint {
    private final Point2D.Double center;
    private final Point2D.Double focus;
    private final Point2D.Double radiusWidthPoint;
    private final Point2D.Double radiusHeightPoint;
    private Rectangle2D bounds = new Rectangle2D.Double(0, 0, 1, 1);

    /**
     * An elliptical gradient: its center, focus and the ends of its two radii (width and height),
     * all given as fractions of the bounds filled.
     */
    public RelativeRadialGradientPaint(Point2D center, Point2D focus, Point2D radiusWidthPoint,
                                       Point2D radiusHeightPoint, float[] fractions, Color[] colors,
                                       CycleMethod cycleMethod) {
        super(fractions, colors, cycleMethod);
        this.center = new Point2D.Double(center.getX(), center.getY());
        this.focus = new Point2D.Double(focus.getX(), focus.getY());
        this.radiusWidthPoint = new Point2D.Double(radiusWidthPoint.getX(), radiusWidthPoint.getY());
        this.radiusHeightPoint = new Point2D.Double(radiusHeightPoint.getX(), radiusHeightPoint.getY());
    }

    public Point2D getCenter() {
        return center;
    }

    public Point2D getFocus() {
        return focus;
    }

    public Point2D getRadiusWidthPoint() {
        return radiusWidthPoint;
    }

    public Point2D getRadiusHeightPoint() {
        return radiusHeightPoint;
    }

    /** Moves the center (fractions of the bounds); the focus and radius ends move with it. */
    public void setCenter(double x, double y) {
        double dx = x - center.x;
        double dy = y - center.y;
        center.setLocation(x, y);
        focus.setLocation(focus.x + dx, focus.y + dy);
        radiusWidthPoint.setLocation(radiusWidthPoint.x + dx, radiusWidthPoint.y + dy);
        radiusHeightPoint.setLocation(radiusHeightPoint.x + dx, radiusHeightPoint.y + dy);
    }

    /** The length of the width radius within the bounds. */
    public float getRadiusWidth(Rectangle2D r) {
        return (float) RelativeGeometry.absolute(center, r).distance(RelativeGeometry.absolute(radiusWidthPoint, r));
    }

    public float getRadiusHeight(Rectangle2D r) {
        return (float) RelativeGeometry.absolute(center, r).distance(RelativeGeometry.absolute(radiusHeightPoint, r));
    }

    /** The rotation of the ellipse within the bounds: the angle of the width radius from the x axis. */
    public double getAngle(Rectangle2D r) {
        Point2D c = RelativeGeometry.absolute(center, r);
        Point2D w = RelativeGeometry.absolute(radiusWidthPoint, r);
        return Math.atan2(w.getY() - c.getY(), w.getX() - c.getX());
    }

    /** Turns the ellipse (both radii) to the angle within the bounds, keeping their lengths. */
    public void setAngle(Rectangle2D r, double angle) {
        float rw = getRadiusWidth(r);
        float rh = getRadiusHeight(r);
        place(r, angle, rw, rh);
    }

    public void setRadiusWidth(Rectangle2D r, float radius) {
        place(r, getAngle(r), radius, getRadiusHeight(r));
    }

    public void setRadiusHeight(Rectangle2D r, float radius) {
        place(r, getAngle(r), getRadiusWidth(r), radius);
    }

    /** Puts the radius ends at the lengths, the width radius at the angle, the height radius a quarter turn before it. */
    private void place(Rectangle2D r, double angle, double rw, double rh) {
        Point2D c = RelativeGeometry.absolute(center, r);
        Point2D w = new Point2D.Double(c.getX() + rw * Math.cos(angle), c.getY() + rw * Math.sin(angle));
        Point2D h = new Point2D.Double(c.getX() + rh * Math.sin(angle), c.getY() - rh * Math.cos(angle));
        radiusWidthPoint.setLocation(RelativeGeometry.relative(w, r));
        radiusHeightPoint.setLocation(RelativeGeometry.relative(h, r));
    }

    @Override
    public void beforePaint(Rectangle2D bounds) {
        this.bounds = bounds.getBounds2D();
    }

    @Override
    public void rotatePaint(double angle, Point2D anchor, Rectangle2D oldBounds, Rectangle2D newBounds) {
        RelativeGeometry.rotate(center, angle, anchor, oldBounds, newBounds);
        RelativeGeometry.rotate(focus, angle, anchor, oldBounds, newBounds);
        RelativeGeometry.rotate(radiusWidthPoint, angle, anchor, oldBounds, newBounds);
        RelativeGeometry.rotate(radiusHeightPoint, angle, anchor, oldBounds, newBounds);
    }

    @Override
    protected Paint toAwtPaint(Rectangle2D userBounds) {
        Point2D c = RelativeGeometry.absolute(center, bounds);
        Point2D f = RelativeGeometry.absolute(focus, bounds);
        float rw = Math.max(0.001f, getRadiusWidth(bounds));
        float rh = Math.max(0.001f, getRadiusHeight(bounds));
        double angle = getAngle(bounds);
        // A circle of the width radius, squeezed along the height axis and turned to the angle.
        AffineTransform tx = new AffineTransform();
        tx.translate(c.getX(), c.getY());
        tx.rotate(angle);
        tx.scale(1, rh / rw);
        tx.rotate(-angle);
        tx.translate(-c.getX(), -c.getY());
        Point2D focusInCircle;
        try {
            focusInCircle = tx.inverseTransform(f, null);
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            focusInCircle = c;
        }
        return new java.awt.RadialGradientPaint(c, rw, focusInCircle, getFractions(), getColors(),
            getCycleMethod().toAwt(), java.awt.MultipleGradientPaint.ColorSpaceType.SRGB, tx);
    }
}
