// Stand-in for the host platform: the client's icons. Root icons are image files of the
// platform ("ProductLogo_16x16.png", "tags/tree-folder.png"), read from the classpath under
// images/; the stand-in ships no artwork, so a file that is not there gives a blank 16x16 icon.
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.images.ImageLoader;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ClientIconUtil {
    private static final Map<String, ImageIcon> rootIcons = new ConcurrentHashMap<>();

    public static ImageIcon getRootIcon(String name) {
        return rootIcons.computeIfAbsent(name, n -> {
            Image img = ImageLoader.getInstance().loadImage("images/" + n);
            return new ImageIcon(img != null ? img : new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        });
    }

    /** The named platform icon. */
    public static Icon getIcon(String name) {
        return VectorIcons.get(name);
    }
}
