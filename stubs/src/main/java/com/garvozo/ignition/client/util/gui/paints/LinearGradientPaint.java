// Stand-in for the host platform: a linear gradient between two absolute points (client.util.gui.paints).
package com.garvozo.ignition.client.util.gui.paints;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class LinearGradientPaint extends MultipleGradientPaint {
    private final Point2D start;
    private final Point2D end;

    public LinearGradientPaint(float startX, float startY, float endX, float endY, float[] fractions, Color[] colors) {
        this(new Point2D.Float(startX, startY), new Point2D.Float(endX, endY), fractions, colors, CycleMethod.NO_CYCLE);
    }

    public LinearGradientPaint(Point2D start, Point2D end, float[] fractions, Color[] colors, CycleMethod cycleMethod) {
        super(fractions, colors, cycleMethod);
        this.start = new Point2D.Double(start.getX(), start.getY());
        this.end = new Point2D.Double(end.getX(), end.getY());
    }

    public Point2D getStartPoint() {
        return (Point2D) start.clone();
    }

    public Point2D getEndPoint() {
        return (Point2D) end.clone();
    }

    @Override
    protected Paint toAwtPaint(Rectangle2D userBounds) {
        Point2D e = start.equals(end) ? new Point2D.Double(end.getX() + 0.001, end.getY()) : end;
        return new java.awt.LinearGradientPaint(start, e, getFractions(), getColors(), getCycleMethod().toAwt());
    }
}
