// Stand-in for the host platform: a round (radial) gradient from one color at a center point to
// another at the distance given by the length of a radius vector.
package com.garvozo.ignition.client.util.gui;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class RoundGradientPaint implements Paint {
    private final RadialGradientPaint paint;
    private final Color centerColor;
    private final Color edgeColor;

    public RoundGradientPaint(double x, double y, Color centerColor, Point2D radius, Color edgeColor) {
        this.centerColor = centerColor;
        this.edgeColor = edgeColor;
        float r = (float) Math.max(radius.distance(0, 0), 1e-3);
        paint = new RadialGradientPaint(new Point2D.Double(x, y), r, new float[]{0f, 1f},
            new Color[]{centerColor, edgeColor});
    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                      AffineTransform xform, RenderingHints hints) {
        return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    @Override
    public int getTransparency() {
        return (centerColor.getAlpha() & edgeColor.getAlpha()) == 0xff ? OPAQUE : TRANSLUCENT;
    }
}
