// Stand-in for the host platform: a named icon drawn at any size in one color. The stand-in has
// no icon artwork: it draws a rounded square outline with the first letter of the icon's name.
package com.garvozo.ignition.client.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

public class VectorIcon implements Icon {
    private final String name;
    private final int size;
    private Color color;

    public VectorIcon(String name, int size, Color color) {
        this.name = name == null ? "" : name;
        this.size = size;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Color getColor() {
        return color;
    }

    /** Draws in the color from now on (null: the component's foreground); gives this icon. */
    public VectorIcon setColor(Color color) {
        this.color = color;
        return this;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color != null ? color : c != null ? c.getForeground() : Color.DARK_GRAY);
            int arc = Math.max(2, size / 4);
            g2.drawRoundRect(x, y, size - 1, size - 1, arc, arc);
            if (!name.isEmpty()) {
                g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(6, size * 2 / 3)));
                FontMetrics fm = g2.getFontMetrics();
                String letter = name.substring(0, 1).toUpperCase();
                g2.drawString(letter, x + (size - fm.stringWidth(letter)) / 2, y + (size + fm.getAscent() - fm.getDescent()) / 2);
            }
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }

    @Override
    public String toString() {
        return "VectorIcon[" + name + "]";
    }
}
