// Stand-in for the host platform: a table cell editor editing through a formatted text field;
// the edit ends only with text the field's formatter accepts.
package com.garvozo.ignition.client.util.gui.table;

import java.text.ParseException;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;

public class FormattedCellEditor extends DefaultCellEditor {
    private final JFormattedTextField field;

    public FormattedCellEditor(JFormattedTextField field) {
        super(field);
        this.field = field;
        setClickCountToStart(2);
    }

    @Override
    public java.awt.Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                                                          int column) {
        field.setValue(value);
        return field;
    }

    @Override
    public Object getCellEditorValue() {
        return field.getValue();
    }

    @Override
    public boolean stopCellEditing() {
        try {
            field.commitEdit();
        } catch (ParseException ex) {
            return false;
        }
        return super.stopCellEditing();
    }
}
