/*
 * Places one new component from a palette entry into a container on the design panel. A click puts
 * it there at its preferred size, and a drag makes it fill the dragged rectangle. A drag start
 * picks the container under the press and shows an outline around it. During the drag, onDrag
 * updates the rect field, which both the XOR rubber band and the status bar read. A click or the
 * drag end creates the component through the instantiator and adds it through the delegate, in
 * coordinates relative to the container. Escape, a press without the left button, or finishing a
 * placement hands control back to the selection tool through removeTool.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.IMessageOnlyException;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.designable.highlights.RectangularHighlight;
import com.garvozo.ignition.designer.designable.tools.AbstractDesignTool;
import com.garvozo.ignition.designer.designable.tools.SelectionTool;
import com.garvozo.vision.api.designer.ComponentInstantiator;
import com.garvozo.vision.api.designer.VisionDesignerInterface;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JComponent;

/**
 * Handles instantiating a new component, either by clicking or dragging.
 */
public class InstantiationTool extends AbstractDesignTool {

    private VisionDesignerInterface vision;
    private ComponentInstantiator item;
    private JComponent dropContainer;
    /**
     * Drag rectangle in zoomed panel pixels, null whenever no drag is under way; getStatusBarText
     * and InstantiationHighlight both read it.
     */
    private Rectangle rect;
    private InstantiationHighlight highlight;
    /**
     * Outline of the target container, added at drag start and removed when the component is
     * placed.
     */
    private IHighlight dropHighlight;
    private String basicStatus;

    public InstantiationTool(VisionDesignerInterface vision, ComponentInstantiator item) {
        this.vision = vision;
        this.item = item;

        basicStatus = "Click or drag a rectangle to create a new \"" + item.getDisplayName() + "\"";
    }

    public String getStatusBarText(List<JComponent> selection, Point point, int inputMask) {
        if (rect == null) {
            return basicStatus;
        }

        // Each value is unzoomed so the status shows logical units, because rect is kept in panel
        // pixels.
        return String.format("New \"%s\" at (%d,%d) [%dx%d]",
                item.getDisplayName(),
                panel.unzoom(rect.x),
                panel.unzoom(rect.y),
                panel.unzoom(rect.width),
                panel.unzoom(rect.height));
    }

    public boolean isRelevantFor(JComponent component) {
        return false;
    }

    public Cursor getCursor(Point point, int inputEventMask) {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    public void onClick(Point point, int modifiers) {
        DesignableDelegate delegate = workspace.getItemDelegate(designable);

        // Container lookup works in logical coordinates, so the screen point is unzoomed first.
        Point2D p = panel.unzoom((Point2D) point);
        dropContainer = findDropContainer(p);

        // A drag start may have left a container outline on the layer, so it is taken off before
        // placing.
        if (dropHighlight != null) {
            panel.getInteractionLayer().removeHighlight(dropHighlight);
        }

        try {
            JComponent bean = item.createComponent(vision, dropContainer);

            Rectangle2D parentBounds = delegate.getBounds(dropContainer, interactionLayer, null);

            Rectangle2D.Double bounds = new Rectangle2D.Double();

            Dimension size = bean.getPreferredSize();
            bounds.width = size.width;
            bounds.height = size.height;
            // The click point is made relative to the container: a logical click at (120, 80) in a
            // container whose bounds start at (100, 50) gives x 20 and y 30, with width and height
            // from the bean's preferred size.
            bounds.x = p.getX() - parentBounds.getX();
            bounds.y = p.getY() - parentBounds.getY();

            delegate.addObject(dropContainer, bean, bounds);
        } catch (Exception e) {
            // Exceptions of this type carry a message meant for display, so only the message is
            // shown rather than the exception.
            if (e instanceof IMessageOnlyException) {
                ErrorUtil.showError(e.getMessage());
            } else {
                ErrorUtil.showError("Error creating component.", e);
            }
        }

        // Holding Ctrl keeps the tool active so further clicks place more copies; otherwise
        // control returns to the selection tool.
        if ((modifiers & InputEvent.CTRL_DOWN_MASK) == 0) {
            removeTool();
        }
    }

    public void onDrag(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        // The rectangle is snapped in place before it is stored, so the rubber band, size label
        // and status text all show the snapped size.
        panel.snapRectangle(r, 0);
        rect = r;
    }

    public void onDragStart(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        DesignableDelegate delegate = workspace.getItemDelegate(designable);

        dropContainer = findDropContainer(panel.unzoom((Point2D) startPoint));

        // A drag that starts outside any container sets up no highlight, and onDragEnd then adds
        // nothing.
        if (dropContainer != null) {
            rect = r;
            panel.snapRectangle(rect, 0);
            highlight = new InstantiationHighlight();

            Rectangle2D pR = delegate.getBounds(dropContainer, interactionLayer, null);
            // The container outline is shrunk by one pixel in width and height before it is drawn.
            pR.setRect(pR.getX(), pR.getY(), pR.getWidth() - 1, pR.getHeight() - 1);
            dropHighlight = new RectangularHighlight(pR, true, SelectionTool.SELECTION_COLOR_FILL, DrawingUtilities.THIN_LINE);
            panel.getInteractionLayer().addHighlight(dropHighlight);
        }
    }

    public void onDragEnd(Point startPoint, Point lastPoint, Rectangle rectangle, int modifiers) {
        // Clearing these first makes getDragHighlight return null and the status bar fall back to
        // basicStatus.
        highlight = null;
        rect = null;

        // The dragged rectangle is converted to logical units, snapped, and then shifted by the
        // container's origin so it is relative to the container.
        Rectangle2D r = panel.unzoom(rectangle);

        if (dropContainer != null) {
            panel.getInteractionLayer().removeHighlight(dropHighlight);
            panel.snapRectangle(r, 0);

            try {
                DesignableDelegate delegate = workspace.getItemDelegate(designable);

                JComponent bean = item.createComponent(vision, dropContainer);
                Rectangle2D parentBounds = delegate.getBounds(dropContainer, interactionLayer, null);
                DrawingUtilities.moveRect(r, -parentBounds.getX(), -parentBounds.getY());
                delegate.addObject(dropContainer, bean, r);
            } catch (Exception e) {
                ErrorUtil.showError("Error creating component.", e);
            }
        }

        // Unlike onClick, a drag always ends the tool, with or without Ctrl.
        removeTool();
    }

    public void onKeyEvent(KeyEvent e, boolean pressed) {
        // The pressed flag is not checked, so the tool exits on any key event for Escape, whether
        // press or release.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            removeTool();
        }
    }

