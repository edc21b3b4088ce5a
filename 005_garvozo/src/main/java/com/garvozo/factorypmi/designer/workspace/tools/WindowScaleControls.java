/*
 * Extends the designer's scale controls to show the layout flags of a selected component. This
 * applies only when the selection is a single JComponent whose flags have bit 0x10 clear. In that
 * case each side handle is drawn in red when its matching flag bit is set. Bits 0x20 and 0x40 add
 * a red line through the selection's vertical or horizontal center. Any other selection, or a side
 * whose bit is clear, gets the default handles from the superclass.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.components.util.FPMI_LC;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.designable.IHandle;
import com.garvozo.ignition.designer.designable.ShapePaint;
import com.garvozo.ignition.designer.designable.controls.ScaleControls;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class WindowScaleControls extends ScaleControls {
    /**
     * Paint shared by every flagged side handle; hovering still uses the default hover paint.
     */
    private static final ShapePaint RED = new ShapePaint(Color.RED, Color.BLACK);

    protected IHandle newHandle(int side) {
        // Only the four edge handles are considered here; corner handles go straight to the
        // superclass.
        if ((side == SwingConstants.SOUTH ||
                side == SwingConstants.NORTH ||
                side == SwingConstants.EAST ||
                side == SwingConstants.WEST) &&
                selection.size() == 1 && isAnchored(selection.get(0))) {

            // The flags are read again for each handle so they match the component's current
            // constraints.
            int flags = FPMILayout.getLayoutConstraints(((JComponent) selection.get(0))).getFlags();

            // Sides whose layout flag is set get a red handle
            if (side == SwingConstants.EAST && (flags & 4) == 4) {
                return new EResizeHandle(this, RED, DEFAULT_HOVER_PAINT);
            }
            else if (side == SwingConstants.WEST && (flags & 8) == 8) {
                return new WResizeHandle(this, RED, DEFAULT_HOVER_PAINT);
            }
            else if (side == SwingConstants.NORTH && (flags & 1) == 1) {
                return new NResizeHandle(this, RED, DEFAULT_HOVER_PAINT);
            }
            else if (side == SwingConstants.SOUTH && (flags & 2) == 2) {
                return new SResizeHandle(this, RED, DEFAULT_HOVER_PAINT);
            }
        }
        return super.newHandle(side);  // Default to super
    }

    public void paintBackground(Graphics2D g) {
        super.paintBackground(g);
        if (selection != null && selection.size() == 1 && isAnchored(selection.get(0))) {
            int flags = FPMILayout.getLayoutConstraints(((JComponent) selection.get(0))).getFlags();
            Rectangle2D rect = selectionRect();
            // Drawing happens on a copy of the graphics so the zoom scale and XOR mode don't carry
            // into later painting; finally disposes the copy even if drawing throws.
            Graphics2D sg = (Graphics2D) g.create();
            try {
                // Zoom is a percentage, so 150 scales the selection rectangle's coordinates by
                // 1.5.
                float zoom = panel.getZoom() / 100F;
                sg.scale(zoom, zoom);

                if ((flags & 0x20) == 0x20) {
                    sg.setColor(Color.RED);
                    // XOR against white keeps the line in contrast with whatever lies beneath it.
                    sg.setXORMode(Color.WHITE);
                    sg.setStroke(DrawingUtilities.THIN_LINE);
                    // Rounded center X gives a vertical line spanning the selection's full height.
                    int c = DrawingUtilities.round(rect.getCenterX());
                    sg.drawLine(c, DrawingUtilities.round(rect.getY()), c, DrawingUtilities.round(rect.getMaxY()));
                }

                if ((flags & 0x40) == 0x40) {
                    sg.setColor(Color.RED);
                    sg.setXORMode(Color.WHITE);
                    sg.setStroke(DrawingUtilities.THIN_LINE);
                    // Rounded center Y gives a horizontal line spanning the selection's full
                    // width.
                    int c = DrawingUtilities.round(rect.getCenterY());
                    sg.drawLine(DrawingUtilities.round(rect.getX()), c, DrawingUtilities.round(rect.getMaxX()), c);
                }

            }
            finally {
                sg.dispose();
            }
        }
    }

    private boolean isAnchored(Object component) {
        if (component instanceof JComponent) {
            FPMI_LC lc = FPMILayout.getLayoutConstraints(((JComponent) component));
            // A component is treated as anchored when bit 0x10 of its flags is clear; anything
            // that is not a JComponent never is.
            return (lc.getFlags() & 0x10) == 0;
        }
        return false;
    }
}
