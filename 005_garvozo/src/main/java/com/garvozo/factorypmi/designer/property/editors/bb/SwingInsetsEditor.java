package com.garvozo.factorypmi.designer.property.editors.bb;

import java.awt.Insets;

/**
 * Editor for java.awt.Insets values: top, left, bottom and right fields, in the order of the
 * Insets constructor.
 */
public class SwingInsetsEditor extends IntFieldsEditor {

    @Override
    protected String[] getFieldNames() {
        return new String[]{"t", "l", "b", "r"};
    }

    @Override
    protected boolean isNonNegative(int index) {
        // None of the four insets may be negative.
        return true;
    }

    @Override
    protected int[] toInts(Object value) {
        Insets i = (Insets) value;
        // Same order as the field names and the Insets constructor, so "1, 2, 3, 4" becomes new
        // Insets(1, 2, 3, 4).
        return new int[]{i.top, i.left, i.bottom, i.right};
    }

    @Override
    protected Object fromInts(int[] values) {
        return new Insets(values[0], values[1], values[2], values[3]);
    }

    @Override
    public String getJavaInitializationString() {
        return "new java.awt.Insets(" + getAsText() + ")";
    }
}
