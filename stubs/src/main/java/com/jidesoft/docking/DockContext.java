// Stand-in for JIDE Docking Framework: where a dockable frame is docked (side, index, mode).
package com.jidesoft.docking;

public class DockContext {
    public static final int DOCK_SIDE_NORTH = 1;
    public static final int DOCK_SIDE_SOUTH = 2;
    public static final int DOCK_SIDE_EAST = 4;
    public static final int DOCK_SIDE_WEST = 8;
    public static final int DOCK_SIDE_CENTER = 16;

    private int initMode;
    private int initSide = DOCK_SIDE_WEST;
    private int initIndex;
    private int currentDockSide = DOCK_SIDE_WEST;

    /** The name of a dock side: NORTH, SOUTH, EAST, WEST or CENTER. */
    public static String getDockSideName(int side) {
        switch (side) {
            case DOCK_SIDE_NORTH:
                return "NORTH";
            case DOCK_SIDE_SOUTH:
                return "SOUTH";
            case DOCK_SIDE_EAST:
                return "EAST";
            case DOCK_SIDE_WEST:
                return "WEST";
            case DOCK_SIDE_CENTER:
                return "CENTER";
            default:
                return "UNKNOWN";
        }
    }

    public int getInitMode() {
        return initMode;
    }

    public void setInitMode(int initMode) {
        this.initMode = initMode;
    }

    public int getInitSide() {
        return initSide;
    }

    public void setInitSide(int initSide) {
        this.initSide = initSide;
    }

    public int getInitIndex() {
        return initIndex;
    }

    public void setInitIndex(int initIndex) {
        this.initIndex = initIndex;
    }

    public int getCurrentDockSide() {
        return currentDockSide;
    }

    public void setCurrentDockSide(int currentDockSide) {
        this.currentDockSide = currentDockSide;
    }
}
