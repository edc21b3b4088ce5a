// Stand-in for the host platform: fill, outline and line style for painting a handle or highlight.
// XOR colours, when given, paint that part in XOR mode so it shows on any background.
package com.garvozo.ignition.designer.designable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

public class ShapePaint {
    private final Paint fill;
    private final Paint stroke;
    private final Stroke strokeStyle;
    private final Color fillXor;
    private final Color strokeXor;
    private final boolean antialias;

    public ShapePaint(Paint fill, Paint stroke) {
        this(fill, stroke, new BasicStroke(1f));
    }

    public ShapePaint(Paint fill, Paint stroke, Stroke strokeStyle) {
        this(fill, stroke, strokeStyle, null, null);
    }

    public ShapePaint(Paint fill, Paint stroke, Stroke strokeStyle, Color fillXor, Color strokeXor) {
        this(fill, stroke, strokeStyle, fillXor, strokeXor, false);
    }

    public ShapePaint(Paint fill, Paint stroke, Stroke strokeStyle, Color fillXor, Color strokeXor, boolean antialias) {
        this.fill = fill;
        this.stroke = stroke;
        this.strokeStyle = strokeStyle;
        this.fillXor = fillXor;
        this.strokeXor = strokeXor;
        this.antialias = antialias;
    }

    /** Fills, then outlines the shape; the graphics state is left as it was. */
    public void paint(Shape shape, Graphics2D g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            if (antialias) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            if (fill != null) {
                if (fillXor != null) {
                    g2.setXORMode(fillXor);
                }
                g2.setPaint(fill);
                g2.fill(shape);
                g2.setPaintMode();
            }
            if (stroke != null) {
                if (strokeXor != null) {
                    g2.setXORMode(strokeXor);
                }
                g2.setPaint(stroke);
                if (strokeStyle != null) {
                    g2.setStroke(strokeStyle);
                }
                g2.draw(shape);
            }
        } finally {
            g2.dispose();
        }
    }
}
