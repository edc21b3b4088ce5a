// Stand-in for JIDE Grids (commercial, not served): stripes the rows of a table in alternating backgrounds.
package com.jidesoft.grid;

import java.awt.Color;

import javax.swing.JTable;

public class RowStripeTableStyleProvider implements TableStyleProvider {
    private final Color[] colors;

    public RowStripeTableStyleProvider() {
        this(new Color[]{Color.WHITE, new Color(242, 242, 242)});
    }

    public RowStripeTableStyleProvider(Color[] colors) {
        this.colors = colors;
    }

    @Override
    public CellStyle getCellStyleAt(JTable table, int rowIndex, int columnIndex) {
        CellStyle style = new CellStyle();
        style.setBackground(colors[rowIndex % colors.length]);
        return style;
    }
}
