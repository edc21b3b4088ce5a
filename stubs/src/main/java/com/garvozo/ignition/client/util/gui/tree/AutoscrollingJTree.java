// Stand-in for the host platform: a tree that scrolls while something is dragged near its
// edges.
package com.garvozo.ignition.client.util.gui.tree;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class AutoscrollingJTree extends JTree implements Autoscroll {
    private static final int MARGIN = 12;

    public AutoscrollingJTree() {
        super((TreeModel) null);
    }

    public AutoscrollingJTree(TreeModel model) {
        super(model);
    }

    @Override
    public Insets getAutoscrollInsets() {
        Rectangle outer = getBounds();
        Rectangle inner = getParent() == null ? outer : getParent().getBounds();
        return new Insets(inner.y - outer.y + MARGIN, inner.x - outer.x + MARGIN,
            outer.height - inner.height - inner.y + outer.y + MARGIN, outer.width - inner.width - inner.x + outer.x + MARGIN);
    }

    @Override
    public void autoscroll(Point p) {
        int row = getClosestRowForLocation(p.x, p.y);
        if (row >= 0) {
            Rectangle bounds = getBounds();
            int next = p.y + bounds.y <= MARGIN ? Math.max(0, row - 1) : Math.min(getRowCount() - 1, row + 1);
            scrollRowToVisible(next);
        }
    }
}
