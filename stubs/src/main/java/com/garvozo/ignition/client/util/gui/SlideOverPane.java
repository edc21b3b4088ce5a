// Stand-in for the host platform: a base view with a second view that slides over it from one
// side; the position is the share (0..1) of the base view the slid-over view covers when expanded.
package com.garvozo.ignition.client.util.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingConstants;

public class SlideOverPane extends JLayeredPane {
    private final JComponent base;
    private final JComponent over;
    private final int side;
    private float position = 0.5f;
    private boolean expanded;

    /** side: a SwingConstants side (TOP, LEFT, BOTTOM = 3 or RIGHT) from which the view slides in. */
    public SlideOverPane(JComponent base, JComponent over, int side) {
        this.base = base;
        this.over = over;
        this.side = side;
        add(base, JLayeredPane.DEFAULT_LAYER);
        add(over, JLayeredPane.PALETTE_LAYER);
        over.setVisible(false);
        setLayout(new LayoutManager() {
            public void addLayoutComponent(String name, Component comp) {
            }

            public void removeLayoutComponent(Component comp) {
            }

            public Dimension preferredLayoutSize(Container parent) {
                return base.getPreferredSize();
            }

            public Dimension minimumLayoutSize(Container parent) {
                return base.getMinimumSize();
            }

            public void layoutContainer(Container parent) {
                int w = getWidth(), h = getHeight();
                base.setBounds(0, 0, w, h);
                boolean horizontal = side == SwingConstants.LEFT || side == SwingConstants.RIGHT;
                int size = Math.round((horizontal ? w : h) * position);
                switch (side) {
                    case SwingConstants.LEFT: over.setBounds(0, 0, size, h); break;
                    case SwingConstants.TOP: over.setBounds(0, 0, w, size); break;
                    case SwingConstants.RIGHT: over.setBounds(w - size, 0, size, h); break;
                    default: over.setBounds(0, h - size, w, size); break;
                }
            }
        });
    }

    public Float getPosition() {
        return position;
    }

    public void setPosition(Float position) {
        this.position = position == null ? 0.5f : Math.max(0f, Math.min(1f, position));
        revalidate();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        over.setVisible(true);
        revalidate();
        repaint();
    }

    public void collapse() {
        expanded = false;
        over.setVisible(false);
        repaint();
    }
}
