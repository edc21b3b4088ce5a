// Stand-in for the host platform: an icon painted with empty space around it (top, left, bottom, right).
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class SpacerIcon implements Icon {
    private final Icon icon;
    private final int top;
    private final int left;
    private final int bottom;
    private final int right;

    public SpacerIcon(Icon icon, int top, int left, int bottom, int right) {
        this.icon = icon;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon != null) {
            icon.paintIcon(c, g, x + left, y + top);
        }
    }

    @Override
    public int getIconWidth() {
        return left + right + (icon == null ? 0 : icon.getIconWidth());
    }

    @Override
    public int getIconHeight() {
        return top + bottom + (icon == null ? 0 : icon.getIconHeight());
    }
}
