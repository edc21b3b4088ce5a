// Stand-in for JIDE Grids (commercial, not served): a table model giving its header cells a style.
package com.jidesoft.grid;

public interface HeaderStyleModel {
    CellStyle getHeaderStyleAt(int rowIndex, int columnIndex);

    boolean isHeaderStyleOn();
}
