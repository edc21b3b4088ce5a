// Stand-in for JIDE Grids (commercial, not served): a table header whose clicks sort the table by the clicked
// column (ascending, descending, then unsorted), showing the sort direction in the header text.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public class SortableTableHeader extends JTableHeader {
    /**
     * Only stored in this stub; JIDE uses it to switch to the look and feel's native header
     * renderer.
     */
    private boolean useNativeHeaderRenderer;

    public SortableTableHeader(JTable table) {
        super(table.getColumnModel());
        setTable(table);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1 || getResizingColumn() != null) {
                    return;
                }
                int viewCol = columnAtPoint(e.getPoint());
                JTable t = getTable();
                if (viewCol < 0 || !(t instanceof SortableTable) || !((SortableTable) t).isSortingEnabled()) {
                    return;
                }
                SortableTableModel m = ((SortableTable) t).getSortableTableModel();
                if (m != null) {
                    m.toggleSortOrder(t.convertColumnIndexToModel(viewCol));
                    repaint();
                }
            }
        });
    }

    public boolean isUseNativeHeaderRenderer() {
        return useNativeHeaderRenderer;
    }

    public void setUseNativeHeaderRenderer(boolean useNativeHeaderRenderer) {
        this.useNativeHeaderRenderer = useNativeHeaderRenderer;
    }

    /** The style of a header cell; none by default. */
    public CellStyle getCellStyleAt(int row, int column) {
        return null;
    }

    @Override
    protected TableCellRenderer createDefaultRenderer() {
        TableCellRenderer base = super.createDefaultRenderer();
        return (table, value, isSelected, hasFocus, row, column) -> {
            Component c = base.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (c instanceof JLabel && table instanceof SortableTable) {
                SortableTableModel m = ((SortableTable) table).getSortableTableModel();
                int mc = table.convertColumnIndexToModel(column);
                // This stub marks a sorted column by appending a triangle to the header text; JIDE
                // paints an arrow icon instead.
                if (m != null && m.isColumnSorted(mc)) {
                    ((JLabel) c).setText(value + (m.isColumnAscending(mc) ? " \u25B2" : " \u25BC"));
                }
                CellStyle s = getCellStyleAt(row, column);
                if (s != null && s.getHorizontalAlignment() >= 0) {
                    ((JLabel) c).setHorizontalAlignment(s.getHorizontalAlignment());
                }
            }
            return c;
        };
    }
}
