/*
 * Supplies the mapping that IntFieldsEditor needs between a Dimension and two ints, width first
 * and then height. Both fields reject negative numbers.
 */
package com.garvozo.factorypmi.designer.property.editors.bb;

import java.awt.Dimension;

/**
 * Editor for java.awt.Dimension values: width and height fields.
 */
public class SwingDimensionEditor extends IntFieldsEditor {

    @Override
    protected String[] getFieldNames() {
        return new String[]{"w", "h"};
    }

    @Override
    protected boolean isNonNegative(int index) {
        return true;
    }

    @Override
    protected int[] toInts(Object value) {
        Dimension d = (Dimension) value;
        // The order must match getFieldNames, e.g. Dimension(40, 25) gives {40, 25} for "w" and
        // "h".
        return new int[]{d.width, d.height};
    }

    @Override
    protected Object fromInts(int[] values) {
        return new Dimension(values[0], values[1]);
    }

    @Override
    public String getJavaInitializationString() {
        // For example, Dimension(40, 25) gives "new java.awt.Dimension(40, 25)", since getAsText
        // joins the ints with ", ".
        return "new java.awt.Dimension(" + getAsText() + ")";
    }
}
