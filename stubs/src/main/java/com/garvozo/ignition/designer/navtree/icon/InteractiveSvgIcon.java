// Stand-in for the host platform: an icon drawn from an SVG resource, 16x16. The stand-in does not
// render the SVG; it keeps the resource path and paints nothing.
package com.garvozo.ignition.designer.navtree.icon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class InteractiveSvgIcon implements Icon {
    private final String path;

    private InteractiveSvgIcon(String path) {
        this.path = path;
    }

    public static InteractiveSvgIcon createIcon(String path) {
        return new InteractiveSvgIcon(path);
    }

    public String getPath() {
        return path;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    public int getIconWidth() {
        return 16;
    }

    public int getIconHeight() {
        return 16;
    }
}
