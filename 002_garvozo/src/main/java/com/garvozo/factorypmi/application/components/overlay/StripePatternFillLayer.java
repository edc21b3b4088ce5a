/*
 * Fills the overlay rectangle with diagonal two-color stripes drawn by a TexturePaint. The paint
 * is built lazily from a square tile 2 * width pixels on a side and cached. Each setter drops the
 * cache, so the next paint rebuilds it from the current colors and width. The layer is not
 * animated and ignores animationValue.
 */
package com.garvozo.factorypmi.application.components.overlay;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * An overlay layer that fills the bounds with diagonal stripes of two alternating colors.
 */
public class StripePatternFillLayer implements OverlayLayer {

    Color color1 = Color.RED;
    Color color2 = Color.BLACK;
    int width = 4;

    /**
     * Cached tile paint; null means it must be rebuilt on the next paint.
     */
    Paint paint;

    /**
     * alpha replaces each color's own alpha: 1 gives 255, and 0.4 gives Math.round(102.0) = 102.
     */
    public StripePatternFillLayer(Color color1, Color color2, float alpha) {
        setColor1(new Color(color1.getRed(), color1.getGreen(), color1.getBlue(), Math.round(alpha*255f)));
        setColor2(new Color(color2.getRed(), color2.getGreen(), color2.getBlue(), Math.round(alpha*255f)));
    }

    public StripePatternFillLayer(Color color1, Color color2) {
        setColor1(color1);
        setColor2(color2);
    }

    public StripePatternFillLayer() {
    }

    @Override
    public void paintOverlay(JComponent comp, Graphics2D g, Rectangle rect, float animationValue) {
        // The previous paint is restored after the fill so later layers drawing with the same
        // Graphics2D are not affected.
        Paint oldPaint = g.getPaint();
        if (paint == null) {
            paint = createPaint();
        }
        g.setPaint(paint);
        g.fillRect(rect.x, rect.y, rect.width, rect.height);
        g.setPaint(oldPaint);
    }

    private Paint createPaint() {
        // With the default width of 4 the tile is 8 by 8 pixels.
        BufferedImage img = new BufferedImage(2*width, 2*width, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();

        float w2 = 2f*width;
        GeneralPath path = new GeneralPath();
        // With width 4 this is the triangle (0,0), (4,0), (0,4), followed by the band (0,8),
        // (8,0), (8,4), (4,8).
        path.moveTo(0f,0f);
        path.lineTo(width, 0f);
        path.lineTo(0f, width);
        path.lineTo(0f, 0f);

        path.moveTo(0f, w2);
        path.lineTo(w2, 0f);
        path.lineTo(w2, width);
        path.lineTo(width, w2);
        path.lineTo(0f, w2);

        g.setColor(color1);
        g.fill(path);

        // Mirror the same path through the tile center for the second color
        g.translate(width, width);
        // Together with the two translations this rotates 180 degrees about the tile center, so
        // color2 fills the mirrored copy of the same shapes and the tiles join into continuous
        // stripes.
        g.transform(new AffineTransform(-1f, 0f, 0f, -1f, 0f, 0f));
        g.translate(-width, -width);
        g.setColor(color2);
        g.fill(path);

        // The texture is anchored at the origin with one tile per 2 * width square.
        Paint paint = new TexturePaint(img, new Rectangle2D.Float(0f, 0f, width * 2, width * 2));
        return paint;
    }

    public Color getColor1() {
        return color1;
    }

    public void setColor1(Color color1) {
        this.color1 = color1;
        // Clearing the cache makes the next paintOverlay rebuild the tile with the new color.
        paint =null;
    }

    public Color getColor2() {
        return color2;
    }

    public void setColor2(Color color2) {
        this.color2 = color2;
        paint = null;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
        paint =null;
    }

    @Override
    public boolean isAnimated() {
        return false;
    }
}
