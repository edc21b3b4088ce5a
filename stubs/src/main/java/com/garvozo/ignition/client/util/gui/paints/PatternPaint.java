// Stand-in for the host platform: a repeated tile of two colours given as a bit pattern (client.util.gui.paints).
package com.garvozo.ignition.client.util.gui.paints;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.util.BitSet;
import java.util.Objects;

public class PatternPaint implements Paint {
    private final BitSet pattern;
    private final int width;
    private final int height;
    private final Color background;
    private final Color foreground;
    private transient TexturePaint texture;

    /**
     * A tile of width x height pixels repeated over the area: pixel (x, y) is the foreground when
     * bit y * width + x of the pattern is set, else the background.
     */
    public PatternPaint(BitSet pattern, int width, int height, Color background, Color foreground) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("A pattern needs a positive size");
        }
        this.pattern = (BitSet) pattern.clone();
        this.width = width;
        this.height = height;
        this.background = background;
        this.foreground = foreground;
    }

    public BitSet getPattern() {
        return (BitSet) pattern.clone();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Color getBackground() {
        return background;
    }

    public Color getForeground() {
        return foreground;
    }

    private TexturePaint texture() {
        if (texture == null) {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    Color c = pattern.get(y * width + x) ? foreground : background;
                    img.setRGB(x, y, c == null ? 0 : c.getRGB());
                }
            }
            texture = new TexturePaint(img, new Rectangle2D.Double(0, 0, width, height));
        }
        return texture;
    }

    @Override
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                      AffineTransform xform, RenderingHints hints) {
        return texture().createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    @Override
    public int getTransparency() {
        boolean opaque = background != null && foreground != null
            && background.getAlpha() == 255 && foreground.getAlpha() == 255;
        return opaque ? OPAQUE : TRANSLUCENT;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PatternPaint p && p.width == width && p.height == height && p.pattern.equals(pattern)
            && Objects.equals(p.background, background) && Objects.equals(p.foreground, foreground);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pattern, width, height, background, foreground);
    }
}
