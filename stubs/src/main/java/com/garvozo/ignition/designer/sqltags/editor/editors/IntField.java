// Stand-in for the host platform: a text field for a whole number.
package com.garvozo.ignition.designer.sqltags.editor.editors;

import javax.swing.JTextField;

public class IntField extends JTextField {

    public IntField(int value) {
        super(Integer.toString(value), 6);
        setHorizontalAlignment(JTextField.TRAILING);
    }

    /** The number entered; 0 when the text is not a whole number. */
    public int getIntValue() {
        try {
            return Integer.parseInt(getText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setIntValue(int value) {
        setText(Integer.toString(value));
    }
}
