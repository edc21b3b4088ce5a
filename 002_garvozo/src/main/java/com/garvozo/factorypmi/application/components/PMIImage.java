package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.PaintingUtils;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.binding.StyleProvider;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.model.VisionComponent;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.awt.image.RGBImageFilter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.apache.commons.lang3.StringUtils;

@PropertyAmendments(
        removals = {},
        renames = {@PropRenamed(oldName = "enabled", newName = "componentEnabled")}
)
public class PMIImage extends JLabel implements MutableDynamicPropertyProvider, StyleProvider, VisionComponent, EnabledEx, LocaleListener {

    public static final int STRETCH_OFF = 0;
    public static final int STRETCH_TO_BOUNDS = 1;
    public static final int STRETCH_TO_PARAM = 2;
    public static final int STRETCH_TO_BOUNDS_PCT = 3;

    String path = "";           // Stores the file path to the image.
    String disabledPath = "";   // Stores the file path of the image to use when the widget is disabled.
    int stretchMode = STRETCH_OFF;
    int stretchWidth = 100;
    int stretchHeight = 100;
    boolean useColorSwap = false; // Indicates whether the color should be swapped.
    boolean useTint = false;    // Indicates whether to use a tint
    Color swapFromColor = Color.black; // Stores what color should be swapped.
    Color swapToColor = Color.black;   // Stores what color will replace the swapped color.
    Color tintColor = Color.white;     // Stores what will be the tint color

    private ColorSwapFilter colorSwapFilter;
    private TintFilter tintFilter;

    int rotation = 0;  // Rotation in degrees.
    int swapThreshold = 0;  // Determines how much variance is allowed
    // so that we can catch variations of the color.

    boolean useCache = true;
    boolean loadInBackground = true;

    boolean flipHorizontal = false;
    boolean flipVertical = false;

    //-----------------------------------------------------------------------------------
    //   Equivalent to [Mouse]Cursor, but an integer for scripting
    //   Parallels the choices from java.awt.Cursor
    //-----------------------------------------------------------------------------------
    protected int cursorCode = Cursor.DEFAULT_CURSOR;


    /*---------------------------------------------------------------------------------
    /  Constructs a new PMIImage component.
    /---------------------------------------------------------------------------------*/
    public PMIImage() {
        super();

        styleListener = new StyleListener(this);
        addPropertyChangeListener(styleListener);

        setOpaque(false);
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);

        addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Resize events can come in bursts. Coalescing runs the stretch recalculation once
                // on the event thread after the burst.
                EDTUtil.coalescingInvokeLater(doLater);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }


            // One Runnable instance is kept so that repeated resizes coalesce into the same queued
            // task.
            private Runnable doLater = new Runnable() {
                @Override
                public void run() {
                    updateStretch();
                }
            };
        });
        setPreferredSize(new java.awt.Dimension(100, 100));

    }


    /**
     * Repaints when no image is supplied, otherwise defers to the default behavior.
     *
     * @param img       The image that is being updated.
     * @param infoflags Flags ...
     * @param x         X position
     * @param y         Y position
     * @param w         Width
     * @param h         Height
     * @return true when image is fetched
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        if (img == null) {
            repaint();
            return true;
        } else {
            return super.imageUpdate(img, infoflags, x, y, w, h);
        }
    }


    /**
     * Observes the enabled icon. When it loads in the background and no disabled path is set, the generated disabled
     * icon is refreshed.
     */
    private ImageObserver enabledIconObserver = new ImageObserver() {
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
            if (img == null) {
                repaint();
                return true;
            } else {
                // A background load finishing means any disabled icon generated from the old image
                // is stale. It is rebuilt only when no explicit disabled path is set, because an
                // explicit path has its own icon.
                if (loadInBackground && StringUtils.isEmpty(disabledPath))
                    EDTUtil.coalescingInvokeLater(updateDisabledIcon);
                return PMIImage.super.imageUpdate(img, infoflags, x, y, w, h);
            }
        }
    };

    private Runnable updateDisabledIcon = new Runnable() {
        @Override
        public void run() {
            // JLabel only generates a disabled icon when none is set, so it is cleared first to
            // force a new one from the current icon.
            setDisabledIcon(null);  // needs to be null before getDisabled creates the icon.
            getDisabledIcon();
        }
    };


    @Override
    public void setName(String newName) {

        String oldName = getName();

        // A Vision container may reject the new name, for example a duplicate. On a veto the name
        // is left as it was.
        if (getParent() != null && (getParent() instanceof VisionContainer)) {

            VisionContainer parent = (VisionContainer) getParent();
            try {
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            } catch (PropertyVetoException vetoed) {
                return;
            }

            super.setName(newName);
        } else {
            super.setName(newName);
        }
    }


    @Override
    public void setToolTipText(String text) {
        if (TypeUtilities.isNullOrEmpty(text)) {
            // An empty string is changed to null, because Swing treats only null as having no
            // tooltip.
            super.setToolTipText(null);   // set null so Swing doesn't handle these!
        } else {
            super.setToolTipText(text);
        }
    }


    @Override
    public String getToolTipText() {
        // The stored text is translated on every read, so a locale change is reflected without
        // resetting it.
        return TranslationUtils.t(this, super.getToolTipText());
    }


    //------------------------------------------------------------------------------
    //  Used to return the Integer representation of the Cursor Code as set
    //------------------------------------------------------------------------------
    public int getCursorCode() {
        return cursorCode;
    }


    //------------------------------------------------------------------------------
    //  setCursorCode - Expects one of the Cursor Type integers from java.awt.Cursor
    //------------------------------------------------------------------------------
    public void setCursorCode(final int cursorCode) {
        // Values outside the predefined java.awt.Cursor range are ignored without any error, and
        // the old cursor stays.
        if (cursorCode >= Cursor.DEFAULT_CURSOR && cursorCode <= Cursor.MOVE_CURSOR) {
            final int old = this.cursorCode;
            this.cursorCode = cursorCode;
            setCursor(Cursor.getPredefinedCursor(cursorCode));
            firePropertyChange("cursorCode", old, cursorCode);
        }
    }


    private boolean componentEnabled = true;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }


    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }


    @Override
    public void evaluateEnabled() {
        // The component is enabled only when the user property allows it and no permission flag
        // has disabled it.
        setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }


    /**
     * Sets the visibility and fires a "visible" property change.
     *
     * @param visible true if visible, false otherwise.
     */
    @Override
    public void setVisible(boolean visible) {
        boolean oldValue = isVisible();
        super.setVisible(visible);
        // Fired after the change. PropertyChangeSupport drops it when the old and new values are
        // equal.
        firePropertyChange("visible", oldValue, visible);
    }


    @SuppressWarnings("unused")
    public void addActionListener(ActionListener listener) {
    }


    /**
     * Helper function to aid animations.
     *
     * @return Rotation, in degrees.
     */
    public int getRotation() {
        return rotation;
    }

    /**
     * Helper function to aid animation. The rotation will be set via modulus to based in mod 360. Causes the Component to repaint after the update.
     *
     * @param newRotation Rotation, in degrees.
     */
    public void setRotation(int newRotation) {
        // The Java remainder keeps the sign, so -450 becomes -90, not 270. Either way it gives the
        // same rotation.
        rotation = newRotation % 360;
        repaint();
    }


    /**
     * An override of the JLabel paintComponent to allow rotation and flipping around the component's center. The
     * original transform is restored after painting.
     *
     * @param g Graphics context object...
     */
    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform origAT = g2.getTransform();

        // The transform is set up only when needed, so an unrotated, unflipped image paints with
        // the untouched transform.
        if (rotation != 0 || flipHorizontal || flipVertical) {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Rotation and flipping are done about the component's centre: move the origin to the
            // centre, transform, then move it back. With a width of 101, halfW is 50.
            int halfW = (int) Math.floor(getSize().getWidth() / 2);
            int halfH = (int) Math.floor(getSize().getHeight() / 2);
            g2.translate(halfW, halfH);

            if (rotation != 0) {
                g2.rotate(Math.toRadians(rotation));
            }
            if (flipHorizontal || flipVertical) {

                // A scale of -1 on an axis mirrors it about the centre that is now the origin. It
                // comes after the rotation, so it is applied in the rotated frame.
                g2.transform(new AffineTransform(
                        flipHorizontal ? -1 : 1, 0,
                        0, flipVertical ? -1 : 1,
                        0, 0));

            }
            g2.translate(-halfW, -halfH);


        }
        super.paintComponent(g);
        // Restores the original transform so that borders, children and overlays paint unrotated.
        g2.setTransform(origAT);
    }


    /**
     * Does nothing; kept for property compatibility.
     *
     * @param a
     */
    @Deprecated
    public void setAntiAlias(boolean a) {
    }


    /**
     * Gets the current image path.
     *
     * @return A string representation of the current path.
     */
    public String getPath() {
        return path;
    }


    /**
     * Sets the current image path.  This will update the displayed path icon. The Stretch mode will define how the internal image is dealt with.
     *
     * @param newPath A string representation of the new path.
     */
    public void setPath(String newPath) {

        String oldPath = path;
        // Only act on changed values.
        if (!StringUtils.equals(oldPath, newPath)) {
            path = StringUtils.defaultString(newPath);
            if (StringUtils.isEmpty(disabledPath))
                setDisabledIcon(null); // Needs to be null, otherwise getDisabledIcon returns the same disabled icon generated from the previous path.
            // An empty path clears the icon and skips the filters and stretching. The change event
            // is still fired.
            if (StringUtils.isEmpty(path)) {
                setIcon(null);
            } else {

                // If the icon has been defined before, update it, otherwise create a new one.
                PathIcon icon = (PathIcon) getIcon();
                if (icon != null)
                    icon.setPath(path);
                else {
                    // The enabled icon reports loads to enabledIconObserver, so a generated
                    // disabled icon follows the new image.
                    icon = new PathIcon(
                            enabledIconObserver,
                            path, 24, 24,
                            useCache,
                            loadInBackground);
                    setIcon(icon);
                }
                // The filters are attached again so that a new icon picks up the active swap and
                // tint settings.
                reEngageFilters();
                updateStretch();
            }
            firePropertyChange("path", oldPath, path);
        }
    }


    /**
     * When setting the icon path again, we need to ensure we include the filters as they may have been there before.
     * We can't assume it has or hasn't been just because they're using the preset path.
     */
    private void reEngageFilters() {
        setUseColorSwap(useColorSwap);
        setUseTint(useTint);
    }


    /**
     * Gets the disabled image path.
     *
     * @return A string representation of the disabled image path.
     */
    public String getDisabledPath() {
        return disabledPath;
    }


    /**
     * Sets the disabled image path. This will be the image displayed when this component's <code>Enabled</code> property is set to false.
     *
     * @param newDisabledPath A string representation of the new path.
     */
    public void setDisabledPath(String newDisabledPath) {

        this.disabledPath = newDisabledPath;

        // A null or empty disabled path drops the explicit disabled icon, and JLabel then
        // generates one from the enabled icon.
        if (disabledPath != null && !disabledPath.equals("")) {
            Icon dIcon = getDisabledIcon();
            if (dIcon instanceof PathIcon) {
                // If the existing icon was there and defined, we just update it.
                PathIcon icon = (PathIcon) getDisabledIcon();
                icon.setPath(disabledPath);
            } else {
                // Otherwise create a new one.
                PathIcon icon = new PathIcon(
                        this,
                        disabledPath, 24, 24,
                        useCache,
                        loadInBackground);
                setDisabledIcon(icon);
                reEngageFilters();
                updateStretch();
            }
        } else {
            setDisabledIcon(null);
        }
    }


    /**
     * Tell the Icon, whether to use the cache class or not, an just pass through and ignore if it's not a PathIcon.
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
        if (getIcon() instanceof PathIcon)
            ((PathIcon) getIcon()).setUseCache(useCache);
        if (getDisabledIcon() instanceof PathIcon)
            ((PathIcon) getDisabledIcon()).setUseCache(useCache);
    }


    public boolean isUseCache() {
        return useCache;
    }


    /**
     * Set whether future loads should load images in the background
     *
     * @param loadInBackground true to load in the background
     */
    public void setLoadInBackground(boolean loadInBackground) {
        this.loadInBackground = loadInBackground;
        if (getIcon() instanceof PathIcon)
            ((PathIcon) getIcon()).setLoadInBackground(loadInBackground);
        if (getDisabledIcon() instanceof PathIcon)
            ((PathIcon) getDisabledIcon()).setLoadInBackground(loadInBackground);
    }


    public boolean isLoadInBackground() {
        return loadInBackground;
    }


    protected void updateStretch() {
        // Every stretch mode starts from the enabled icon. With no enabled icon, nothing happens,
        // not even to the disabled icon.
        PathIcon icon = (PathIcon) getIcon();
        PathIcon disabledIcon = getDisabledPathIcon();

        if (icon != null) {

            switch (getStretchMode()) {

                case STRETCH_OFF:
                    icon.reset();
                    if (disabledIcon != null)
                        disabledIcon.reset();
                    break;

                case STRETCH_TO_BOUNDS:
                    icon.setStretchSize(getWidth(), getHeight());
                    if (disabledIcon != null)
                        disabledIcon.setStretchSize(getWidth(), getHeight());
                    break;

                case STRETCH_TO_PARAM:
                    icon.setStretchSize(stretchWidth, stretchHeight);
                    if (disabledIcon != null)
                        disabledIcon.setStretchSize(stretchWidth, stretchHeight);
                    break;

                case STRETCH_TO_BOUNDS_PCT:
                    // Stretch width and height are percentages of the component size. A 200x80
                    // component at 50 and 100 gives 100x80, truncated to whole pixels.
                    icon.setStretchSize((int) (getWidth() * (stretchWidth / 100d)),
                            (int) (getHeight() * (stretchHeight / 100d)));
                    if (disabledIcon != null)
                        disabledIcon.setStretchSize(
                                (int) (getWidth() * (stretchWidth / 100d)),
                                (int) (getHeight() * (stretchHeight / 100d)));
                    break;
            }

            // With no explicit disabled PathIcon, the generated disabled icon is rebuilt so it
            // matches the newly stretched image.
            if (disabledIcon == null) {
                setDisabledIcon(null);  // needs to be null before getDisabled creates the icon, otherwise this will return the previous disabled icon and no reload will occur.
                getDisabledIcon();
            }

        }
    }


    /**
     * Turns on stretching to make the image take up the bounds of the component.
     *
     * @param s true for stretching; false leaves the stretch mode unchanged.
     */
    @Deprecated
    public void setStretch(boolean s) {
        // Passing false never turns stretching off.
        if (s)
            setStretchMode(STRETCH_TO_BOUNDS);
    }


    @Override
    public void localeChanged(Locale newLocale) {
        Border border = getBorder();
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder) border).localeChanged(newLocale);
        }
    }


    /**
     * Used to swap a color out with another REALLY quick.
     */
    private static class ColorSwapFilter extends RGBImageFilter {

        /**
         * These fields are reused as scratch space for every pixel, so one instance must not
         * filter two images at the same time.
         */
        private int from;
        private int to;
        private int threshold = 0;
        private int fa, fr, fg, fb;
        private float ta, tr, tg, tb;
        private int pa, pr, pg, pb;
        private int distA, distR, distG, distB;


        public ColorSwapFilter(Color from, Color to, int variance) {
            // The filter looks only at the colour value, never at x or y, so it may be applied to
            // the palette of an indexed image instead of every pixel.
            canFilterIndexColorModel = true;

            setFrom(from);
            setTo(to);
            setThreshold(variance);
        }


        @SuppressWarnings("ConstantConditions")
        @Override
        public int filterRGB(int x, int y, int rgb) {
            // An exact ARGB match, alpha included, is always replaced outright, even when the
            // threshold is 0.
            if (rgb == from) { // We have a match!
                return to;
            } else if ((threshold > 0)) {

                // Deconstruct the pixel value
                pa = ((rgb >> 24) & 0xff);
                pr = ((rgb >> 16) & 0xff);
                pg = ((rgb >> 8) & 0xff);
                pb = (rgb & 0xff);

                // Check the distance to the from color
                distA = Math.abs(pa - fa);
                distR = Math.abs(pr - fr);
                distG = Math.abs(pg - fg);
                distB = Math.abs(pb - fb);

                // Integer average of the channel distances
                int avgDist = (distA + distR + distG + distB) / 4;

                // Blend toward the target color when within the threshold.
                if (avgDist <= threshold) { // Perform Swap

                    // Find out how much we need to blend.
                    float alpha = (float) (threshold - avgDist) / (float) threshold;
                    // At avgDist == threshold alpha is 0 and the pixel's own channels are kept,
                    // though it is still repacked below. Division by threshold is reached only
                    // when threshold > 0, so it never divides by zero.
                    if (alpha != 0) {

                        // Perform blend (interpolation)
                        float aInv = 1f - alpha;
                        // The target channels are pre-scaled to 0..1 in setTo, so the pixel
                        // channel is scaled the same way before interpolating and the result is
                        // scaled back to 0..255. Truncation by the int cast can lower a channel by
                        // one.
                        pa = (int) ((alpha * ta + aInv * (pa / 255f)) * (255f));
                        pr = (int) ((alpha * tr + aInv * (pr / 255f)) * (255f));
                        pg = (int) ((alpha * tg + aInv * (pg / 255f)) * (255f));
                        pb = (int) ((alpha * tb + aInv * (pb / 255f)) * (255f));
                    }
                    // Repacks the channels as ARGB, alpha in the top byte. Every channel stays
                    // within 0..255, so no shift spills into its neighbour.
                    return (((((pa << 8) | pr) << 8) | pg) << 8) | pb;
                }
            }
            return rgb;
        }


        /**
         * Caches the from colour's channels as 0..255 integers so filterRGB does not unpack them
         * for every pixel.
         */
        void setFrom(Color c) {
            from = c.getRGB();
            fa = ((from >> 24) & 0xff);
            fr = ((from >> 16) & 0xff);
            fg = ((from >> 8) & 0xff);
            fb = (from & 0xff);
        }


        /**
         * The to colour is kept both as packed ARGB for exact matches and as 0..1 fractions for
         * blending.
         */
        void setTo(Color c) {
            to = c.getRGB();
            ta = ((to >> 24) & 0xff) / 255f;
            tr = ((to >> 16) & 0xff) / 255f;
            tg = ((to >> 8) & 0xff) / 255f;
            tb = (to & 0xff) / 255f;
        }


        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }
    }


    /**
     * Used to tint an image with a color.
     */
    private static class TintFilter extends RGBImageFilter {

        private float tA, tR, tG, tB;


        public TintFilter(Color color) {
            // A null colour falls back to white, so setColor always has a colour to unpack.
            if (color == null)
                color = Color.white;
            // Tinting depends only on the colour value, so palette filtering is allowed here as
            // well.
            canFilterIndexColorModel = true;
            setColor(color);
        }


        @Override
        public int filterRGB(int x, int y, int rgba) {
            return PaintingUtils.tint(rgba, tR, tG, tB, tA);
        }


        /**
         * Stores the colour as four channel fractions in 0..1, alpha included, for
         * PaintingUtils.tint.
         */
        public void setColor(Color c) {
            int rgb = c.getRGB();
            tA = ((rgb >> 24) & 0xff) / 255f;
            tR = ((rgb >> 16) & 0xff) / 255f;
            tG = ((rgb >> 8) & 0xff) / 255f;
            tB = (rgb & 0xff) / 255f;
        }
    }


    /**
     * Returns the surface swap from color setup on the PMI image.  This color is what will be swapped out for another color within the image.
     *
     * @return The currently set color to swap.
     */
    public Color getSwapFromColor() {
        return swapFromColor;
    }


    /**
     * Returns the surface swap to color setup on the PMI image.  This color is what will be replacing the swapped color within the image.
     *
     * @return The currently set color to replace with.
     */
    public Color getSwapToColor() {
        return swapToColor;
    }


    /**
     * Returns the current tint color.  When tinting an image, this color is what tints the image.
     *
     * @return The current tint color.
     */
    public Color getTintColor() {
        return tintColor;
    }


    /**
     * Returns if the paint function will swap colors.  The true or false will determine if a color will be swapped when painting.
     *
     * @return True or false, indicating to swap colors.
     */
    public boolean isUseColorSwap() {
        return useColorSwap;
    }


    /**
     * Returns if the paint function will tint the image.
     *
     * @return True or false, indicating to tint the image.
     */
    public boolean isUseTint() {
        return useTint;
    }


    /**
     * Sets the color to be swapped out of the image.
     *
     * @param color The color to swap.
     */
    public void setSwapFromColor(Color color) {
        // Identity is compared, not equals, so an equal but separate Color object still fires an
        // event. A null colour is ignored.
        if (color != null && swapFromColor != color) {
            Color old = swapFromColor;
            swapFromColor = color;
            PathIcon icon = (PathIcon) getIcon();
            PathIcon dIcon = getDisabledPathIcon();

            // The filter is updated only while swapping is on. Otherwise the new colour takes
            // effect when setUseColorSwap creates a filter.
            if (useColorSwap && colorSwapFilter != null) {
                colorSwapFilter.setFrom(swapFromColor);
                if (icon != null)
                    icon.doFilters(true);
                if (dIcon != null)
                    dIcon.doFilters(true);
            }
            firePropertyChange("swapFromColor", old, color);
        }
    }


    /**
     * Sets the color to replace with.
     *
     * @param color The color to set to replace with.
     */
    public void setSwapToColor(Color color) {
        if (color != null && swapToColor != color) {
            Color old = swapToColor;
            swapToColor = color;
            PathIcon icon = (PathIcon) getIcon();
            PathIcon dIcon = getDisabledPathIcon();

            if (useColorSwap && colorSwapFilter != null) {
                colorSwapFilter.setTo(swapToColor);
                if (icon != null)
                    icon.doFilters(true);
                if (dIcon != null)
                    dIcon.doFilters(true);
            }
            firePropertyChange("swapToColor", old, color);
        }
    }


    /**
     * Gets the threshold of when to perform the swap of a whole range pix value or to just find an exact. Allowable values range from 0 which means that it must be an exact swapFrom value, up to 255 which lets every pixel blend toward the swapTo color.  Defaults to 0.
     *
     * @return An int of the overall threshold to perform the swap.
     */
    public int getSwapThreshold() {
        return swapThreshold;
    }


    /**
     * Sets the threshold of when to perform the swap of a whole range pix value or to just find an exact. Allowable values range from 0 which means that it must be an exact swapFrom value, up to 255 which lets every pixel blend toward the swapTo color.  Defaults to 0. Supply a value of any less or higher value than the valid range will assign the closest of extreme to the swapThreshold.
     *
     * @param swapThreshold The threshold to perform the swap of. 0 being exact, or 255 being everything.
     */
    public void setSwapThreshold(int swapThreshold) {

        // Clamped to 0..255, the range of the average channel distance. At 255 every pixel is
        // within the threshold.
        if (swapThreshold < 0)
            swapThreshold = 0;
        else if (swapThreshold > 255)
            swapThreshold = 255;

        this.swapThreshold = swapThreshold;
        PathIcon icon = (PathIcon) getIcon();
        PathIcon dIcon = getDisabledPathIcon();

        if (useColorSwap && colorSwapFilter != null) {
            colorSwapFilter.setThreshold(swapThreshold);
            if (icon != null)
                icon.doFilters(true);
            if (dIcon != null)
                dIcon.doFilters(true);
        }
    }


    /**
     * Sets the current tint color to be used to tint the image. This color defines the tint used when tinting the image.
     *
     * @param color The color to use when tinting the image.
     */
    public void setTintColor(Color color) {
        // Uses equals, unlike the swap colour setters. The argument is passed to equals before its
        // null check, which is harmless because tintColor is never null here.
        if (!tintColor.equals(color) && color != null) {
            Color old = tintColor;
            tintColor = color;
            PathIcon icon = (PathIcon) getIcon();
            PathIcon dIcon = getDisabledPathIcon();

            if (useTint && tintFilter != null) {
                tintFilter.setColor(tintColor);
                if (icon != null)
                    icon.doFilters(true);
                if (dIcon != null)
                    dIcon.doFilters(true);
            }
            firePropertyChange("tintColor", old, color);
        }
    }


    /**
     * Sets whether to swap colors or not. This sets a flag to either use or ignore the swapFrom color and the swapTo color.
     *
     * @param enabled The value to set for using the color swap.
     */
    public void setUseColorSwap(boolean enabled) {

        boolean old = useColorSwap;
        useColorSwap = enabled;
        PathIcon icon = (PathIcon) getIcon();
        PathIcon dIcon = getDisabledPathIcon();

        // The swap filter is set on or removed from both the enabled and the disabled icon.
        if (enabled) {

            // A swap filter is built only when there is an icon to attach it to. Otherwise
            // colorSwapFilter can stay null while swapping is on.
            if (icon != null || dIcon != null)
                colorSwapFilter = new ColorSwapFilter(swapFromColor, swapToColor, swapThreshold);

            if (icon != null)
                icon.setFilterA(colorSwapFilter);

            if (dIcon != null)
                dIcon.setFilterA(colorSwapFilter);
        } else {
            if (icon != null)
                icon.setFilterA(null);
            if (dIcon != null)
                dIcon.setFilterA(null);
            // Dropped along with the flag, so the colour setters do not refilter through a
            // detached filter.
            colorSwapFilter = null;
        }
        firePropertyChange("useColorSwap", old, enabled);
    }


    /**
     * Tries to get the PathIcon from the disabled Icon.
     *
     * @return The pathIcon object if there is one otherwise null.
     */
    private PathIcon getDisabledPathIcon() {
        Icon icon = getDisabledIcon();
        if (icon != null && icon instanceof PathIcon)
            return (PathIcon) icon;
        else
            return null;
    }


    /**
     * Sets whether to tint the image or not.  This sets a flag to either use or ignore the tint color.
     *
     * @param enabled The value for setting to use the tint.
     */
    public void setUseTint(boolean enabled) {
        boolean old = useTint;
        useTint = enabled;

        PathIcon icon = (PathIcon) getIcon();
        PathIcon dIcon = getDisabledPathIcon();

        // The tint filter is set on or removed from both the enabled and the disabled icon.
        if (enabled && tintColor != null) {

            // A new filter is made on every call. The old one is left in tintFilter when tinting
            // is turned off.
            tintFilter = new TintFilter(tintColor);

            if (icon != null)
                icon.setFilterB(tintFilter);
            if (dIcon != null)
                dIcon.setFilterB(tintFilter);
        } else {
            if (icon != null)
                icon.setFilterB(null);
            if (dIcon != null)
                dIcon.setFilterB(null);
        }

        firePropertyChange("useTint", old, enabled);
    }


    public int getStretchHeight() {
        return stretchHeight;
    }


    public void setStretchHeight(int stretchHeight) {
        if (this.stretchHeight != stretchHeight) {
            int old = this.stretchHeight;
            this.stretchHeight = stretchHeight;
            updateStretch();
            firePropertyChange("stretchHeight", old, stretchHeight);
        }
    }


    public int getStretchMode() {
        return stretchMode;
    }


    // No property change is fired for stretchMode, unlike stretchWidth and stretchHeight.
    public void setStretchMode(int stretchMode) {
        if (this.stretchMode != stretchMode) {
            this.stretchMode = stretchMode;
            updateStretch();
        }
    }


    public int getStretchWidth() {
        return stretchWidth;
    }


    public void setStretchWidth(int stretchWidth) {
        if (this.stretchWidth != stretchWidth) {
            int old = this.stretchWidth;
            this.stretchWidth = stretchWidth;
            updateStretch();
            firePropertyChange("stretchWidth", old, stretchWidth);
        }
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
        repaint();
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
        repaint();
    }

    //---- Dynamic Property Implementation ------------
    // Dynamic Properties
    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;


    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }


    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> properties) {
        dynamicProps = properties;
    }


    public void setPropertyValue(String propName, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, propName, value);
    }


    public Object getPropertyValue(String propName) {
        return DynamicPropertyUtil.getPropertyValue(this, propName);
    }


    public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }


    public boolean isPropertyDefined(String key) {
        return DynamicPropertyUtil.isPropertyDefined(this, key);
    }


    private QualityCode quality = null;


    public QualityCode getQuality() {
        return quality;
    }


    public int getDataQuality() {
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }


    public void setDataQuality(int rawValue) {

    }


    public void setQuality(QualityCode newValue) {
        QualityCode oldQuality = quality;
        quality = newValue;
        // Fired under the name dataQuality but carries QualityCode values, not the int from
        // getDataQuality.
        firePropertyChange("dataQuality", oldQuality, newValue);
        repaint();
    }


    public void updateQuality(String sourcePropName, QualityCode value) {
        OverlayUtility.updateQuality(this, sourcePropName, value);
    }


    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        // Paints the quality overlay after the children, so it is drawn on top of them.
        OverlayUtility.paintOverlay(this, g);
    }


    //---- Style Implementation Code ------------------
    // Styles

    private StyleListener styleListener = null;
    private Dataset styles = null;


    public Dataset getStyles() {
        return styles;
    }


    public void setStyles(Dataset value) {
        Dataset oldDS = styles;
        styles = value;
        firePropertyChange("styleDataSet", oldDS, styles);
    }

    // VisionComponent Interface
    protected VisionClientContext context;


    // The context is set before componentRunning fires, so listeners can already use it.
    public final void startupComponent(VisionClientContext context) {
        this.context = context;
        firePropertyChange("componentRunning", false, true);
    }


    public final void shutdownComponent() {
        // Fired before the context is cleared, so listeners can still reach it while shutting
        // down.
        firePropertyChange("componentRunning", true, false);
        this.context = null;
    }


    public VisionClientContext getAppContext() {
        return context;
    }

}
