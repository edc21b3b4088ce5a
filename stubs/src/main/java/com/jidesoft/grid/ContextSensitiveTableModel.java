// Stand-in for JIDE Grids (commercial, not served): a table model telling, per cell, which converter and
// editor context to use and the cell's class.
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

public interface ContextSensitiveTableModel {
    ConverterContext getConverterContextAt(int row, int column);

    EditorContext getEditorContextAt(int row, int column);

    Class<?> getCellClassAt(int row, int column);
}
