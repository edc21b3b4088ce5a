// Stand-in for the host platform: a project browser icon, loaded from a path under the images root;
// a blank 16x16 icon when the image is not there.
package com.garvozo.ignition.designer.navtree.icon;

import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class NavTreeIcon implements Icon {
    private final String path;
    private final ImageIcon image;

    private NavTreeIcon(String path) {
        this.path = path;
        this.image = IconUtil.getRootIcon(path);
    }

    public static NavTreeIcon createIcon(String path) {
        return new NavTreeIcon(path);
    }

    public String getPath() {
        return path;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (image != null) {
            image.paintIcon(c, g, x, y);
        }
    }

    public int getIconWidth() {
        return image == null ? 16 : image.getIconWidth();
    }

    public int getIconHeight() {
        return image == null ? 16 : image.getIconHeight();
    }
}
