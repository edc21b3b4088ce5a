// Stand-in for JIDE Grids (commercial, not served): edits a float cell as text; text that is no number is refused.
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class FloatCellEditor extends DefaultCellEditor {
    public FloatCellEditor() {
        super(new JTextField());
    }

    @Override
    public Object getCellEditorValue() {
        String s = ((JTextField) getComponent()).getText().trim();
        return s.isEmpty() ? null : Float.valueOf(s);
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
