// Stand-in for the host platform: lays components out top to bottom at their preferred sizes
// (client.util.gui).
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager {
    private final int align;
    private final int vgap;

    /** Components stacked top to bottom, centred across. */
    public VerticalFlowLayout() {
        this(FlowLayout.CENTER);
    }

    /** @param align FlowLayout.LEFT, CENTER or RIGHT: where each component sits across the width */
    public VerticalFlowLayout(int align) {
        this.align = align;
        this.vgap = 5;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        Insets in = parent.getInsets();
        int w = 0;
        int h = 0;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                w = Math.max(w, d.width);
                h += d.height + vgap;
            }
        }
        return new Dimension(w + in.left + in.right, h + vgap + in.top + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int width = parent.getWidth() - in.left - in.right;
        int y = in.top + vgap;
        for (Component c : parent.getComponents()) {
            if (c.isVisible()) {
                Dimension d = c.getPreferredSize();
                int w = Math.min(d.width, width);
                int x = in.left;
                if (align == FlowLayout.CENTER) {
                    x += (width - w) / 2;
                } else if (align == FlowLayout.RIGHT || align == FlowLayout.TRAILING) {
                    x += width - w;
                }
                c.setBounds(x, y, w, d.height);
                y += d.height + vgap;
            }
        }
    }
}
