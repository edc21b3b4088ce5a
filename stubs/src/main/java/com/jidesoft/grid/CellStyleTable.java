// Stand-in for JIDE Grids (commercial, not served): a table drawing the cell styles of its
// StyleModel and of its table style provider.
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class CellStyleTable extends JideTable {
    private CellStyle focusCellStyle;

    public CellStyleTable() {
        super();
    }

    public CellStyleTable(TableModel model) {
        super(model);
    }

    /** The style laid over the cell that has the focus; null for none. */
    public void setFocusCellStyle(CellStyle style) {
        this.focusCellStyle = style;
        repaint();
    }

    public CellStyle getFocusCellStyle() {
        return focusCellStyle;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (focusCellStyle != null && row == getSelectionModel().getLeadSelectionIndex()
                && column == getColumnModel().getSelectionModel().getLeadSelectionIndex()) {
            applyStyle(c, focusCellStyle, row);
        }
        return c;
    }
}
