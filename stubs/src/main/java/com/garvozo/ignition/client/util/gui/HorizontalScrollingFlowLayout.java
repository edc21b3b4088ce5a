// Stand-in for the host platform: a flow layout for a panel that scrolls horizontally: components
// flow top to bottom in columns as tall as the container, and the preferred width is that of all
// the columns. The alignment places each column's components (LEFT/LEADING at the top, CENTER in
// the middle, RIGHT/TRAILING at the bottom).
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

public class HorizontalScrollingFlowLayout implements LayoutManager {
    private final int align;
    private final int hgap;
    private final int vgap;

    public HorizontalScrollingFlowLayout(int align, int hgap, int vgap) {
        this.align = align;
        this.hgap = hgap;
        this.vgap = vgap;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container target) {
        return size(target, true);
    }

    public Dimension minimumLayoutSize(Container target) {
        return size(target, false);
    }

    /** The visible components split into columns that fit the height. */
    private List<List<Component>> columns(Container target, boolean preferred) {
        Insets in = target.getInsets();
        int maxHeight = target.getHeight() == 0 ? Integer.MAX_VALUE : target.getHeight() - in.top - in.bottom - vgap * 2;
        List<List<Component>> cols = new ArrayList<>();
        List<Component> col = new ArrayList<>();
        int colHeight = 0;
        for (Component c : target.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            int h = (preferred ? c.getPreferredSize() : c.getMinimumSize()).height;
            if (!col.isEmpty() && colHeight + vgap + h > maxHeight) {
                cols.add(col);
                col = new ArrayList<>();
                colHeight = 0;
            }
            colHeight += (col.isEmpty() ? 0 : vgap) + h;
            col.add(c);
        }
        if (!col.isEmpty()) {
            cols.add(col);
        }
        return cols;
    }

    private Dimension size(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            int w = 0;
            int h = 0;
            for (List<Component> col : columns(target, preferred)) {
                int colWidth = 0;
                int colHeight = 0;
                for (Component c : col) {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    colWidth = Math.max(colWidth, d.width);
                    colHeight += (colHeight == 0 ? 0 : vgap) + d.height;
                }
                w += (w == 0 ? 0 : hgap) + colWidth;
                h = Math.max(h, colHeight);
            }
            Insets in = target.getInsets();
            return new Dimension(w + in.left + in.right + hgap * 2, h + in.top + in.bottom + vgap * 2);
        }
    }

    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets in = target.getInsets();
            int avail = target.getHeight() - in.top - in.bottom - vgap * 2;
            int x = in.left + hgap;
            for (List<Component> col : columns(target, true)) {
                int colWidth = 0;
                int colHeight = 0;
                for (Component c : col) {
                    Dimension d = c.getPreferredSize();
                    colWidth = Math.max(colWidth, d.width);
                    colHeight += (colHeight == 0 ? 0 : vgap) + d.height;
                }
                int y = in.top + vgap;
                if (align == FlowLayout.CENTER) {
                    y += Math.max(0, (avail - colHeight) / 2);
                } else if (align == FlowLayout.RIGHT || align == FlowLayout.TRAILING) {
                    y += Math.max(0, avail - colHeight);
                }
                for (Component c : col) {
                    Dimension d = c.getPreferredSize();
                    c.setBounds(x, y, d.width, d.height);
                    y += d.height + vgap;
                }
                x += colWidth + hgap;
            }
        }
    }
}
