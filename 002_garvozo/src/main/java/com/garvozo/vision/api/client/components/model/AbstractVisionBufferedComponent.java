package com.garvozo.vision.api.client.components.model;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

/**
 * <p>
 *     A class with common behaviors for buffered components.  A buffered component rasterizes its contents during a paint event, for faster subsequent repaints.
 * </p>
 * <p>
 *     All subclasses have to do is implement the drawBuffer method.
 * </p>
 * <p>
 *     Make it a rule to always call repaintAndInvalidateBuffer, unless you know for sure that your size or content has not changed.
 * </p>
 *
 */
public abstract class AbstractVisionBufferedComponent extends AbstractVisionComponent {

    /**
     * Whether the buffered image is valid or not, for painting purposes.
     */
    protected transient boolean cacheValid = false;

    /**
     * The cached (rasterized) image, created on paint.
     */
    protected transient BufferedImage cachedImg = null;

    /**
     * Temp bounds rect holding the inner area of the component, reused in paintComponent.
     */
    protected transient Rectangle rect = null;

    /**
     * Controls the opaqueness of the painted buffer.  If false (the default), the painted buffer will only be alpha enabled when the component is not opaque.  If true, the painted buffer will always be alpha enabled, with all the resource/downscaling consequences.
     */
    protected boolean useAlphaEnabledImage = false;


    /**
     * <p>
     *     Relies on the abstract drawBuffer method to actually paint stuff onto the buffer.
     * </p>
     *
     * @param gOld the graphics context, from superclass painting (panels and such)
     */
    @Override
    protected void paintComponent(Graphics gOld) {
        //check to see that our image matches any changes
        rect=SwingUtilities.calculateInnerArea(this, rect);
        if (rect.width <= 0 || rect.height <= 0) {
            return;
        }

        /*if certain properties have changed:
        *  1. the image cache is non existent
        *  2. the image cache is the wrong size
        *  3. a cache invalidation operation occurred
        * force us to regenerate our buffer.
        */

        if (!cacheValid || cachedImg == null || cachedImg.getHeight() != rect.height || cachedImg.getWidth() != rect.width) {
            // A buffer without alpha starts with every pixel black. A component that is not opaque
            // therefore needs ARGB so unpainted areas stay transparent.
            int type;
            if (isOpaque() && !useAlphaEnabledImage) {
                type = BufferedImage.TYPE_INT_RGB;
            } else {
                type = BufferedImage.TYPE_INT_ARGB;
            }
            // A fresh image is allocated on every invalidation, even when the size is unchanged. A
            // zero width or height, such as an inner area eaten by a border, would make this
            // constructor throw IllegalArgumentException, so such an area is skipped above.
            cachedImg = new BufferedImage(rect.width, rect.height, type);
            Graphics2D imgG = cachedImg.createGraphics();

            // drawBuffer paints at origin 0,0 in inner-area coordinates. The offset to rect.x,
            // rect.y is applied only when the image is drawn below.
            drawBuffer(imgG, rect.width, rect.height);
            // Disposed right after drawing, so a subclass must not keep g2d beyond drawBuffer.
            imgG.dispose();
            // Set only after drawBuffer returns. An exception while drawing leaves the cache
            // invalid, so the next paint tries again.
            cacheValid = true;
        }

        //NOT super.paintComponent -- only the buffered image is painted
        gOld.drawImage(cachedImg, rect.x, rect.y, null);
    }

    /**
     * Draws the contents of the buffer of the specified dimension.  This Graphics2D is a one shot deal - it should not be used for any more than creating this one buffer.
     * @param g2d the graphics we are to paint with.  nothing we do here should interfere with anything else.
     * @param width the width buffer to generate
     * @param height the height that the buffer is to be, in pixels
     */
    protected abstract void drawBuffer(Graphics2D g2d, int width, int height);

    /**
     * <p>
     * Subclasses should call this method when the generated image is no longer valid.  This method does not require that the image immediately be re-rasterized, but making this call does mean that we will make no assumptions about the validity of the cached image if we are painted immediately after a call to invalidateBuffer.  If this method is called from within paintComponent, results are unpredictable.
     * </p>
     * This method must be called in the AWT thread, although this is probably not enforceable.
     */
    protected void invalidateBuffer() {
        // Only clears the flag and does not repaint. The new content appears at the next paint,
        // whatever triggers it.
        cacheValid = false;
    }

    /**
     * This method should be called whenever a change is made that would make the cached image invalid, so
     * as to ensure the proper recreation of the cached image
     */
    protected void repaintAndInvalidateBuffer() {
        cacheValid = false;
        repaint();
    }
}
