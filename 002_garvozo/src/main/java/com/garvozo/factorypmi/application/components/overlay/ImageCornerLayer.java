/*
 * Marks the top-left corner of a rectangle with a filled, outlined right triangle that holds an
 * icon. The icon can blink when an animation value drives it. The triangle is built once, at the
 * origin, from the icon size, and painting translates it to the rectangle's corner.
 */
package com.garvozo.factorypmi.application.components.overlay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class ImageCornerLayer implements OverlayLayer {

    Color fillColor;
    Color outlineColor;
    Icon icon;

    /**
     * Gap in pixels between the corner and the icon, also added to the triangle's legs.
     */
    int pad = 3;
    Shape fillShape;
    Stroke stroke = new BasicStroke(2.0f);

    boolean animated = false;

    public ImageCornerLayer(Color fillColor, Color outlineColor, String path, boolean animated) {
        // Loads the PNG from an images folder next to this class, adding the .png suffix to the
        // given name.
        this(fillColor, outlineColor, new ImageIcon(ImageCornerLayer.class.getResource("images/" + path + ".png")), animated);
    }

    public ImageCornerLayer(Color fillColor, Color outlineColor, ImageIcon icon, boolean animated) {
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
        this.icon = icon;
        this.animated = animated;

        // triangle in the top-left corner, sized to hold the icon
        GeneralPath tri = new GeneralPath();
        tri.moveTo(0, 0);
        // Legs are twice the icon size plus pad, so a 16x16 icon gives 35-pixel legs whose
        // hypotenuse clears the icon.
        tri.lineTo(icon.getIconWidth() * 2 + pad, 0);
        tri.lineTo(0, icon.getIconHeight() * 2 + pad);
        tri.closePath();
        fillShape = tri;
    }

    public void paintOverlay(JComponent comp, Graphics2D g, Rectangle rect, float animationValue) {

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.setColor(fillColor);
        // fillShape sits at the origin, so the Graphics is moved to the rectangle's corner and
        // moved back after drawing.
        g.translate(rect.x, rect.y);
        g.fill(fillShape);
        g.setColor(outlineColor);
        g.setStroke(stroke);
        g.draw(fillShape);
        g.translate(-rect.x, -rect.y);

        // when animated, the icon blinks: shown only in the second half of the cycle
        if (icon != null && (!isAnimated() || animationValue >= 0.5f) && rect.height > icon.getIconHeight() + pad && rect.width > icon.getIconWidth() + pad) {
            // Drawn only when the rectangle is larger than the icon plus pad on both axes, so a
            // 16x16 icon needs more than 19 pixels each way.
            icon.paintIcon(comp, g, rect.x + pad, rect.y + pad);
        }
    }

    public boolean isAnimated() {
        return animated;
    }

    /**
     * LayeredOverlay reads isAnimated only when this layer is added, so changing it later does not
     * start a timer there.
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }
}
