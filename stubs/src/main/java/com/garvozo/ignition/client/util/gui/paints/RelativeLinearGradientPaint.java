// Stand-in for the host platform: a linear gradient whose points are fractions of the bounds it fills (client.util.gui.paints).
package com.garvozo.ignition.client.util.gui.paints;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class RelativeLinearGradientPaint extends MultipleGradientPaint implements RelativePaint, RotatablePaint {
    private final Point2D.Double startPoint;
    private final Point2D.Double endPoint;
    /** The bounds given before painting; none given, the paint spans the bounds it fills. */
    private Rectangle2D bounds;

    /**
     * A gradient from the start to the end point, both given as fractions of the bounds filled
     * ((0,0) the top left, (1,1) the bottom right corner).
     */
    public RelativeLinearGradientPaint(Point2D startPoint, Point2D endPoint, float[] fractions, Color[] colors,
                                       CycleMethod cycleMethod) {
        super(fractions, colors, cycleMethod);
        this.startPoint = new Point2D.Double(startPoint.getX(), startPoint.getY());
        this.endPoint = new Point2D.Double(endPoint.getX(), endPoint.getY());
    }

    /** The start point, as fractions of the bounds; the paint's own (moving it moves the gradient). */
    public Point2D getStartPoint() {
        return startPoint;
    }

    public Point2D getEndPoint() {
        return endPoint;
    }

    @Override
    public void beforePaint(Rectangle2D bounds) {
        this.bounds = bounds.getBounds2D();
    }

    @Override
    public void rotatePaint(double angle, Point2D anchor, Rectangle2D oldBounds, Rectangle2D newBounds) {
        RelativeGeometry.rotate(startPoint, angle, anchor, oldBounds, newBounds);
        RelativeGeometry.rotate(endPoint, angle, anchor, oldBounds, newBounds);
    }

    @Override
    protected Paint toAwtPaint(Rectangle2D userBounds) {
        Rectangle2D r = bounds != null ? bounds : userBounds;
        Point2D s = RelativeGeometry.absolute(startPoint, r);
        Point2D e = RelativeGeometry.absolute(endPoint, r);
        if (s.distance(e) < 1e-6) {
            e = new Point2D.Double(e.getX() + 0.001, e.getY());
        }
        return new java.awt.LinearGradientPaint(s, e, getFractions(), getColors(), getCycleMethod().toAwt());
    }
}
