// Stand-in for JIDE Grids (commercial, not served): a row of a JIDE table model.
package com.jidesoft.grid;

public interface Row {
    Object getValueAt(int columnIndex);

    void setValueAt(Object value, int columnIndex);

    boolean isCellEditable(int columnIndex);
}
