/*
 * Paints an ellipse filling the component's inner area inset by the line width, with an optional
 * fill from createPaint, an optional outline and a centered label, rotated about its center when
 * rotation is nonzero. The remaining methods map circle-style property names onto the fill, color,
 * gradient type and gradient length held by PMIShape.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

import javax.swing.SwingUtilities;

@PropertyAmendments(
        removals = {
                @PropRemoved(value = "antialias")
        },
        renames = {}
)
public class PMICircle extends PMIShape {

    // cached for recycling
    private final Rectangle area = new Rectangle();

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Refills the shared area rectangle on each paint with the bounds inside the border
        // insets, so no Rectangle is allocated per paint.
        SwingUtilities.calculateInnerArea(this, area);

        Graphics2D g2 = ((Graphics2D) g);
        AffineTransform origTx = g2.getTransform();

        // Example: an inner area at 0,0 sized 100 by 60 with lineWidth 3 translates by 2,2 and
        // gives w 94 and h 54.
        g2.translate(area.x + lineWidth - 1, area.y + lineWidth - 1);
        int w = Math.round(area.width - (lineWidth * 2));
        int h = Math.round(area.height - (lineWidth * 2));

        // Rotates about the ellipse center: for w 94 and h 54 the pivot is 47,27.
        if (rotation != 0) {
            int halfW = (int) Math.floor(w / 2d);
            int halfH = (int) Math.floor(h / 2d);

            g2.translate(halfW, halfH);
            g2.rotate(Math.toRadians(rotation));
            g2.translate(-halfW, -halfH);
        }

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Shape shape = new Ellipse2D.Float(0, 0, w, h);

        if (isFill()) {
            // Half the larger side, 47 for the 94 by 54 example, centered at the rounded midpoint
            // 47,27.
            double radius = (Math.max(w, h) / 2d);
            g2.setPaint(createPaint(radius, Math.round(w / 2f), Math.round(h / 2f)));
            g2.fill(shape);
        }

        if (isOutline()) {
            g2.setStroke(getStroke());
            g2.setPaint(getForeground());
            g2.draw(shape);
        }

        if (label != null && label.length() > 0) {
            g2.setFont(getFont());
            g2.setColor(textColor);
            FontMetrics fm = g2.getFontMetrics();
            // Integer division centers the label horizontally and puts the baseline half an ascent
            // below the middle, which roughly centers it vertically.
            g2.drawString(label, (w / 2) - fm.stringWidth(label) / 2, (h / 2) + fm.getAscent() / 2);
        }

        // Restores the transform so later painting is not translated or rotated.
        g2.setTransform(origTx);
    }


    /*
     * Circle-specific property accessors that delegate to PMIShape.
     */
    public void setLineWidth(int lineWidth) {
        super.setLineWidth(lineWidth);
    }

    public void setFillCircle(boolean fillCircle) {
        super.setFill(fillCircle);
    }

    public boolean isFillCircle() {
        return super.isFill();
    }

    public void setFillColor(Color fillColor) {
        super.setBackground(fillColor);
    }

    public Color getFillColor() {
        return super.getBackground();
    }

    public void setOutlineColor(Color outlineColor) {
        super.setForeground(outlineColor);
    }

    public Color getOutlineColor() {
        return super.getForeground();
    }

    public void setFillGradient(boolean fillGradient) {
        // true selects gradient type 2 and false selects type 0.
        if (fillGradient) {
            super.setGradientType(2);
        } else {
            super.setGradientType(0);
        }
    }

    public void setGradientRadius(int gradientRadius) {
        // 0 maps to a length of 1.0; any other value is read as a percentage, so 50 gives 0.5.
        if (gradientRadius == 0) {
            super.setGradientLength(1.0);
        } else {
            super.setGradientLength(gradientRadius / 100d);
        }
    }
}
