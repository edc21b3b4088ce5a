package com.garvozo.factorypmi.application;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * The desktop manager of a {@link VisionDesktop}. Windows with a dock position (north, east, west,
 * south) are laid out along the desktop's edges, in dock index order; the axis precedence says
 * whether the east/west docks take the full height (EastWest) or the north/south docks take the
 * full width (NorthSouth). Floating windows live in the area the docks leave free: docked windows
 * cannot be dragged, and when the desktop restricts floating frames a floating window cannot be
 * moved over the docks. With an infinite desktop, the desktop grows (its preferred size) to hold
 * every floating window, so that a scroll pane around it can reach them.
 */
public class DockingDesktopManager extends DefaultDesktopManager {

    /**
     * EastWest lets the east and west docks run the full height, with north and south fitted
     * between them. NorthSouth does the reverse. Any value but NorthSouth, null included, lays out
     * as EastWest.
     */
    public enum AxisPrecedence {
        EastWest,
        NorthSouth
    }

    private final VisionDesktop desktop;

    /** The area the docks leave to floating windows. */
    private Rectangle freeArea = new Rectangle();

    public DockingDesktopManager(VisionDesktop desktop) {
        this.desktop = desktop;
    }

    /**
     * Returns a copy, so callers cannot change the free area that drags and maximizing read.
     */
    public Rectangle getFreeArea() {
        return new Rectangle(freeArea);
    }

    /**
     * Visible FPMIWindows at one edge, lowest dock index first, and the first one sits nearest the
     * edge. The sort is stable, so equal indexes keep the desktop's frame order. Hidden windows
     * take no room.
     */
    private List<FPMIWindow> docked(int position) {
        List<FPMIWindow> ret = new ArrayList<>();
        for (JInternalFrame f : desktop.getAllFrames()) {
            if (f instanceof FPMIWindow && f.isVisible() && ((FPMIWindow) f).getDockPosition() == position) {
                ret.add((FPMIWindow) f);
            }
        }
        ret.sort(Comparator.comparingInt(FPMIWindow::getDockIndex));
        return ret;
    }

    private static int sumHeights(List<FPMIWindow> windows) {
        int h = 0;
        for (FPMIWindow w : windows) {
            h += w.getHeight();
        }
        return h;
    }

    private static int sumWidths(List<FPMIWindow> windows) {
        int w = 0;
        for (FPMIWindow win : windows) {
            w += win.getWidth();
        }
        return w;
    }

    /** Lays out the docked windows along the edges and computes the free area. */
    public void layoutDocks() {
        // The area inside the insets, never negative, for example while the desktop still has size
        // zero.
        Insets in = desktop.getInsets();
        Rectangle area = new Rectangle(in.left, in.top,
            Math.max(0, desktop.getWidth() - in.left - in.right),
            Math.max(0, desktop.getHeight() - in.top - in.bottom));

        List<FPMIWindow> north = docked(FPMIWindow.DOCK_NORTH);
        List<FPMIWindow> south = docked(FPMIWindow.DOCK_SOUTH);
        List<FPMIWindow> east = docked(FPMIWindow.DOCK_EAST);
        List<FPMIWindow> west = docked(FPMIWindow.DOCK_WEST);

        int northH = sumHeights(north);
        int southH = sumHeights(south);
        int westW = sumWidths(west);
        int eastW = sumWidths(east);

        boolean eastWestFirst = desktop.getAxisPrecedence() != AxisPrecedence.NorthSouth;

        // The span the north/south docks take across, and the span east/west docks take down.
        int nsX = eastWestFirst ? area.x + westW : area.x;
        // Example with EastWest: area x 0, width 800, west docks 200 wide and east docks 100 wide.
        // North and south docks then get x 200 and width 500. With NorthSouth they get x 0 and
        // width 800. Overflowing side docks make this negative; setDockedBounds clamps it to zero.
        int nsW = eastWestFirst ? area.width - westW - eastW : area.width;
        int ewY = eastWestFirst ? area.y : area.y + northH;
        int ewH = eastWestFirst ? area.height : area.height - northH - southH;

        // North windows stack down from the top, keep their own height and only get their width
        // set.
        int y = area.y;
        for (FPMIWindow w : north) {
            setDockedBounds(w, nsX, y, nsW, w.getHeight());
            y += w.getHeight();
        }
        // South windows stack upwards, so the first in dock order touches the bottom edge.
        y = area.y + area.height;
        for (FPMIWindow w : south) {
            y -= w.getHeight();
            setDockedBounds(w, nsX, y, nsW, w.getHeight());
        }
        int x = area.x;
        for (FPMIWindow w : west) {
            setDockedBounds(w, x, ewY, w.getWidth(), ewH);
            x += w.getWidth();
        }
        x = area.x + area.width;
        for (FPMIWindow w : east) {
            x -= w.getWidth();
            setDockedBounds(w, x, ewY, w.getWidth(), ewH);
        }

        // The free area is the same under either precedence. Example: 800 by 600, west 200, east
        // 100, north 50, south 0 gives x 200, y 50, 500 by 550.
        freeArea = new Rectangle(area.x + westW, area.y + northH,
            Math.max(0, area.width - westW - eastW), Math.max(0, area.height - northH - southH));

        // maximized floating windows fill the free area, beside the docks
        for (JInternalFrame f : desktop.getAllFrames()) {
            // Maximized windows are not sized to an empty free area. Restricting floating frames
            // only pushes a window's top-left out of the north and west docks; its size is kept.
            if (f.isVisible() && f.isMaximum() && !isDocked(f) && !freeArea.isEmpty()) {
                setBoundsForFrame(f, freeArea.x, freeArea.y, freeArea.width, freeArea.height);
            } else if (!f.isMaximum() && !isDocked(f) && desktop.isRestrictFloatingFrames()) {
                // kept off the docks, as a drag keeps it (also a window added before it is shown)
                setBoundsForFrame(f, Math.max(f.getX(), freeArea.x), Math.max(f.getY(), freeArea.y), f.getWidth(), f.getHeight());
            }
        }
    }

