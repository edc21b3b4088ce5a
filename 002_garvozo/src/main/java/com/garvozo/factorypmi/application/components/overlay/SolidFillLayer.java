package com.garvozo.factorypmi.application.components.overlay;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Fills the whole rectangle with one translucent color.
 */
public class SolidFillLayer implements OverlayLayer {

    /**
     * This stays opaque red when the no-argument constructor is used and setColor is never called.
     */
    Color color = Color.RED;

    public SolidFillLayer(Color color, float alpha) {
        // Alpha runs from 0 to 1 and is scaled to the 0-255 channel, e.g. 0.4 gives 102.
        setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(alpha * 255)));
    }

    public SolidFillLayer() {
    }

    public void paintOverlay(JComponent comp, Graphics2D g, Rectangle rect, float animationValue) {
        // The caller's color is put back afterwards, so later painting with the same graphics is
        // not tinted.
        Color oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(rect.x, rect.y, rect.width, rect.height);
        g.setColor(oldColor);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public boolean isAnimated() {
        return false;
    }
}
