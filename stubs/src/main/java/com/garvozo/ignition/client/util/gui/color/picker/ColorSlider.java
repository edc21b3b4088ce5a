// Stand-in for the host platform: color slider (client.util.gui.color.picker).
package com.garvozo.ignition.client.util.gui.color.picker;

public class ColorSlider {

    /** The checkerboard drawn behind transparent colours: 8 pixel squares of white and gray. */
    public static java.awt.Paint createCheckeredPaint() {
        return createCheckeredPaint(8, java.awt.Color.WHITE, new java.awt.Color(0xDD, 0xDD, 0xDD));
    }

    /** A checkerboard of squares of the size, in the two colours. */
    public static java.awt.Paint createCheckeredPaint(int size, java.awt.Color a, java.awt.Color b) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size * 2, size * 2,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(a);
        g.fillRect(0, 0, size * 2, size * 2);
        g.setColor(b);
        g.fillRect(size, 0, size, size);
        g.fillRect(0, size, size, size);
        g.dispose();
        return new java.awt.TexturePaint(img, new java.awt.Rectangle(0, 0, size * 2, size * 2));
    }
}
