// Stand-in for the host platform: a handle of the selection controls that the user drags. Drag
// deltas are in unzoomed coordinates, from the point where the drag started.
package com.garvozo.ignition.designer.designable;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;

public interface IHandle {
    /** Whether the point (zoomed interaction layer coordinates) is on the handle. */
    boolean contains(Point point);

    Cursor getCursor();

    String getStatusBarText(int inputMask);

    void paintHandle(Graphics2D g, boolean mouseOver, boolean drag);

    void onDragStart(double dX, double dY, int inputMask);

    void onDrag(double dX, double dY, int inputMask);

    void onDragEnd(double dX, double dY, int inputMask);
}
