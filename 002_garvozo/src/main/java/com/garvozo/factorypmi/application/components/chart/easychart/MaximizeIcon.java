/*
 * Paints a fixed-size icon: a white box with a dark gray border and four filled triangles whose
 * tips touch the middle of each edge. The arrow size is height/5 and the center is half the width
 * and height, so the drawing scales with the constructor dimensions.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;

public class MaximizeIcon implements Icon {
    int width;
    int height;

    public MaximizeIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getIconHeight() {
        return height;
    }

    public int getIconWidth() {
        return width;
    }

    public void paintIcon(Component c, Graphics graphics, int x, int y) {
        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        // Using width−1 and height−1 keeps the border stroke inside the icon bounds.
        g.fillRect(x, y, width - 1, height - 1);

        g.setColor(Color.DARK_GRAY);
        g.drawRect(x, y, width - 1, height - 1);

        GeneralPath path = new GeneralPath();
        float hW = (float) width / 2;
        float hH = (float) height / 2;
        // For a 20x20 icon, size is 4, so the top arrow's tip is at (x+10, y+1) and its base runs
        // from x+6 to x+14 at y+5. Integer division gives size 0 for heights under 5, so the
        // triangles collapse.
        int size = height / 5;

        // top arrow
        path.moveTo(x + hW, y + 1);
        path.lineTo(x + hW + size, y + 1 + size);
        path.lineTo(x + hW - size, y + 1 + size);
        path.closePath();

        g.fill(path);
        // Resetting lets one path object be reused, so each triangle is filled on its own.
        path.reset();

        // bottom arrow
        path.moveTo(x + hW, y + height - 1);
        path.lineTo(x + hW + size, y + height - 1 - size);
        path.lineTo(x + hW - size, y + height - 1 - size);
        path.closePath();

        g.fill(path);
        path.reset();

        // right arrow
        path.moveTo(x + width - 1, y + hH);
        path.lineTo(x + width - 1 - size, y + hH + size);
        path.lineTo(x + width - 1 - size, y + hH - size);
        path.closePath();

        g.fill(path);
        path.reset();

        // left arrow
        path.moveTo(x + 1, y + hH);
        path.lineTo(x + 1 + size, y + hH + size);
        path.lineTo(x + 1 + size, y + hH - size);
        path.closePath();

        g.fill(path);
    }
}
