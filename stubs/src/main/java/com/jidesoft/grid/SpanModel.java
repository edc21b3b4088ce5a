// Stand-in for JIDE Grids (commercial, not served): a table model whose cells can span several rows or columns.
package com.jidesoft.grid;

public interface SpanModel {
    CellSpan getCellSpanAt(int rowIndex, int columnIndex);

    boolean isCellSpanOn();
}
