// Stand-in for the host platform: a text field for a double. Text entered is committed on Enter
// or when focus leaves, firing a "doubleValue" property change; text that is not a number goes
// back to the last value.
package com.garvozo.ignition.designer.sqltags.editor.editors;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

public class DoubleField extends JTextField {
    private double value;

    public DoubleField() {
        setText(format(value));
        addActionListener(e -> commit());
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commit();
            }
        });
    }

    private static String format(double d) {
        return d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d);
    }

    /** Reads the text; a number becomes the value, anything else restores the old text. */
    public void commit() {
        try {
            setDoubleValue(Double.parseDouble(getText().trim()));
        } catch (NumberFormatException ex) {
            setText(format(value));
        }
    }

    public double getDoubleValue() {
        return value;
    }

    public void setDoubleValue(double newValue) {
        double old = value;
        value = newValue;
        setText(format(newValue));
        firePropertyChange("doubleValue", old, newValue);
    }
}
