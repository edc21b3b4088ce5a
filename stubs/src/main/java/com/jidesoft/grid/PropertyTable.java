// Stand-in for JIDE Grids (commercial, not served): a table showing a PropertyTableModel. The
// value cells are drawn and edited with each property's own renderer and editor; category rows
// are drawn bold and a click on one shows or hides its properties. Cell styles of a StyleModel
// are applied to the drawn cells.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.CellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class PropertyTable extends JTable {
    private boolean rowAutoResizes;
    private TableStyleProvider tableStyleProvider;
    private int showNonEditable;

    public PropertyTable() {
        this(new PropertyTableModel<>());
    }

    public PropertyTable(TableModel model) {
        super(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setRowHeight(20);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                PropertyTableModel<?> m = getPropertyTableModel();
                if (m != null && row >= 0 && m.isCategoryRow(getActualRowAt(row))) {
                    int actual = getActualRowAt(row);
                    m.setExpanded(actual, !m.isExpanded(actual));
                }
            }
        });
    }

    public PropertyTableModel<?> getPropertyTableModel() {
        TableModel model = getModel();
        return model instanceof PropertyTableModel ? (PropertyTableModel<?>) model : null;
    }

    /** The model row of a view row. */
    public int getActualRowAt(int row) {
        return row < 0 ? row : convertRowIndexToModel(row);
    }

    public Property getSelectedProperty() {
        int row = getSelectedRow();
        PropertyTableModel<?> m = getPropertyTableModel();
        return row < 0 || m == null ? null : m.getPropertyAt(getActualRowAt(row));
    }

    /** The row object of a view row, or null past the last row. */
    public Row getRowAt(int row) {
        PropertyTableModel<?> m = getPropertyTableModel();
        if (m == null || row < 0 || row >= getRowCount()) {
            return null;
        }
        return m.getPropertyAt(getActualRowAt(row));
    }

    public void setSelectedRow(Row row) {
        PropertyTableModel<?> m = getPropertyTableModel();
        if (m != null && row instanceof Property) {
            int index = m.getPropertyRow((Property) row);
            if (index >= 0) {
                int view = convertRowIndexToView(index);
                getSelectionModel().setSelectionInterval(view, view);
            }
        }
    }

    public void expandAll() {
        PropertyTableModel<?> m = getPropertyTableModel();
        if (m != null) {
            m.expandAll();
        }
    }

    public void collapseAll() {
        PropertyTableModel<?> m = getPropertyTableModel();
        if (m != null) {
            m.collapseAll();
        }
    }

    /** Gives the cells a style on top of the model's (for example stripes). */
    public void setTableStyleProvider(TableStyleProvider tableStyleProvider) {
        this.tableStyleProvider = tableStyleProvider;
        repaint();
    }

    public TableStyleProvider getTableStyleProvider() {
        return tableStyleProvider;
    }

    /** How cells that cannot be edited are shown (0: as the others). */
    public void setShowNonEditable(int showNonEditable) {
        // This stub only stores the setting, so cells that cannot be edited look like the others.
        // JIDE can draw them grayed or bold, depending on this value.
        this.showNonEditable = showNonEditable;
    }

    public int getShowNonEditable() {
        return showNonEditable;
    }

    /** Whether each row is as tall as the tallest of its cells. */
    public void setRowAutoResizes(boolean rowAutoResizes) {
        this.rowAutoResizes = rowAutoResizes;
    }

    public boolean isRowAutoResizes() {
        return rowAutoResizes;
    }

    /** The cell under the point as (column, row), or null. */
    public Point getCellAt(Point p) {
        int row = rowAtPoint(p);
        int col = columnAtPoint(p);
        return row < 0 || col < 0 ? null : new Point(col, row);
    }

    private Property propertyAt(int row) {
        PropertyTableModel<?> m = getPropertyTableModel();
        return m == null ? null : m.getPropertyAt(getActualRowAt(row));
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        Property p = propertyAt(row);
        if (p != null && convertColumnIndexToModel(column) == 1) {
            CellEditor editor = p.getCellEditor();
            if (editor instanceof TableCellEditor) {
                return (TableCellEditor) editor;
            }
            if (p.getType() != null) {
                return getDefaultEditor(p.getType());
            }
        }
        return super.getCellEditor(row, column);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        Property p = propertyAt(row);
        if (p != null && convertColumnIndexToModel(column) == 1) {
            TableCellRenderer renderer = p.getTableCellRenderer();
            if (renderer != null) {
                return renderer;
            }
            if (p.getType() != null) {
                return getDefaultRenderer(p.getType());
            }
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        int modelRow = getActualRowAt(row);
        PropertyTableModel<?> m = getPropertyTableModel();
        if (m != null && m.isCategoryRow(modelRow)) {
            c.setFont(c.getFont().deriveFont(Font.BOLD));
            if (c instanceof JLabel) {
                // the shared renderer keeps the icon of the cell it drew before (a bound property's)
                ((JLabel) c).setIcon(null);
            }
        } else if (getModel() instanceof StyleModel && ((StyleModel) getModel()).isCellStyleOn()) {
            applyStyle(c, ((StyleModel) getModel()).getCellStyleAt(modelRow, convertColumnIndexToModel(column)), row);
        }
        if (tableStyleProvider != null && (m == null || !m.isCategoryRow(modelRow))) {
            applyStyle(c, tableStyleProvider.getCellStyleAt(this, row, column), row);
        }
        if (rowAutoResizes) {
            int h = Math.max(getRowHeight(), c.getPreferredSize().height);
            if (h > getRowHeight(row)) {
                setRowHeight(row, h);
            }
        }
        return c;
    }

    private void applyStyle(Component c, CellStyle style, int row) {
        if (style == null) {
            return;
        }
        if (style.getForeground() != null) {
            c.setForeground(style.getForeground());
        }
        if (style.getBackground() != null && !isRowSelected(row)) {
            c.setBackground(style.getBackground());
        }
        if (style.getFont() != null) {
            c.setFont(style.getFont());
        }
        if (style.getFontStyle() >= 0) {
            c.setFont(c.getFont().deriveFont(style.getFontStyle()));
        }
        if (c instanceof JLabel) {
            JLabel label = (JLabel) c;
            label.setIcon(style.getIcon());
            if (style.getHorizontalTextPosition() >= 0) {
                label.setHorizontalTextPosition(style.getHorizontalTextPosition());
            }
            if (style.getHorizontalAlignment() >= 0) {
                label.setHorizontalAlignment(style.getHorizontalAlignment());
            }
        }
        if (c instanceof JComponent) {
            ((JComponent) c).setOpaque(true);
        }
    }
}
