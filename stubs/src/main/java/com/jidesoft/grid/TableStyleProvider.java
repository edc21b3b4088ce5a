// Stand-in for JIDE Grids (commercial, not served): gives a table's cells a style, on top of the model's.
package com.jidesoft.grid;

import javax.swing.JTable;

public interface TableStyleProvider {
    CellStyle getCellStyleAt(JTable table, int rowIndex, int columnIndex);
}
