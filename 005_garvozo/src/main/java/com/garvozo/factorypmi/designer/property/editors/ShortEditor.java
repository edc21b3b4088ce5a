package com.garvozo.factorypmi.designer.property.editors;

import java.text.NumberFormat;

/**
 * A Short type property editor, allowing the user to manipulate a short using a JTextField.
 */
public class ShortEditor extends AbstractNumberEditor {

    protected NumberFormat newNumberFormat() {
        // Integer-only parsing, so fractional input is rounded rather than kept.
        return NumberFormat.getIntegerInstance();
    }

    protected Object extractSubtype(final Number number) {
        // Out-of-range numbers wrap instead of failing, for example 40000 becomes -25536.
        return number.shortValue();
    }
}
