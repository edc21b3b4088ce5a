// Stand-in for JIDE Grids (commercial, not served): edits a date cell as text in the default date (and time) format.
package com.jidesoft.grid;

import java.awt.Component;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

public class DateCellEditor extends DefaultCellEditor {
    private boolean timeDisplayed;

    public DateCellEditor() {
        this(false);
    }

    public DateCellEditor(boolean timeDisplayed) {
        // This stub edits the date as text in a plain text field, whereas JIDE's DateCellEditor
        // edits through a date combo box with a calendar popup.
        super(new JTextField());
        this.timeDisplayed = timeDisplayed;
    }

    public boolean isTimeDisplayed() {
        return timeDisplayed;
    }

    public void setTimeDisplayed(boolean timeDisplayed) {
        this.timeDisplayed = timeDisplayed;
    }

    private DateFormat format() {
        return timeDisplayed ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
            : DateFormat.getDateInstance(DateFormat.SHORT);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        ((JTextField) c).setText(value instanceof Date ? format().format((Date) value) : value == null ? "" : value.toString());
        return c;
    }

    @Override
    public Object getCellEditorValue() {
        String s = ((JTextField) getComponent()).getText().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return format().parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
