// Stand-in for the host platform: the controls (handles) shown around the selection of a design
// panel.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.awt.Graphics2D;
import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;

public interface ISelectionControl {
    void initialize(DesignPanel panel, DesignableContainer container, DesignableDelegate delegate, List<JComponent> selection);

    void uninstall();

    /** The handle at the point (zoomed interaction layer coordinates), or null. */
    IHandle findHandle(Point point);

    /** Painted under the handles, over the container. */
    void paintBackground(Graphics2D g);

    void paintHandles(Graphics2D g, IHandle mouseOver, IHandle dragging);
}
