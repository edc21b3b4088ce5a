// Stand-in for the host platform: a grid layout given column widths and row heights: a size of 1
// or more is in pixels, a size between 0 and 1 a share of the space, FILL (-1) shares what is left
// (its preferred size: what its components prefer) and PREFERRED (-2) is the largest preferred
// size of the single-cell components in it.
// Constraints are "col,row" or "col1,row1,col2,row2" (a span), either followed by the
// horizontal and vertical alignment in the cell (l/c/r/f and t/c/b/f; f, the default, fills it).
package com.garvozo.ignition.client.util.gui.tablelayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class TableLayout implements LayoutManager2 {
    public static final double FILL = -1.0;
    public static final double PREFERRED = -2.0;

    private final double[] columns;
    private final double[] rows;
    private final Map<Component, int[]> cells = new HashMap<>();

    public TableLayout(double[][] sizes) {
        this.columns = sizes[0].clone();
        this.rows = sizes[1].clone();
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        cells.put(comp, parse(constraints == null ? "0,0" : constraints.toString()));
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    static int[] parse(String s) {
        String[] p = s.split(",");
        int c1 = Integer.parseInt(p[0].trim());
        int r1 = Integer.parseInt(p[1].trim());
        boolean span = p.length >= 4 && !p[2].trim().isEmpty() && Character.isDigit(p[2].trim().charAt(0));
        int a = span ? 4 : 2;
        int h = p.length > a ? alignment(p[a], "lcrf") : FULL;
        int v = p.length > a + 1 ? alignment(p[a + 1], "tcbf") : FULL;
        if (span) {
            return new int[]{c1, r1, Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()), h, v};
        }
        return new int[]{c1, r1, c1, r1, h, v};
    }

    /** Alignment codes: 0 leading, 1 centre, 2 trailing, 3 full. */
    private static final int FULL = 3;

    private static int alignment(String token, String letters) {
        String t = token.trim().toLowerCase();
        int i = t.isEmpty() ? -1 : letters.indexOf(t.charAt(0));
        if (i < 0) {
            throw new IllegalArgumentException("Unknown alignment \"" + token + "\"");
        }
        return i;
    }

    /** Places a size within a cell by its alignment: {offset, size}. */
    private static int[] align(int code, int cell, int preferred) {
        if (code == FULL) {
            return new int[]{0, cell};
        }
        int size = Math.min(cell, preferred);
        return new int[]{code == 0 ? 0 : code == 1 ? (cell - size) / 2 : cell - size, size};
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        cells.remove(comp);
    }

    private int[] preferredSizes(double[] specs, boolean horizontal) {
        int[] pref = new int[specs.length];
        for (Map.Entry<Component, int[]> e : cells.entrySet()) {
            int[] c = e.getValue();
            int from = horizontal ? c[0] : c[1];
            int to = horizontal ? c[2] : c[3];
            if (from == to && from >= 0 && from < specs.length && specs[from] == PREFERRED && e.getKey().isVisible()) {
                Dimension d = e.getKey().getPreferredSize();
                pref[from] = Math.max(pref[from], horizontal ? d.width : d.height);
            }
        }
        return pref;
    }

    private int[] sizes(double[] specs, int total, boolean horizontal) {
        int[] pref = preferredSizes(specs, horizontal);
        int[] out = new int[specs.length];
        int fixed = 0;
        int fills = 0;
        for (int i = 0; i < specs.length; i++) {
            double s = specs[i];
            if (s >= 1) {
                out[i] = (int) s;
                fixed += out[i];
            } else if (s == PREFERRED) {
                out[i] = pref[i];
                fixed += out[i];
            } else if (s == FILL) {
                fills++;
            }
        }
        int available = Math.max(0, total - fixed);
        int relative = 0;
        for (int i = 0; i < specs.length; i++) {
            double s = specs[i];
            if (s > 0 && s < 1) {
                out[i] = (int) Math.round(available * s);
                relative += out[i];
            }
        }
        int left = Math.max(0, available - relative);
        for (int i = 0; i < specs.length && fills > 0; i++) {
            if (specs[i] == FILL) {
                out[i] = left / fills;
            }
        }
        return out;
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int[] w = sizes(columns, parent.getWidth() - in.left - in.right, true);
        int[] h = sizes(rows, parent.getHeight() - in.top - in.bottom, false);
        for (Map.Entry<Component, int[]> e : cells.entrySet()) {
            int[] c = e.getValue();
            int x = in.left;
            for (int i = 0; i < c[0] && i < w.length; i++) {
                x += w[i];
            }
            int y = in.top;
            for (int i = 0; i < c[1] && i < h.length; i++) {
                y += h[i];
            }
            int cw = 0;
            for (int i = c[0]; i <= c[2] && i < w.length; i++) {
                cw += w[i];
            }
            int ch = 0;
            for (int i = c[1]; i <= c[3] && i < h.length; i++) {
                ch += h[i];
            }
            Dimension pref = e.getKey().getPreferredSize();
            int[] hx = align(c[4], cw, pref.width);
            int[] vy = align(c[5], ch, pref.height);
            e.getKey().setBounds(x + hx[0], y + vy[0], hx[1], vy[1]);
        }
    }

    /**
     * The preferred length along one axis: the fixed and PREFERRED sizes, and the FILL lines all as
     * wide as the widest need of a component in them (its preferred size less the other lines of
     * its span, shared among the span's FILL lines).
     */
    private int preferredLength(double[] specs, boolean horizontal) {
        // each line's fixed or PREFERRED size (0 for the others, whose preferred size is 0 here)
        int[] fixed = preferredSizes(specs, horizontal);
        int total = 0;
        int fills = 0;
        for (int i = 0; i < specs.length; i++) {
            fixed[i] = specs[i] >= 1 ? (int) specs[i] : fixed[i];
            total += fixed[i];
            fills += specs[i] == FILL ? 1 : 0;
        }
        int fill = 0;
        for (Map.Entry<Component, int[]> e : cells.entrySet()) {
            int[] c = e.getValue();
            int from = Math.max(0, horizontal ? c[0] : c[1]);
            int to = Math.min(specs.length - 1, horizontal ? c[2] : c[3]);
            int others = 0;
            int spanFills = 0;
            for (int i = from; i <= to; i++) {
                others += fixed[i];
                spanFills += specs[i] == FILL ? 1 : 0;
            }
            if (spanFills > 0 && e.getKey().isVisible()) {
                Dimension d = e.getKey().getPreferredSize();
                int need = (horizontal ? d.width : d.height) - others;
                fill = Math.max(fill, (need + spanFills - 1) / spanFills);
            }
        }
        return total + fills * fill;
    }

    private Dimension size(Container parent) {
        Insets in = parent.getInsets();
        return new Dimension(preferredLength(columns, true) + in.left + in.right,
            preferredLength(rows, false) + in.top + in.bottom);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
    }
}
