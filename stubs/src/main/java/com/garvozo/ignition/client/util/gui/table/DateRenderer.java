// Stand-in for the host platform: a table cell renderer showing dates in the locale's medium
// date and time form.
package com.garvozo.ignition.client.util.gui.table;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

public class DateRenderer extends DefaultTableCellRenderer {
    private final DateFormat format;

    public DateRenderer() {
        this(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM));
    }

    public DateRenderer(DateFormat format) {
        this.format = format;
    }

    @Override
    protected void setValue(Object value) {
        setText(value instanceof Date ? format.format((Date) value) : value == null ? "" : value.toString());
    }
}
