// Stand-in for the host platform: the designer's icon loader. Named icons are the PNGs under
// /images/icons/ (blank placeholders, drawn with their name's letter), root icons are resources
// under /images/; both are cached once loaded.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.common.util.LogUtil;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

public class IconUtil {

    public static final Dimension S_16 = new Dimension(16, 16);
    public static final Dimension S_24 = new Dimension(24, 24);
    public static final Dimension S_32 = new Dimension(32, 32);

    private static final String ICON_ROOT = "/images/";
    private static final String NAMED_ICONS = ICON_ROOT + "icons/";

    private static final Map<String, ImageIcon> cache = new ConcurrentHashMap<>();

    /**
     * The named icon at 16x16; null when there is no such icon.
     */
    public static ImageIcon getIcon(String name) {
        return getIcon(name, S_16);
    }

    /**
     * The named icon at the given size; null when there is no such icon. Its image is a blank
     * placeholder, so the icon is drawn as the platform's vector icons are: a rounded square with
     * the first letter of the name (an icon-only button shows).
     */
    public static ImageIcon getIcon(String name, Dimension size) {
        ImageIcon icon = load(IconUtil.class, NAMED_ICONS + name + ".png");
        return icon == null ? null : cache.computeIfAbsent(name + "@" + size.width + "x" + size.height,
                k -> lettered(name, scale(icon, size.width, size.height)));
    }

    private static ImageIcon lettered(String name, ImageIcon icon) {
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(icon.getImage(), 0, 0, w, h, null);
        new VectorIcon(name, Math.min(w, h), null).paintIcon(null, g, 0, 0);
        g.dispose();
        return new ImageIcon(img);
    }

    /**
     * The image at the path under the images root, as the platform's classes see it.
     */
    public static ImageIcon getRootIcon(String path) {
        return getRootIcon(IconUtil.class, path);
    }

    /**
     * The image at the path under the images root, as the given class's loader sees it (a module's
     * own images).
     */
    public static ImageIcon getRootIcon(Class<?> relativeTo, String path) {
        return load(relativeTo, ICON_ROOT + path);
    }

    /**
     * The root icon scaled to a square of the given size.
     */
    public static ImageIcon getRootIconScaled(String path, int size) {
        ImageIcon icon = getRootIcon(path);
        return icon == null ? null : scale(icon, size, size);
    }

    /**
     * The named icon scaled to the size (the larger side), drawn with the opacity (0 to 1); null
     * when there is no such icon.
     */
    public static ImageIcon scaleIcon(String name, int size, float opacity) {
        return scaleIcon(getIcon(name), size, opacity);
    }

    /** The icon scaled to the size (the larger side), drawn with the opacity (0 to 1). */
    public static ImageIcon scaleIcon(ImageIcon icon, int size, float opacity) {
        if (icon == null) {
            return null;
        }
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        double f = (double) size / Math.max(1, Math.max(w, h));
        int nw = Math.max(1, (int) Math.round(w * f));
        int nh = Math.max(1, (int) Math.round(h * f));
        BufferedImage img = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER,
                Math.max(0f, Math.min(1f, opacity))));
        g.drawImage(icon.getImage(), 0, 0, nw, nh, null);
        g.dispose();
        return new ImageIcon(img);
    }

    private static ImageIcon load(Class<?> relativeTo, String resource) {
        String key = relativeTo.getClassLoader() + resource;
        ImageIcon icon = cache.get(key);
        if (icon == null) {
            URL url = relativeTo.getResource(resource);
            if (url == null) {
                LogUtil.getLogger("designer.icons").warn("Icon not found: " + resource);
                return null;
            }
            icon = new ImageIcon(url);
            cache.put(key, icon);
        }
        return icon;
    }

    private static ImageIcon scale(ImageIcon icon, int width, int height) {
        if (icon.getIconWidth() == width && icon.getIconHeight() == height) {
            return icon;
        }
        return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }
}