    public void onPress(Point move, int modifiers) {
        // Any press without the left button, such as a right-click, cancels placement.
        if ((modifiers & InputEvent.BUTTON1_DOWN_MASK) == 0) {
            removeTool();
        }
    }

    public void removeTool() {
        // Every exit path in this class comes through here: it clears the palette selection and
        // makes the workspace's selection tool current.
        vision.getPalette().clearSelection();
        vision.getWorkspace().setCurrentTool(vision.getWorkspace().getSelectionTool());
    }

    public IHighlight getDragHighlight() {
        return highlight;
    }

    /**
     * Rubber band for the drag; it reads the outer rect live on each call instead of holding its
     * own copy.
     */
    private class InstantiationHighlight extends RectangularHighlight {

        public InstantiationHighlight() {
            super(null, false, Color.BLACK, DrawingUtilities.THIN_LINE);
        }

        @Override
        public Rectangle getRectangle() {
            return InstantiationTool.this.rect;
        }

        /**
         * XOR stroking with white makes the outline contrast with whatever lies beneath it.
         */
        protected boolean isStrokeXorMode() {
            return true;
        }

        protected Color getStrokeXorColor() {
            return Color.WHITE;
        }

        @Override
        public void paint(DesignPanel panel, Graphics2D g) {
            super.paint(panel, g);

            Rectangle rect = InstantiationTool.this.rect;

            FontMetrics fm = g.getFontMetrics();

            // The label shows the size in logical units, while the rectangle itself is drawn in
            // panel pixels.
            String display = String.format("%d x %d",
                    panel.unzoom(rect.width),
                    panel.unzoom(rect.height));

            int stringWidth = fm.stringWidth(display);

            // The label is drawn only when it fits inside the rectangle: the rectangle must be
            // wider than the text and taller than one line.
            if (rect.width > stringWidth && rect.height > fm.getHeight()) {
                g.setColor(Color.BLACK);
                g.setXORMode(Color.WHITE);
                // Centering example: x 10, width 100 and a 40-pixel string put the text at 10 + 50
                // - 20 = 40. The baseline sits at mid-height plus the font descent.
                g.drawString(display,
                        rect.x + rect.width / 2 - stringWidth / 2,
                        rect.y + rect.height / 2 + fm.getDescent());
                // This restores normal painting so later drawing on this Graphics is not XORed.
                g.setPaintMode();
            }
        }
    }
}