    /**
     * Clamps negative sizes from overflowing docks to zero.
     */
    private void setDockedBounds(JInternalFrame f, int x, int y, int w, int h) {
        super.setBoundsForFrame(f, x, y, Math.max(0, w), Math.max(0, h));
    }

    /**
     * With an infinite desktop, sets the desktop's preferred size to hold every floating window
     * (and at least its minimum size); otherwise the preferred size is the minimum size.
     */
    public void resizeDesktop() {
        // Only floating, unmaximized windows widen the desktop, and frames that are not
        // FPMIWindows count as floating. Only right and bottom edges count, so a window at
        // negative coordinates adds nothing.
        Dimension min = desktop.getMinSize();
        int w = min.width;
        int h = min.height;
        if (desktop.isInfiniteDesktop()) {
            for (JInternalFrame f : desktop.getAllFrames()) {
                boolean floating = !(f instanceof FPMIWindow) || ((FPMIWindow) f).getDockPosition() == FPMIWindow.DOCK_FLOAT;
                if (f.isVisible() && floating && !f.isMaximum()) {
                    w = Math.max(w, f.getX() + f.getWidth());
                    h = Math.max(h, f.getY() + f.getHeight());
                }
            }
        }
        Dimension pref = new Dimension(w, h);
        // Revalidates only on a real change, so the call after every drag or resize costs nothing
        // when nothing grew.
        if (!pref.equals(desktop.getPreferredSize())) {
            desktop.setPreferredSize(pref);
            desktop.revalidate();
        }
    }

    /** Centers the window in the free area. */
    public void centerFrame(JInternalFrame f) {
        // Lays out the docks first so the free area is current, even for a window centered before
        // any layout ran.
        layoutDocks();
        // With no free area the whole desktop is used, insets included.
        Rectangle free = freeArea.isEmpty() ? new Rectangle(0, 0, desktop.getWidth(), desktop.getHeight()) : freeArea;
        // A window wider than the free area goes to its left edge, not off it. For example, (400 -
        // 500) / 2 = -50 is clamped to 0.
        int x = free.x + Math.max(0, (free.width - f.getWidth()) / 2);
        int y = free.y + Math.max(0, (free.height - f.getHeight()) / 2);
        setBoundsForFrame(f, x, y, f.getWidth(), f.getHeight());
    }

    /**
     * Frames that are not FPMIWindows are never docked.
     */
    private boolean isDocked(JComponent f) {
        return f instanceof FPMIWindow && ((FPMIWindow) f).getDockPosition() != FPMIWindow.DOCK_FLOAT;
    }

    @Override
    public void dragFrame(JComponent f, int newX, int newY) {
        if (isDocked(f)) {
            return;
        }
        if (desktop.isRestrictFloatingFrames()) {
            // Only left and top are held off the docks, as in layoutDocks.
            newX = Math.max(newX, freeArea.x);
            newY = Math.max(newY, freeArea.y);
        }
        super.dragFrame(f, newX, newY);
    }

    @Override
    public void endDraggingFrame(JComponent f) {
        super.endDraggingFrame(f);
        resizeDesktop();
    }

    @Override
    public void endResizingFrame(JComponent f) {
        super.endResizingFrame(f);
        // Resizing a docked window changes its dock's thickness, so the docks and the free area
        // are redone.
        if (isDocked(f)) {
            layoutDocks();
        }
        resizeDesktop();
    }

    @Override
    public void maximizeFrame(JInternalFrame f) {
        if (isDocked(f)) {
            return;
        }
        // The basic maximize fills the whole desktop; the window is then put back into the free
        // area.
        super.maximizeFrame(f);
        if (!freeArea.isEmpty()) {
            setBoundsForFrame(f, freeArea.x, freeArea.y, freeArea.width, freeArea.height);
        }
    }
}
