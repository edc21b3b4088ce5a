// Stand-in for JIDE Components: a column of collapsible panes with a gap between them; the
// expansion added last takes up the space left below them.
package com.jidesoft.pane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.Box;
import javax.swing.JPanel;

public class CollapsiblePanes extends JPanel {
    private int gap = 6;
    private Component expansion;

    public CollapsiblePanes() {
        setLayout(new Stack());
    }

    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
        revalidate();
    }

    /** Adds the filler that takes the space below the panes. */
    public void addExpansion() {
        if (expansion != null) {
            remove(expansion);
        }
        expansion = Box.createGlue();
        add(expansion);
    }

    @Override
    public void remove(int index) {
        Component c = getComponent(index);
        super.remove(index);
        if (c == expansion) {
            expansion = null;
        }
        revalidate();
    }

    /**
     * Stacks the visible children top to bottom at the container's width, each at its preferred
     * height; the expansion takes what is left. When the height is short, the panes give up what
     * they have above their minimum heights, in proportion. The width never shrinks them.
     */
    private class Stack implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        private Dimension size(Container parent, boolean preferred) {
            Insets in = parent.getInsets();
            int w = 0, h = 0, n = 0;
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    w = Math.max(w, d.width);
                    h += d.height + (n++ == 0 ? 0 : gap);
                }
            }
            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }

        public Dimension preferredLayoutSize(Container parent) {
            return size(parent, true);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return size(parent, false);
        }

        public void layoutContainer(Container parent) {
            Insets in = parent.getInsets();
            int width = parent.getWidth() - in.left - in.right;
            int pref = preferredLayoutSize(parent).height;
            int slack = Math.max(1, pref - minimumLayoutSize(parent).height);
            int lack = Math.min(slack, Math.max(0, pref - parent.getHeight()));
            int y = in.top, n = 0;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible()) {
                    continue;
                }
                y += n++ == 0 ? 0 : gap;
                int h = c.getPreferredSize().height;
                h -= Math.max(0, h - c.getMinimumSize().height) * lack / slack;
                if (c == expansion) {
                    h = Math.max(0, parent.getHeight() - in.bottom - y);
                }
                c.setBounds(in.left, y, width, h);
                y += h;
            }
        }
    }
}
