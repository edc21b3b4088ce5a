/*
 * Edits a java.awt.Point through two integer fields, x then y. toInts and fromInts keep that same
 * order.
 */
package com.garvozo.factorypmi.designer.property.editors.bb;

import java.awt.Point;

/**
 * Editor for java.awt.Point values: x and y fields.
 */
public class SwingPointEditor extends IntFieldsEditor {

    @Override
    protected String[] getFieldNames() {
        return new String[]{"x", "y"};
    }

    /**
     * Returning false for each index lets both coordinates be negative, unlike a Rectangle's width
     * and height.
     */
    @Override
    protected boolean isNonNegative(int index) {
        return false;
    }

    @Override
    protected int[] toInts(Object value) {
        Point p = (Point) value;
        return new int[]{p.x, p.y};
    }

    @Override
    protected Object fromInts(int[] values) {
        return new Point(values[0], values[1]);
    }

    @Override
    public String getJavaInitializationString() {
        return "new java.awt.Point(" + getAsText() + ")";
    }
}
