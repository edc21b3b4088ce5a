package com.garvozo.factorypmi.application.components;

import java.util.EventObject;

/**
 * Fired by PMITable when the user edits a cell; carries the value before and after the edit and the
 * cell's row and column in the table's data.
 */
public class CellEvent extends EventObject {
    private final Object oldValue;
    private final Object newValue;
    private final int row;
    private final int column;

    /**
     * The source is the table. EventObject rejects a null source with an IllegalArgumentException.
     * Either value may be null.
     */
    public CellEvent(Object source, Object oldValue, Object newValue, int row, int column) {
        super(source);
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.row = row;
        this.column = column;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public String toString() {
        // Example: "CellEvent[row=2, column=0, oldValue=a, newValue=b]".
        return getClass().getSimpleName() + "[row=" + row + ", column=" + column + ", oldValue=" + oldValue
                + ", newValue=" + newValue + "]";
    }
}
