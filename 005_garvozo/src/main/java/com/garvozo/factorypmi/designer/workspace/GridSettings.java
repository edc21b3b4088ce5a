package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.designer.model.DesignerPrefs;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.designer.designable.IGridSettings;

import java.awt.Color;

/**
 * The window workspace's grid and guides, read live from the designer's current preferences, so
 * the View menu toggles and the grid size options take effect at once.
 */
class GridSettings implements IGridSettings {
    private final VisionDesignerImpl context;

    GridSettings(VisionDesignerImpl context) {
        this.context = context;
    }

    /**
     * Nothing is cached; every getter reads the preferences through here.
     */
    private DesignerPrefs prefs() {
        return context.getCurrentPrefs();
    }

    public boolean isGridVisible() {
        return prefs().getBoolean(DesignerPrefs.GRID_VISIBLE);
    }

    public boolean isSnapToGrid() {
        return prefs().getBoolean(DesignerPrefs.GRID_SNAP);
    }

    /** The minor grid spacing; the major lines are drawn every "grid.major.size" minor cells. */
    public int getGridSize() {
        return prefs().getInt(DesignerPrefs.GRID_MINOR_SIZE);
    }

    /**
     * This counts minor cells: with a minor size of 10 and a major size of 5, a major line falls
     * every 50 units.
     */
    public int getMajorGridSize() {
        return prefs().getInt(DesignerPrefs.GRID_MAJOR_SIZE);
    }

    public Color getGridColor() {
        // The minor line colour; the major lines use getMajorGridColor.
        return prefs().getColor(DesignerPrefs.GRID_MINOR_COLOR);
    }

    public Color getMajorGridColor() {
        return prefs().getColor(DesignerPrefs.GRID_MAJOR_COLOR);
    }

    public boolean isGuidesVisible() {
        return prefs().getBoolean(DesignerPrefs.GUIDE_VISIBLE);
    }

    public boolean isSnapToGuides() {
        return prefs().getBoolean(DesignerPrefs.GUIDE_SNAP);
    }
}
