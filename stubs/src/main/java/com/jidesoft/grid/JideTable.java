// Stand-in for JIDE Grids (commercial, not served): a JTable that draws each cell with the style its model gives
// (StyleModel) and the style of its table style provider, rows that grow to their tallest cell,
// and a default renderer for all columns.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class JideTable extends JTable {
    private TableStyleProvider tableStyleProvider;
    private boolean rowAutoResizes;
    private boolean nonContiguousCellSelection;
    private boolean cellEditorManagerEnabled = true;
    private int clickCountToStart = 2;
    private int showNonEditable;
    private TableCellRenderer defaultCellRenderer;

    public JideTable() {
        super();
    }

    public JideTable(TableModel model) {
        super(model);
    }

    public JideTable(TableModel model, TableColumnModel columnModel) {
        super(model, columnModel);
    }

    public JideTable(int rows, int columns) {
        super(rows, columns);
    }

    public TableStyleProvider getTableStyleProvider() {
        return tableStyleProvider;
    }

    public void setTableStyleProvider(TableStyleProvider tableStyleProvider) {
        this.tableStyleProvider = tableStyleProvider;
        repaint();
    }

    public boolean isRowAutoResizes() {
        return rowAutoResizes;
    }

    public void setRowAutoResizes(boolean rowAutoResizes) {
        this.rowAutoResizes = rowAutoResizes;
    }

    public boolean isNonContiguousCellSelection() {
        return nonContiguousCellSelection;
    }

    /**
     * This stub only stores the flag and cell selection stays as JTable's, unlike JIDE, where
     * turning it on lets the user select cells that do not touch each other.
     */
    public void setNonContiguousCellSelection(boolean nonContiguousCellSelection) {
        this.nonContiguousCellSelection = nonContiguousCellSelection;
    }

    public boolean isCellEditorManagerEnabled() {
        return cellEditorManagerEnabled;
    }

    public void setCellEditorManagerEnabled(boolean cellEditorManagerEnabled) {
        this.cellEditorManagerEnabled = cellEditorManagerEnabled;
    }

    public int getClickCountToStart() {
        return clickCountToStart;
    }

    public void setClickCountToStart(int clickCountToStart) {
        this.clickCountToStart = clickCountToStart;
    }

    /** How cells that cannot be edited are shown (0: as the others). */
    public int getShowNonEditable() {
        return showNonEditable;
    }

    public void setShowNonEditable(int showNonEditable) {
        this.showNonEditable = showNonEditable;
    }

    /** The renderer of every cell whose column sets none; null for the renderers by class. */
    public TableCellRenderer getDefaultCellRenderer() {
        return defaultCellRenderer;
    }

    public void setDefaultCellRenderer(TableCellRenderer defaultCellRenderer) {
        this.defaultCellRenderer = defaultCellRenderer;
        repaint();
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        if (defaultCellRenderer != null && getColumnModel().getColumn(column).getCellRenderer() == null) {
            return defaultCellRenderer;
        }
        return super.getCellRenderer(row, column);
    }

    /** The style the model gives the cell (through any wrappers), or null. */
    protected CellStyle getModelCellStyle(int row, int column) {
        StyleModel sm = (StyleModel) TableModelWrapperUtils.getActualTableModel(getModel(), StyleModel.class);
        if (sm == null || !sm.isCellStyleOn()) {
            return null;
        }
        int actualRow = TableModelWrapperUtils.getActualRowAt(getModel(), row);
        return actualRow < 0 ? null : sm.getCellStyleAt(actualRow, convertColumnIndexToModel(column));
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        applyStyle(c, getModelCellStyle(row, column), row);
        if (tableStyleProvider != null) {
            applyStyle(c, tableStyleProvider.getCellStyleAt(this, row, column), row);
        }
        if (rowAutoResizes) {
            int h = Math.max(1, c.getPreferredSize().height);
            if (h > getRowHeight(row)) {
                setRowHeight(row, h);
            }
        }
        return c;
    }

    protected void applyStyle(Component c, CellStyle style, int row) {
        if (style == null) {
            return;
        }
        boolean selected = isRowSelected(row);
        if (style.getForeground() != null && (!selected || style.isIgnoreSelection())) {
            c.setForeground(style.getForeground());
        }
        if (style.getBackground() != null && (!selected || style.isIgnoreSelection())) {
            c.setBackground(style.getBackground());
            if (c instanceof JComponent) {
                ((JComponent) c).setOpaque(true);
            }
        }
        if (selected && style.getSelectionForeground() != null) {
            c.setForeground(style.getSelectionForeground());
        }
        if (selected && style.getSelectionBackground() != null) {
            c.setBackground(style.getSelectionBackground());
        }
        if (style.getFont() != null) {
            c.setFont(style.getFont());
        }
        if (style.getFontStyle() >= 0) {
            c.setFont(c.getFont().deriveFont(style.getFontStyle()));
        }
        if (c instanceof JComponent && style.getBorder() != null) {
            ((JComponent) c).setBorder(style.getBorder());
        }
        if (c instanceof JLabel) {
            JLabel label = (JLabel) c;
            if (style.getIcon() != null) {
                label.setIcon(style.getIcon());
            }
            if (style.getHorizontalAlignment() >= 0) {
                label.setHorizontalAlignment(style.getHorizontalAlignment());
            }
            if (style.getHorizontalTextPosition() >= 0) {
                label.setHorizontalTextPosition(style.getHorizontalTextPosition());
            }
        }
    }

    /** Draws the overlay borders of the cells' styles on top of the cells. */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (tableStyleProvider == null) {
            return;
        }
        Rectangle clip = g.getClipBounds();
        int firstRow = clip == null ? 0 : Math.max(0, rowAtPoint(clip.getLocation()));
        int lastRow = clip == null ? getRowCount() - 1 : rowAtPoint(new java.awt.Point(clip.x, clip.y + clip.height - 1));
        if (lastRow < 0) {
            lastRow = getRowCount() - 1;
        }
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = 0; c < getColumnCount(); c++) {
                CellStyle s = tableStyleProvider.getCellStyleAt(this, r, c);
                Border b = s == null ? null : s.getOverlayBorder();
                if (b != null) {
                    Rectangle cell = getCellRect(r, c, true);
                    b.paintBorder(this, g, cell.x, cell.y, cell.width, cell.height);
                }
            }
        }
    }
}
