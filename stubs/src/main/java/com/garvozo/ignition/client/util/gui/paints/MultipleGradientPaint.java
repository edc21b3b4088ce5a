// Stand-in for the host platform: a gradient of several colour stops with a cycle method; the painting is done by the JDK's gradient paints (client.util.gui.paints).
package com.garvozo.ignition.client.util.gui.paints;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public abstract class MultipleGradientPaint implements Paint {

    /** What the gradient does outside its ends. */
    public enum CycleMethod {
        /** The end colours continue. */
        NO_CYCLE,
        /** The gradient runs back and forth. */
        REFLECT,
        /** The gradient starts again. */
        REPEAT;

        java.awt.MultipleGradientPaint.CycleMethod toAwt() {
            return switch (this) {
                case REFLECT -> java.awt.MultipleGradientPaint.CycleMethod.REFLECT;
                case REPEAT -> java.awt.MultipleGradientPaint.CycleMethod.REPEAT;
                default -> java.awt.MultipleGradientPaint.CycleMethod.NO_CYCLE;
            };
        }
    }

    private final float[] fractions;
    private final Color[] colors;
    private final CycleMethod cycleMethod;

    /**
     * @param fractions the stops (0 to 1, increasing), one per colour
     * @param colors    the colours of the stops
     * @param cycleMethod what happens outside the ends (null: NO_CYCLE)
     */
    protected MultipleGradientPaint(float[] fractions, Color[] colors, CycleMethod cycleMethod) {
        if (fractions == null || colors == null || fractions.length != colors.length || fractions.length < 2) {
            throw new IllegalArgumentException("A gradient needs two or more stops, each with a colour");
        }
        this.fractions = fractions.clone();
        this.colors = colors.clone();
        this.cycleMethod = cycleMethod == null ? CycleMethod.NO_CYCLE : cycleMethod;
    }

    public float[] getFractions() {
        return fractions.clone();
    }

    public Color[] getColors() {
        return colors.clone();
    }

    public CycleMethod getCycleMethod() {
        return cycleMethod;
    }

    @Override
    public int getTransparency() {
        for (Color c : colors) {
            if (c.getAlpha() != 255) {
                return TRANSLUCENT;
            }
        }
        return OPAQUE;
    }

    /** The paint that does the painting for the current geometry, filling the user-space bounds. */
    protected abstract Paint toAwtPaint(Rectangle2D userBounds);

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                      AffineTransform xform, RenderingHints hints) {
        return toAwtPaint(userBounds).createContext(cm, deviceBounds, userBounds, xform, hints);
    }
}
