/*
 * Previews a paste at the mouse pointer and, on click, pastes the clipboard's components into the
 * container under the pointer. Each onMove call draws the paste image just below and right of the
 * pointer and finds the first container at that point. It outlines that container in yellow and
 * stores it in dropContainer, which onClick then reads. onClick turns the click point into that
 * container's coordinates and passes it to CopyPasteHandler.doPaste. Without Ctrl held, the tool
 * first removes its highlights and then switches back to the selection tool.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.google.common.base.Optional;
import com.garvozo.factorypmi.designer.workspace.CopyPasteHandler;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.designable.highlights.RectangularHighlight;
import com.garvozo.ignition.designer.designable.tools.AbstractDesignTool;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class PasteTool extends AbstractDesignTool {
    /**
     * Shared by every instance. The constructor loads it only while it is null, under a lock on
     * the class, so two constructors running at once don't both read the resource.
     */
    static BufferedImage pasteDropImage = null;
    CopyPasteHandler handler;
    IHighlight pasteHighlight;
    IHighlight dropContainerHighlight;
    /**
     * The screen area of the paste image. PasteHighlight returns this same object, so moving it in
     * onMove moves what the highlight paints.
     */
    Rectangle rect;

    @Override
    public String getStatusBarText(List<JComponent> selection, Point point, int inputMask) {
        return "Click to paste component(s) from clipboard.";
    }

    public PasteTool(CopyPasteHandler handler) {
        this.handler = handler;
        synchronized (PasteTool.class) {
            if (pasteDropImage == null) {
                try {
                    pasteDropImage = ImageIO.read(PasteTool.class.getResourceAsStream("paste_cursor.png"));
                } catch (IOException e) {
                    Logger.getLogger(getClass()).error("Unable to load paste cursor", e);
                }
            }
        }

        // The rectangle is sized to the image; only its position changes later.
        rect = new Rectangle(0, 0, pasteDropImage.getWidth(), pasteDropImage.getHeight());
    }

    public void onMove(Point move, int modifiers) {

        // Example: a pointer at (100, 40) puts the image at (112, 52), so the image sits below and
        // right of the pointer rather than under it.
        rect.x = move.x + 12;
        rect.y = move.y + 12;

        // The first move after install or uninstall creates and registers the highlight. Later
        // moves only ask the layer to repaint the moved rect.
        if (pasteHighlight == null) {
            pasteHighlight = new PasteHighlight();
            panel.getInteractionLayer().addHighlight(pasteHighlight);
        } else {
            panel.getInteractionLayer().updateHighlight(pasteHighlight);
        }

        DesignableDelegate delegate = workspace.getItemDelegate(designable);

        // The hit test gets the unzoomed design point. rect keeps raw panel pixels because its
        // highlight reports isZoomed false.
        List<JComponent> objects = delegate.findObjectsAt(designable, workspace.getSelectedDesignPanel().unzoom(move));

        // The first container in the hit list wins, and the result is null when none is found.
        final JComponent dropTarget =
            objects.stream().filter(delegate::isContainer).findFirst().orElse(null);

        // The outline is only rebuilt when the container under the pointer changes; otherwise the
        // existing outline is just refreshed.
        if(dropTarget != dropContainer){
            dropContainer = dropTarget;

            if (dropContainerHighlight != null) {
                panel.getInteractionLayer().removeHighlight(dropContainerHighlight);
            }

            if (dropTarget != null) {
                Rectangle2D targetBounds = delegate.getBounds(dropTarget, interactionLayer, null);

                //shrink by one pixel so the outline stays inside the container
                targetBounds.setRect(targetBounds.getX(),
                    targetBounds.getY(),
                    targetBounds.getWidth() - 1,
                    targetBounds.getHeight() - 1);

                dropContainerHighlight = new RectangularHighlight(targetBounds, true,
                    Color.YELLOW, DrawingUtilities.THICK_LINE);

                panel.getInteractionLayer().addHighlight(dropContainerHighlight);
            }

        }else{
            if (dropContainerHighlight != null) {
                panel.getInteractionLayer().updateHighlight(dropContainerHighlight);
            }
        }
    }

    /**
     * The container under the pointer at the last move. When it is null, a click pastes nothing.
     */
    JComponent dropContainer;

    public void onClick(Point p, int modifiers) {
        //ctrl is used to keep the tool selected.
        boolean shouldUninstall = (modifiers&InputEvent.CTRL_DOWN_MASK) == 0;
        if(shouldUninstall) {
            uninstall();
        }
        
        // A click with no earlier move over a container leaves this null, so nothing is pasted.
        if (dropContainer != null) {
            p = workspace.getSelectedDesignPanel().unzoom(p);

            DesignableDelegate delegate = workspace.getItemDelegate(designable);

            Rectangle2D parentBounds = delegate.getBounds(dropContainer, interactionLayer, null);

            // Example: an unzoomed click at (150, 90) over a container whose bounds start at (100,
            // 50) pastes at (50, 40) inside that container.
            p.x -= DrawingUtilities.round(parentBounds.getX());
            p.y -= DrawingUtilities.round(parentBounds.getY());

            // The last argument is true when Ctrl is held, that is, when the tool stays active for
            // further pastes.
            handler.doPaste((VisionContainer) dropContainer, p, !shouldUninstall);
        }

        if(shouldUninstall) {
            workspace.setCurrentTool(workspace.getSelectionTool());
        }
    }

    /**
     * Paints the paste image at rect in panel pixels. It has no tooltip.
     */
    private class PasteHighlight implements IHighlight {
        public Rectangle getRectangle() {
            return rect;
        }

        public boolean isZoomed() {
            return false;
        }

        public void paint(DesignPanel designPanel, Graphics2D g) {
            g.drawImage(pasteDropImage, rect.x, rect.y, null);
        }

        public Optional<String> getTooltip() {
            return Optional.absent();
        }
    }

    @Override
    public void uninstall() {
        if(pasteHighlight != null) {
            panel.getInteractionLayer().removeHighlight(pasteHighlight);
            pasteHighlight = null;
        }
        if(dropContainerHighlight != null) {
            panel.getInteractionLayer().removeHighlight(dropContainerHighlight);
            dropContainerHighlight = null;
        }

    }
}
