package com.garvozo.factorypmi.designer.property.editors.bb;

import java.awt.Rectangle;

/**
 * Editor for java.awt.Rectangle values: x, y, width and height fields.
 */
public class SwingRectangleEditor extends IntFieldsEditor {

    @Override
    protected String[] getFieldNames() {
        return new String[]{"x", "y", "w", "h"};
    }

    @Override
    protected boolean isNonNegative(int index) {
        // The location may be negative, the size may not.
        return index >= 2;
    }

    @Override
    protected int[] toInts(Object value) {
        Rectangle r = (Rectangle) value;
        // The order matches the Rectangle constructor, so the fields and setAsText read x, y,
        // width, height.
        return new int[]{r.x, r.y, r.width, r.height};
    }

    @Override
    protected Object fromInts(int[] values) {
        return new Rectangle(values[0], values[1], values[2], values[3]);
    }

    @Override
    public String getJavaInitializationString() {
        // A rectangle at 0, 0 of size 100 by 50 gives "new java.awt.Rectangle(0, 0, 100, 50)".
        return "new java.awt.Rectangle(" + getAsText() + ")";
    }
}
