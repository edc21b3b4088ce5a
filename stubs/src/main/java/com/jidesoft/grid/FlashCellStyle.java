// Stand-in for JIDE Grids (commercial, not served): a cell style that alternates with another style while its table
// flashes.
package com.jidesoft.grid;

public class FlashCellStyle extends CellStyle {
    private CellStyle flashCellStyle;

    public FlashCellStyle() {
    }

    public CellStyle getFlashCellStyle() {
        return flashCellStyle;
    }

    public void setFlashCellStyle(CellStyle flashCellStyle) {
        this.flashCellStyle = flashCellStyle;
    }
}
