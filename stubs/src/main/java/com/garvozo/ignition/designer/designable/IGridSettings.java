// Stand-in for the host platform: the grid and guide settings a design panel snaps to.
package com.garvozo.ignition.designer.designable;

public interface IGridSettings {
    boolean isGridVisible();

    boolean isSnapToGrid();

    /** The spacing of the grid lines, in unzoomed pixels. */
    int getGridSize();

    boolean isGuidesVisible();

    boolean isSnapToGuides();
}
