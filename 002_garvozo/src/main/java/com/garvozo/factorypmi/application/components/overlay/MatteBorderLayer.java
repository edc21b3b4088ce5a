/*
 * Draws a rectangular border just inside a rectangle, either solid or dashed, optionally in XOR
 * mode against the component's background. When animated, the dashes can "march" along the border.
 * Every change to the width, dash or phase rebuilds the immutable BasicStroke, and the dash total
 * kept in sum sets how far one animation cycle shifts the phase.
 */
package com.garvozo.factorypmi.application.components.overlay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class MatteBorderLayer implements OverlayLayer {

    /**
     * Translucent red at alpha 0.4, used by the no-argument constructor.
     */
    Color color = new Color(1.0f, 0, 0, 0.4f);
    float width = 1.0f;
    /**
     * Null means a solid line, and also disables animation.
     */
    float[] dash = null;
    float dashPhase = 0.0f;
    Stroke stroke = new BasicStroke(width);

    boolean animated = false;
    boolean xorMode = false;

    /**
     * Total length of one dash pattern; it is 0 when solid.
     */
    float sum = 0;

    public MatteBorderLayer(Color color, float alpha, float width) {
        setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(alpha * 255)));
        this.width = width;
        // The field initializer built the stroke from the default width of 1, so it must be
        // rebuilt for the new width.
        recreateStroke();
    }

    public MatteBorderLayer(Color color, float alpha, float width, float[] dash) {
        setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(alpha * 255)));
        this.width = width;
        // setDash rebuilds the stroke too, which picks up the width set just above.
        setDash(dash);
    }

    public MatteBorderLayer() {
    }

    public void paintOverlay(JComponent comp, Graphics2D g, Rectangle rect, float animationValue) {

        // shift the dash phase over one full dash cycle to make the border "march"
        if (isAnimated()) {
            // With dash {4, 2}, sum is 6, so phase 0 gives a dash phase of 6 and phase 0.5 gives
            // 3; the stroke is rebuilt on every paint.
            setDashPhase((1.0f - animationValue) * sum);
        }

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();

        // inset by half the stroke width so the border stays inside rect
        float hw = width / 2.0f;

        // With width 2 and a 10x10 rectangle at 0,0, the shape is 8x8 at 1,1, so the stroke spans
        // exactly 0 to 10.
        Rectangle2D shape = new Rectangle2D.Float(rect.x + hw, rect.y + hw, rect.width - width, rect.height - width);

        if (isXorMode()) {
            // In XOR mode, pixels in the border color and pixels in the background color swap, so
            // drawing the same border twice restores the original pixels.
            g.setXORMode(comp.getBackground());
        }

        g.setColor(color);
        g.setStroke(stroke);

        g.draw(shape);

        if (isXorMode()) {
            // Returns to normal painting before the stroke and color are restored.
            g.setPaintMode();
        }

        g.setStroke(oldStroke);
        g.setColor(oldColor);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        recreateStroke();
    }

    private void recreateStroke() {
        // Uses butt caps, miter joins and a miter limit of 10, carrying the current dash array and
        // phase.
        stroke = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, dashPhase);
    }

    public float[] getDash() {
        return dash;
    }

    public void setDash(float[] dash) {
        this.dash = dash;

        // This local shadows the field, which is assigned once the total is complete.
        float sum = 0;
        if (dash != null) {
            for (float f : dash) {
                sum += f;
            }
        }
        this.sum = sum;

        recreateStroke();
    }

    public float getDashPhase() {
        return dashPhase;
    }

    public void setDashPhase(float dashPhase) {
        this.dashPhase = dashPhase;
        recreateStroke();
    }

    public boolean isAnimated() {
        // Animation needs a dash pattern, since a solid line has no phase to shift.
        return animated && dash != null;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public boolean isXorMode() {
        return xorMode;
    }

    public void setXorMode(boolean xorMode) {
        this.xorMode = xorMode;
    }
}
