// Stand-in for the host platform: the grid and guide settings a design panel snaps to and draws
// its grid with.
package com.garvozo.ignition.designer.designable;

import java.awt.Color;

public interface IGridSettings {
    boolean isGridVisible();

    /** Every how many grid cells a major grid line is drawn. */
    int getMajorGridSize();

    Color getGridColor();

    /** The colour drawn over every major grid line. */
    Color getMajorGridColor();

    boolean isSnapToGrid();

    /** The spacing of the grid lines, in unzoomed pixels. */
    int getGridSize();

    boolean isGuidesVisible();

    boolean isSnapToGuides();
}
