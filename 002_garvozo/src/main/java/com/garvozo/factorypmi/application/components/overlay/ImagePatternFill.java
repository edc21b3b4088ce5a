/*
 * Tiles a named PNG from the class's images folder over a rectangle at a chosen opacity. The paint
 * is created lazily on the first paint and cached until the image name changes. The alpha
 * composite, by contrast, is rebuilt as soon as the alpha changes.
 */
package com.garvozo.factorypmi.application.components.overlay;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

public class ImagePatternFill implements OverlayLayer {

    String imageName;
    Paint paint;
    float alpha = 0.5f;
    /**
     * Matches the default alpha, so the no-argument constructor paints consistently at half
     * opacity.
     */
    Composite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

    public ImagePatternFill(String image, float alpha) {
        setImageName(image);
        setAlpha(alpha);
    }

    public ImagePatternFill() {
    }

    public void paintOverlay(JComponent comp, Graphics2D g, Rectangle rect, float animationValue) {
        Paint oldPaint = g.getPaint();
        // The paint and the composite are both saved here and restored after the fill, so the
        // caller's drawing state is left as it was.
        Composite oldComposite = g.getComposite();

        if (paint == null) {
            paint = createPaint();
        }

        g.setPaint(paint);
        g.setComposite(composite);
        g.fillRect(rect.x, rect.y, rect.width, rect.height);

        g.setComposite(oldComposite);
        g.setPaint(oldPaint);
    }

    private Paint createPaint() {
        BufferedImage img;
        try {
            // The path is resolved relative to this class's package.
            URL url = getClass().getResource("images/" + imageName + ".png");
            if (url == null) {
                // A missing resource is routed to the same fallback as a read error.
                throw new IOException(imageName + " not found.");
            }

            img = ImageIO.read(url);
        }
        catch (IOException e) {
            // The fallback color is cached as the paint, so a failed load is not retried until
            // setImageName clears it.
            e.printStackTrace();
            // fall back to a solid green fill when the image can't be loaded
            return new Color(80, 255, 80);
        }

        // Whatever the image's pixel size, each tile is scaled to 16x16 and anchored at the
        // origin.
        Paint paint = new TexturePaint(img, new Rectangle2D.Float(0, 0, 16, 16));
        return paint;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
        // Clears the cached paint so the next paint loads the new image.
        paint = null;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
    }

    public boolean isAnimated() {
        return false;
    }

}
