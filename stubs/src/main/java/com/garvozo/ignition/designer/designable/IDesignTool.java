// Stand-in for the host platform: a tool of the designable workspace. The installed tool gets the
// design panel's mouse and key events (points in zoomed panel coordinates) and may show selection
// controls and a toolbar of its own.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.gui.DesignerToolbar;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComponent;

public interface IDesignTool {

    /** Fills the workspace's tool toolbar while the tool is current. */
    interface ToolbarInitializer {
        void initializeToolbar(DesignerToolbar toolbar);
    }

    void install(DesignPanel panel);

    void uninstall();

    ToolbarInitializer getToolbarInitializer();

    String getStatusBarText(List<JComponent> selection, Point point, int inputMask);

    Cursor getCursor(Point point, int inputEventMask);

    /** Whether the tool's selection controls apply to the component. */
    boolean isRelevantFor(JComponent component);

    /** The controls shown around the current selection, or null for none. */
    ISelectionControl newSelectionControl();

    /** What is painted during a drag, or null. */
    IHighlight getDragHighlight();

    void onMove(Point point, int modifiers);

    void onPress(Point point, int modifiers);

    void onClick(Point point, int modifiers);

    void onDragStart(Point startPoint, Point lastPoint, Rectangle r, int modifiers);

    void onDrag(Point startPoint, Point lastPoint, Rectangle r, int modifiers);

    void onDragEnd(Point startPoint, Point lastPoint, Rectangle r, int modifiers);

    void onKeyEvent(KeyEvent e, boolean pressed);
}
