/*
 * Immutable record of where one component sits in a TableGridLayout grid: first and last row,
 * first and last column, offsets and a layer. The layout reads it from the component's client
 * property and uses it both to place the component and to build its collision rectangle.
 */
package com.garvozo.factorypmi.application.components.calendar.layouts;

public class TableGridLayoutConstraints {
    
    /**
     * row2 is inclusive: the layout gives a component (row2 - row1 + 1) rows of height.
     */
    public final int row1, col1;
    /**
     * col2 only widens the collision rectangle, by (col2 - col1) row ticks; when col2 equals col1
     * the rectangle is one tick-column wide.
     */
    public final int row2, col2;
    /**
     * Offsets in row-tick units: with a row height of 59 and 4 ticks, an offset of 2 becomes (59 +
     * 1) / 4 * 2 = 30 pixels.
     */
    public final int topOffset, bottomOffset;
    /**
     * Plain pixels, subtracted straight from the component's x and width.
     */
    public final int leftOffset, rightOffset;
    
    /**
     * Only entries on the same layer are checked for collisions; layers are laid out in ascending
     * order.
     */
    public final int layer;
    
    public TableGridLayoutConstraints() {
        // One cell at row 0, column 0, with no offsets, on layer 0.
        this(0,0,0,0);
    }
    
    public TableGridLayoutConstraints(int row1, int col1, int row2, int col2) {
        this(row1, col1, row2, col2, 0, 0, 0, 0, 0);
    }
    
    public TableGridLayoutConstraints(int row1, int col1, int row2, int col2, int topOffset, int bottomOffset, int leftOffset, int rightOffset, int layer) {
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
        
        this.topOffset = topOffset;
        this.bottomOffset = bottomOffset;
        this.leftOffset = leftOffset;
        this.rightOffset = rightOffset;
        
        this.layer = layer;
    }

    @Override
    public String toString() {
        // The layer is left out of the text.
        StringBuffer buffer = new StringBuffer();
        buffer.append(row1);
        buffer.append(", ");
        buffer.append(col1);
        buffer.append(", ");
        buffer.append(row2);
        buffer.append(", ");
        buffer.append(col2);
        buffer.append(", ");
        buffer.append(topOffset);
        buffer.append(", ");
        buffer.append(bottomOffset);
        buffer.append(", ");
        buffer.append(leftOffset);
        buffer.append(", ");
        buffer.append(rightOffset);
        return buffer.toString();
    }
    
    
}
