// Stand-in for the host platform: a highlight that outlines a rectangle.
package com.garvozo.ignition.designer.designable.highlights;

import com.garvozo.ignition.designer.designable.DesignPanel;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

public class RectangularHighlight implements IHighlight {
    private Rectangle rectangle;
    private final Paint paint;
    private final Stroke stroke;

    /**
     * @param rect   the rectangle, in interaction layer coordinates; may be null when a subclass
     *               supplies getRectangle
     * @param ignored not read: every rectangle is taken in interaction layer coordinates (isZoomed
     *               is false) and outlined
     */
    public RectangularHighlight(Rectangle2D rect, boolean ignored, Paint paint, Stroke stroke) {
        this.rectangle = rect == null ? null : rect.getBounds();
        this.paint = paint;
        this.stroke = stroke;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    public void setRectangle(Rectangle rectangle) {
        this.rectangle = rectangle;
    }

    public boolean isZoomed() {
        return false;
    }

    protected boolean isStrokeXorMode() {
        return false;
    }

    protected Color getStrokeXorColor() {
        return Color.WHITE;
    }

    public void paint(DesignPanel panel, Graphics2D g) {
        Rectangle r = getRectangle();
        if (r == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setPaint(paint);
            if (stroke != null) {
                g2.setStroke(stroke);
            }
            if (isStrokeXorMode()) {
                g2.setXORMode(getStrokeXorColor());
            }
            g2.draw(r);
        } finally {
            g2.dispose();
        }
    }

    public Optional<String> getTooltip() {
        return Optional.absent();
    }
}
