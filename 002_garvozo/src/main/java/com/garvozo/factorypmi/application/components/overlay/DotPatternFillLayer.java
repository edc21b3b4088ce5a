/*
 * Fills a rectangle with a fine dot pattern in one translucent color. The pattern is built lazily
 * as a 2x2 texture and cached until the color changes.
 */
package com.garvozo.factorypmi.application.components.overlay;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class DotPatternFillLayer implements OverlayLayer {

    /**
     * Default used by the no-argument constructor until setColor is called.
     */
    Color color = Color.RED;
    Paint paint;

    public DotPatternFillLayer(Color color, float alpha) {
        // Alpha from 0 to 1 is scaled to 0 to 255, so 0.5 gives Math.round(127.5) = 128.
        setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(alpha * 255)));
    }

    public DotPatternFillLayer() {
    }

    public void paintOverlay(JComponent comp, Graphics2D g, Rectangle rect, float animationValue) {
        Paint oldPaint = g.getPaint();

        // The texture is rebuilt only after setColor has cleared the cached paint.
        if (paint == null) {
            // 2x2 checkerboard tile: colored diagonal, transparent elsewhere
            BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);

            Color col1 = color;
            Color col2 = new Color(0, 0, 0, 0);

            for (int x = 0; x < 2; x++) {
                for (int y = 0; y < 2; y++) {
                    img.setRGB(x, y, col2.getRGB());
                }
            }

            img.setRGB(0, 0, col1.getRGB());
            img.setRGB(1, 1, col1.getRGB());

            // The tile is anchored at the origin, so the dots line up across rectangles painted
            // separately.
            paint = new TexturePaint(img, new Rectangle2D.Float(0, 0, 2, 2));
        }

        g.setPaint(paint);
        g.fillRect(rect.x, rect.y, rect.width, rect.height);

        // Restores the caller's paint so later drawing on the same Graphics is unaffected.
        g.setPaint(oldPaint);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
        // Clears the cached texture so the next paint rebuilds it in the new color.
        paint = null;
    }

    public boolean isAnimated() {
        return false;
    }

}
