// Stand-in for JIDE Grids (commercial, not served): edits an integer cell as text; text that is no integer is
// refused (the edit stays open).
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class IntegerCellEditor extends DefaultCellEditor {
    public IntegerCellEditor() {
        super(new JTextField());
    }

    @Override
    public Object getCellEditorValue() {
        String s = ((JTextField) getComponent()).getText().trim();
        return s.isEmpty() ? null : Integer.valueOf(s);
    }

    @Override
    public boolean stopCellEditing() {
        try {
            getCellEditorValue();
        } catch (NumberFormatException e) {
            return false;
        }
        return super.stopCellEditing();
    }
}
