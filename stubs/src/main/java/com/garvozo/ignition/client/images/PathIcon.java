// Stand-in for the host platform: an icon that shows the image at a resource path (client.images).
package com.garvozo.ignition.client.images;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;

import javax.swing.Icon;

/**
 * Loads its image through the ImageLoader. The icon is the image's size, or the stretch size once
 * one is set, or the given default size while no image is loaded. Up to two image filters (A, then
 * B) can be applied to the image; doFilters rebuilds the filtered image.
 */
public class PathIcon implements Icon {
    private final ImageObserver observer;
    private String path;
    private final int defaultWidth;
    private final int defaultHeight;
    private boolean useCache;
    private boolean loadInBackground;
    private int stretchWidth = -1;
    private int stretchHeight = -1;
    private ImageFilter filterA;
    private ImageFilter filterB;
    private Image image;
    private Image filtered;

    public PathIcon(ImageObserver observer, String path, int width, int height) {
        this(observer, path, width, height, true, false);
    }

    public PathIcon(ImageObserver observer, String path, int width, int height, boolean useCache, boolean loadInBackground) {
        this.observer = observer;
        this.defaultWidth = width;
        this.defaultHeight = height;
        this.useCache = useCache;
        this.loadInBackground = loadInBackground;
        setPath(path);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        this.image = null;
        this.filtered = null;
    }

    private Image image() {
        if (image == null && path != null && !path.isEmpty()) {
            image = ImageLoader.getInstance().loadImage(path, useCache);
            if (image != null && !loadInBackground) {
                waitForImage(image);
            }
            filtered = null;
        }
        if (image == null) {
            return null;
        }
        if (filtered == null) {
            doFilters(false);
        }
        return filtered;
    }

    /**
     * Rebuilds the filtered image from the loaded image; with force, even when one exists.
     */
    public void doFilters(boolean force) {
        if (image == null || (filtered != null && !force)) {
            return;
        }
        ImageProducer producer = image.getSource();
        if (filterA != null) {
            producer = new FilteredImageSource(producer, filterA);
        }
        if (filterB != null) {
            producer = new FilteredImageSource(producer, filterB);
        }
        filtered = producer == image.getSource() ? image : Toolkit.getDefaultToolkit().createImage(producer);
        if (filtered != image) {
            waitForImage(filtered);
        }
    }

    public void setFilterA(ImageFilter filter) {
        this.filterA = filter;
        this.filtered = null;
    }

    public void setFilterB(ImageFilter filter) {
        this.filterB = filter;
        this.filtered = null;
    }

    public void setStretchSize(int width, int height) {
        this.stretchWidth = width;
        this.stretchHeight = height;
    }

    /** Drops the stretch size, so the icon is the image's own size again. */
    public void reset() {
        this.stretchWidth = -1;
        this.stretchHeight = -1;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setLoadInBackground(boolean loadInBackground) {
        this.loadInBackground = loadInBackground;
    }

    public int getWidth() {
        return getIconWidth();
    }

    public int getHeight() {
        return getIconHeight();
    }

    @Override
    public int getIconWidth() {
        if (stretchWidth >= 0) {
            return stretchWidth;
        }
        Image img = image();
        int w = img == null ? -1 : img.getWidth(observer);
        return w > 0 ? w : defaultWidth;
    }

    @Override
    public int getIconHeight() {
        if (stretchHeight >= 0) {
            return stretchHeight;
        }
        Image img = image();
        int h = img == null ? -1 : img.getHeight(observer);
        return h > 0 ? h : defaultHeight;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Image img = image();
        if (img != null) {
            g.drawImage(img, x, y, getIconWidth(), getIconHeight(), c);
        }
    }

    /** Blocks until the image is fully loaded (or failed). */
    public static void waitForImage(Image img) {
        if (img == null) {
            return;
        }
        MediaTracker tracker = new MediaTracker(new Component() {
        });
        tracker.addImage(img, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
