// Stand-in for JIDE Grids (commercial, not served): a sortable table header that, with auto filter on,
// offers filtering of the columns its table's FilterableTableModel allows (isColumnAutoFilterable):
// such a column's header shows a filter arrow at its right end; a click there lists "(All)" and the
// column's distinct values, and the chosen value shows only the rows holding it ("(All)": every row).
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class AutoFilterTableHeader extends SortableTableHeader {
    /** The first entry of a filter list: takes the column's filter off. */
    private static final Object ALL = new Object() {
        @Override
        public String toString() {
            return "(All)";
        }
    };
    private static final int ARROW_WIDTH = 14;
    private boolean autoFilterEnabled;

    public AutoFilterTableHeader(JTable table) {
        super(table);
    }

    public boolean isAutoFilterEnabled() {
        return autoFilterEnabled;
    }

    public void setAutoFilterEnabled(boolean autoFilterEnabled) {
        this.autoFilterEnabled = autoFilterEnabled;
        repaint();
    }

    private FilterableTableModel filterableModel() {
        JTable t = getTable();
        return t == null ? null
            : (FilterableTableModel) TableModelWrapperUtils.getActualTableModel(t.getModel(), FilterableTableModel.class);
    }

    /** The model column of the view column when its header offers a filter, else -1. */
    private int filterColumn(int viewCol) {
        FilterableTableModel m = filterableModel();
        if (!autoFilterEnabled || m == null || viewCol < 0 || viewCol >= getColumnModel().getColumnCount()) {
            return -1;
        }
        int col = getTable().convertColumnIndexToModel(viewCol);
        return m.isColumnAutoFilterable(col) ? col : -1;
    }

    /** The filter arrow's area: the right end of the header cell, short of the resize edge. */
    private Rectangle arrowArea(int viewCol) {
        Rectangle r = getHeaderRect(viewCol);
        return new Rectangle(r.x + r.width - ARROW_WIDTH - 3, r.y, ARROW_WIDTH, r.height);
    }

    /** A press on a filter arrow opens the column's filter list; it neither sorts nor drags the column. */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        int viewCol = columnAtPoint(e.getPoint());
        if (e.getButton() == MouseEvent.BUTTON1 && filterColumn(viewCol) >= 0 && arrowArea(viewCol).contains(e.getPoint())) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                showFilterPopup(viewCol);
            }
            if (e.getID() != MouseEvent.MOUSE_RELEASED) {
                return;
            }
        }
        super.processMouseEvent(e);
    }

    private void showFilterPopup(int viewCol) {
        FilterableTableModel m = filterableModel();
        int col = getTable().convertColumnIndexToModel(viewCol);
        TableModel inner = m.getActualModel();
        Set<Object> distinct = new LinkedHashSet<>();
        for (int r = 0; r < inner.getRowCount(); r++) {
            distinct.add(inner.getValueAt(r, col));
        }
        List<Object> values = new ArrayList<>(distinct);
        values.sort(Comparator.nullsFirst(AutoFilterTableHeader::compare));
        values.add(0, ALL);

        JList<Object> list = new JList<>(values.toArray());
        list.setVisibleRowCount(Math.min(values.size(), 12));
        // null and an empty text show as readable entries of normal height
        DefaultListCellRenderer renderer = new DefaultListCellRenderer();
        list.setCellRenderer((l, v, i, selected, focus) -> renderer.getListCellRendererComponent(l,
                v == null ? "(Null)" : "".equals(v) ? "(Empty)" : v, i, selected, focus));
        JPopupMenu popup = new JPopupMenu();
        popup.add(new JScrollPane(list));
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                int i = list.locationToIndex(e.getPoint());
                if (i < 0) {
                    return;
                }
                popup.setVisible(false);
                Object chosen = values.get(i);
                if (chosen == ALL) {
                    m.removeFilter(col);
                } else {
                    m.addFilter(col, v -> Objects.equals(v, chosen));
                }
                repaint();
            }
        });
        Rectangle r = getHeaderRect(viewCol);
        popup.show(this, r.x, r.y + r.height);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }

    /** Draws a filter arrow on each filterable column's header; blue while the column is filtered. */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        FilterableTableModel m = filterableModel();
        for (int c = 0; c < getColumnModel().getColumnCount(); c++) {
            int col = filterColumn(c);
            if (col < 0) {
                continue;
            }
            Rectangle a = arrowArea(c);
            int cx = a.x + a.width / 2;
            int cy = a.y + a.height / 2;
            g.setColor(m.hasFilter(col) ? Color.BLUE : getForeground());
            g.fillPolygon(new int[]{cx - 4, cx + 4, cx}, new int[]{cy - 2, cy - 2, cy + 3}, 3);
        }
    }
}
