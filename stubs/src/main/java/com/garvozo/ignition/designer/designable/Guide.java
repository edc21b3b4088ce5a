// Stand-in for the host platform: a horizontal (0) or vertical (1) guide line of a design panel, at
// a position in unzoomed coordinates.
package com.garvozo.ignition.designer.designable;

public class Guide {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    private int position;

    public Guide(int orientation, int position) {
        this.orientation = orientation;
        this.position = position;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
