// Stand-in for JIDE Grids (commercial, not served): a table showing a TreeTableModel; the first
// column is indented by depth, with a sign before rows that have children, and a click on it
// expands or collapses the row.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class TreeTable extends JideTable {
    private final TableCellRenderer treeRenderer = new DefaultTableCellRenderer() {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);
            Row r = getRowAt(row);
            int level = r instanceof DefaultExpandableRow ? ((DefaultExpandableRow) r).getLevel() : 0;
            // This stub marks a row's expand state with a "+ " or "- " text prefix and shows its
            // depth as a 12-pixel-per-level left indent, whereas JIDE's TreeTable draws expand and
            // collapse icons in the first column.
            String sign = r instanceof ExpandableRow && ((ExpandableRow) r).hasChildren()
                    ? (((ExpandableRow) r).isExpanded() ? "- " : "+ ") : "  ";
            label.setText(sign + (value == null ? "" : value.toString()));
            label.setBorder(BorderFactory.createEmptyBorder(0, 2 + level * 12, 0, 0));
            return label;
        }
    };

    public TreeTable() {
        this(new TreeTableModel<>());
    }

    public TreeTable(TableModel model) {
        super(model);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int col = columnAtPoint(e.getPoint());
                // Here a click anywhere in the first model column toggles the row; JIDE's
                // TreeTable toggles only on a click of the row's expand icon.
                if (row >= 0 && col >= 0 && convertColumnIndexToModel(col) == 0
                        && getModel() instanceof TreeTableModel) {
                    Row r = getRowAt(row);
                    if (r instanceof ExpandableRow) {
                        ((TreeTableModel<?>) getModel()).expandRow(convertRowIndexToModel(row),
                                !((ExpandableRow) r).isExpanded());
                    }
                }
            }
        });
    }

    /** The row object of a view row. */
    public Row getRowAt(int row) {
        TableModel m = getModel();
        return m instanceof TreeTableModel ? ((TreeTableModel<?>) m).getRowAt(convertRowIndexToModel(row)) : null;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        if (convertColumnIndexToModel(column) == 0 && getModel() instanceof TreeTableModel) {
            return treeRenderer;
        }
        return super.getCellRenderer(row, column);
    }
}
