// Stand-in for JIDE Grids (commercial, not served): a table model giving each cell a style.
package com.jidesoft.grid;

public interface StyleModel {
    CellStyle getCellStyleAt(int rowIndex, int columnIndex);

    boolean isCellStyleOn();
}
