package com.garvozo.factorypmi.application.components.calendar.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Insets;

/**
 * A GridLayout that fills its cells top to bottom, then left to right. With a fixed row count and
 * 0 columns, each component gets one row's share of the height and the components stack from the
 * top, starting a new column only when a column is full.
 */
public class VerticalGridLayout extends GridLayout {

    /**
     * With one row and no fixed column count, every component gets its own column, side by side.
     */
    public VerticalGridLayout() {
        this(1, 0);
    }

    public VerticalGridLayout(int rows, int cols) {
        super(rows, cols);
    }

    public VerticalGridLayout(int rows, int cols, int hgap, int vgap) {
        super(rows, cols, hgap, vgap);
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int ncomponents = parent.getComponentCount();
            if (ncomponents == 0) {
                return;
            }
            int nrows = getRows();
            int ncols = getColumns();
            if (nrows > 0) {
                // With rows fixed, the column count is the ceiling of components / rows; e.g. 7
                // components in 3 rows give 3 columns, the last holding one.
                ncols = (ncomponents + nrows - 1) / nrows;
            } else {
                nrows = (ncomponents + ncols - 1) / ncols;
            }
            int hgap = getHgap();
            int vgap = getVgap();
            int w = parent.getWidth() - (insets.left + insets.right);
            int h = parent.getHeight() - (insets.top + insets.bottom);
            // Integer division drops the remainder, so up to ncols - 1 spare pixels stay unused at
            // the right (and likewise at the bottom for rows).
            int cw = (w - (ncols - 1) * hgap) / ncols;
            int rh = (h - (nrows - 1) * vgap) / nrows;

            for (int c = 0, x = insets.left; c < ncols; c++, x += cw + hgap) {
                for (int r = 0, y = insets.top; r < nrows; r++, y += rh + vgap) {
                    // Column-major index: column c is filled from the top before column c + 1
                    // starts, and cells past the last component stay empty.
                    int i = c * nrows + r;
                    if (i < ncomponents) {
                        Component comp = parent.getComponent(i);
                        comp.setBounds(x, y, cw, rh);
                    }
                }
            }
        }
    }
}
