// Stand-in for the host platform: a table cell renderer showing numbers, right-aligned, in the
// given format.
package com.garvozo.ignition.client.util.gui.table;

import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class NumberRenderer extends DefaultTableCellRenderer {
    private final NumberFormat format;

    public NumberRenderer(NumberFormat format) {
        this.format = format;
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    protected void setValue(Object value) {
        setText(value instanceof Number ? format.format(value) : value == null ? "" : value.toString());
    }
}
