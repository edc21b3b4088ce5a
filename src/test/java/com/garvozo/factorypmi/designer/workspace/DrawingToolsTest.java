/*
 * Starts one designer, shows it and opens a window "Shapes" that all tests share, with each test
 * drawing at its own place on that window. drag simulates a mouse drag by sending the current tool
 * press, drag-start, drag and drag-end calls in interaction-layer coordinates. It returns the
 * single component that the drag added to the root container. repaintedBy selects a shape with the
 * pointer tool, marks the interaction layer clean, runs a change and returns the region marked
 * dirty. The tests check drawn bounds, rotation, intersection, grouping through the position
 * dialog, repaint regions, the fill-and-stroke tab layout, and painting in the designer and in a
 * client copy read from the saved window.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.property.MultiBeanInfo;
import com.garvozo.factorypmi.designer.workspace.color.FillAndStrokePane;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.paints.MultipleGradientPaint.CycleMethod;
import com.garvozo.ignition.client.util.gui.paints.RelativeLinearGradientPaint;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.client.components.shapes.ShapeGroup;
import com.jidesoft.pane.CollapsiblePane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The drawing tools of the workspace, dragged over a window, make shapes of the dragged size, drawn
 * in the designer and, once saved, in the client.
 */
class DrawingToolsTest {
    /**
     * Shared by all tests; shapes drawn in one test stay in the window for later tests unless they
     * are undone.
     */
    static DesignerHarness designer;
    static FPMIWindow window;

    @BeforeAll
    static void start() throws Exception {
        designer = DesignerHarness.start();
        // Shown before the window is made; the tests convert coordinates and paint against the
        // on-screen panels.
        designer.show();
        window = designer.newWindow("Shapes");
    }

    @AfterAll
    static void stop() throws Exception {
        designer.stop();
    }

    /** Drags the tool from (x, y) to (x + w, y + h) of the window's root container. */
    static PathBasedVisionShape drag(StateChangeAction toolAction, int x, int y, int w, int h) throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        JComponent root = (JComponent) window.getRootContainer();
        // Snapshot of the children taken before the drag; the new shape is found by difference
        // afterwards.
        List<Component> before = List.of(root.getComponents());
        // A two-element array so the corners computed in the first event-thread block are
        // available to the second.
        Point[] p = new Point[2];
        onEdt(() -> {
            // Selecting the tool's action makes that tool the workspace's current tool, which is
            // read back below.
            toolAction.setSelected(true);
            DesignPanel panel = ws.getSelectedDesignPanel();
            // The tools work in interaction-layer coordinates, so both corners are converted from
            // root coordinates; for the first rectangle these are root points (20, 20) and (120,
            // 70).
            p[0] = SwingUtilities.convertPoint(root, x, y, panel.getInteractionLayer());
            p[1] = SwingUtilities.convertPoint(root, x + w, y + h, panel.getInteractionLayer());
            IDesignTool tool = ws.getCurrentTool();
            tool.onPress(p[0], 0);
            // Drag start is given a 1×1 rectangle at the press point.
            tool.onDragStart(p[0], p[0], new Rectangle(p[0].x, p[0].y, 1, 1), 0);
            return null;
        });
        // the designer lays the new shape out before the next mouse event
        DesignerHarness.flush();
        onEdt(() -> {
            IDesignTool tool = ws.getCurrentTool();
            // Since the conversion only shifts points, the rectangle keeps the requested size,
            // e.g. 100 by 50 for the first rectangle.
            Rectangle r = new Rectangle(p[0].x, p[0].y, p[1].x - p[0].x, p[1].y - p[0].y);
            tool.onDrag(p[0], p[1], r, 0);
            // Drag and release are sent together, at the same end point.
            tool.onDragEnd(p[0], p[1], r, 0);
            return null;
        });
        List<Component> added = new ArrayList<>(List.of(root.getComponents()));
        added.removeAll(before);
        // Exactly one new child must appear; a tool that added none or several fails here.
        assertEquals(1, added.size(), "one shape added");
        return (PathBasedVisionShape) added.get(0);
    }

    /** Selects the shape with the pointer tool and makes the change: the part of the interaction layer it marks to repaint. */
    static Rectangle repaintedBy(PathBasedVisionShape shape, Runnable change) throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        return onEdt(() -> {
            ws.getHandler().pointerTool.setSelected(true);
            ws.setSelectedItems(List.of(shape));
            JComponent layer = ws.getSelectedDesignPanel().getInteractionLayer();
            // Marking the layer clean first means the returned region holds only what the change
            // queued.
            RepaintManager.currentManager(layer).markCompletelyClean(layer);
            change.run();
            // Read inside the same event-thread task, before the repaint manager can paint and
            // clear it.
            return RepaintManager.currentManager(layer).getDirtyRegion(layer);
        });
    }

    @Test
    void toolsMakeShapesOfTheDraggedBounds() throws Exception {
        WindowWorkspace.Handler h = designer.hook.getWorkspace().getHandler();

        PathBasedVisionShape rect = drag(h.rectangleTool, 20, 20, 100, 50);
        // Each check allows one pixel of error.
        Rectangle2D rb = rect.getBoundingRect();
        assertEquals(20, rb.getX(), 1);
        assertEquals(100, rb.getWidth(), 1);
        assertEquals(50, rb.getHeight(), 1);
        // The delegate's class name tells which geometry the tool produced.
        assertTrue(rect.getDelegate().getClass().getSimpleName().contains("Rect"), rect.getDelegate().getClass().getName());

        PathBasedVisionShape ellipse = drag(h.ellipseTool, 150, 20, 60, 60);
        assertEquals(60, ellipse.getBoundingRect().getWidth(), 1);
        assertTrue(ellipse.getDelegate().getClass().getSimpleName().contains("Ellipse"), ellipse.getDelegate().getClass().getName());

        // drawing a shape is one undo step
        onEdt(UndoManager.getInstance()::undo);
        assertNull(ellipse.getParent());
    }

    @Test
    void rotateRightTurnsAShapeAboutItsCentreAndUndoTurnsItBack() throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        PathBasedVisionShape rect = drag(ws.getHandler().rectangleTool, 200, 300, 80, 40);
        onEdt(() -> {
            ws.getHandler().pointerTool.setSelected(true);
            ws.setSelectedItems(List.of(rect));
            // The action is fired directly with a null event.
            ws.getHandler().rotateRight.actionPerformed(null);
            return null;
        });
        // An 80×40 box at (200, 300) has its centre at (240, 320); turned a quarter it becomes
        // 40×80 about that centre, so x is 240−20=220 and y is 320−40=280.
        assertEquals(new Rectangle2D.Double(220, 280, 40, 80), rect.getBoundingRect());

        onEdt(UndoManager.getInstance()::undo);
        assertEquals(new Rectangle2D.Double(200, 300, 80, 40), rect.getBoundingRect());
    }

    @Test
    void intersectionOfThreeShapesKeepsOnlyWhatAllThreeCover() throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        PathBasedVisionShape a = drag(ws.getHandler().rectangleTool, 320, 520, 100, 30);
        PathBasedVisionShape b = drag(ws.getHandler().rectangleTool, 360, 520, 100, 30);
        PathBasedVisionShape c = drag(ws.getHandler().rectangleTool, 300, 520, 80, 30);
        onEdt(() -> {
            ws.getHandler().pointerTool.setSelected(true);
            ws.setSelectedItems(List.of(a, b, c));
            // Applied to all three selected shapes; a keeps the result and b and c are removed
            // from their parent.
            ws.getHandler().shapeActions.intersection.actionPerformed(null);
            return null;
        });
        // a from 320 to 420, b from 360 to 460, c from 300 to 380: all three cover 360 to 380
        Rectangle2D r = a.getBoundingRect();
        assertEquals(360, r.getX(), 1);
        assertEquals(20, r.getWidth(), 1);
        assertNull(b.getParent());
        assertNull(c.getParent());
    }

    @Test
    void aGroupPlacedBySizeAndPositionStaysThereWhenItsWidthIsTypedAfterwards() throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        PathBasedVisionShape a = drag(ws.getHandler().rectangleTool, 40, 400, 60, 30);
        PathBasedVisionShape b = drag(ws.getHandler().ellipseTool, 120, 400, 60, 30);
        ShapeGroup group = onEdt(() -> {
            ws.getHandler().pointerTool.setSelected(true);
            ws.setSelectedItems(List.of(a, b));
            // Grouping gives both shapes a common ShapeGroup parent, which is read back from a.
            ws.getHandler().makeGroup.actionPerformed(null);
            ShapeGroup g = (ShapeGroup) a.getParent();
            // The position dialog, made with no owner, is given the group and its parent, then
            // committed with x 20 and y 30.
            PositionDialog dialog = new PositionDialog(null);
            dialog.setComponents(List.of(g), (VisionContainer) g.getParent());
            dialog.ftfX.setValue(20);
            dialog.ftfY.setValue(30);
            dialog.doCommit();
            // the property table's Width
            g.setRelWidth(200);
            return g;
        });
        // Before grouping the shapes span x 40 to 180 at y 400 with height 30; the dialog moves
        // the group to (20, 30), and a width of 200 typed afterwards must widen it without moving
        // it.
        assertEquals(new Rectangle2D.Double(20, 30, 200, 30), group.getBoundingRect());
    }

    @Test
    void aSelectedShapeMovedBySizeAndPositionRepaintsItsHandlesWhereItWas() throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        PathBasedVisionShape rect = drag(ws.getHandler().rectangleTool, 40, 250, 60, 30);
        // The dialog moves the selected shape's x from 40 to 200.
        Rectangle dirty = repaintedBy(rect, () -> {
            PositionDialog dialog = new PositionDialog(null);
            dialog.setComponents(List.of(rect), (VisionContainer) rect.getParent());
            dialog.ftfX.setValue(200);
            dialog.doCommit();
        });
        // the shape keeps its Swing bounds, yet the overlay is painted again over its old top-left handle
        assertEquals(200, rect.getBoundingRect().getX(), 1);
        // The old top-left corner (40, 250), converted to layer coordinates, must lie in the dirty
        // region; the region is the failure message.
        assertTrue(dirty.contains(SwingUtilities.convertPoint((JComponent) window.getRootContainer(), 40, 250,
            ws.getSelectedDesignPanel().getInteractionLayer())), String.valueOf(dirty));
    }

    @Test
    void aSelectedShapesWidthTypedAgainInThePropertyTableRepaintsItsHandles() throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        PathBasedVisionShape rect = drag(ws.getHandler().rectangleTool, 40, 450, 60, 30);
        // The relWidth descriptor, the same kind of descriptor the property table sets values
        // through.
        PropertyDescriptor width = Arrays.stream(BeanInfoFactory.getBeanInfo(rect.getClass()).getPropertyDescriptors())
            .filter(d -> d.getName().equals("relWidth")).findFirst().get();
        // The width goes from 60 to 100 here, so before the second set the top-right corner sits
        // at x 40+100=140.
        repaintedBy(rect, () -> MultiBeanInfo.setBeanValue(rect, 100.0, width, true));
        Rectangle dirty = repaintedBy(rect, () -> MultiBeanInfo.setBeanValue(rect, 150.0, width, true));
        // the overlay is painted again over the old top-right handle, above the shape's own repaint
        assertEquals(150, rect.getBoundingRect().getWidth(), 1);
        // (140, 447) is that corner at width 100, three pixels above the shape's top edge at 450.
        assertTrue(dirty.contains(SwingUtilities.convertPoint((JComponent) window.getRootContainer(), 140, 447,
            ws.getSelectedDesignPanel().getInteractionLayer())), String.valueOf(dirty));
    }

    @Test
    void theFillAndStrokeTabNarrowerThanItsEditorsStillShowsTheFillEditorAndFitsItToTheSelection() throws Exception {
        WindowWorkspace ws = designer.hook.getWorkspace();
        // The workspace's FillAndStrokePane frame; throws if the workspace has none.
        FillAndStrokePane tab = (FillAndStrokePane) ws.getFrames().stream()
            .filter(f -> f instanceof FillAndStrokePane).findFirst().orElseThrow();
        PathBasedVisionShape rect = drag(ws.getHandler().rectangleTool, 300, 450, 40, 20);
        // The tab's content pane is moved into a separate 300×600 frame so its layout can be
        // measured.
        JFrame shown = new JFrame();
        CollapsiblePane fill = onEdt(() -> {
            ws.getHandler().pointerTool.setSelected(true);
            ws.setSelectedItems(List.of(rect));
            shown.getContentPane().add(tab.getContentPane());
            shown.setSize(300, 600);
            shown.setVisible(true);
            // The first child of the content pane is taken as the Fill pane, and the name check
            // confirms it.
            return (CollapsiblePane) tab.getContentPane().getComponent(0);
        });
        try {
            // Lets pending layout finish before measuring.
            DesignerHarness.flush();
            assertEquals("Fill", fill.getName());
            assertEquals(fill.getPreferredSize().height, fill.getHeight(), "the fill pane is as tall as it wants");
            // the shape selected again with a gradient: its editor is taller, and the pane grows to it
            int solid = fill.getHeight();
            onEdt(() -> {
                ws.setSelectedItems(List.of());
                rect.setFillPaint(new RelativeLinearGradientPaint(new Point2D.Float(0, 0), new Point2D.Float(1, 0),
                    new float[] {0, 1}, new Color[] {Color.RED, Color.BLUE}, CycleMethod.NO_CYCLE));
                ws.setSelectedItems(List.of(rect));
                return null;
            });
            DesignerHarness.flush();
            assertTrue(fill.getHeight() > solid, "the gradient editor is taller than the colours alone");
            assertEquals(fill.getPreferredSize().height, fill.getHeight(), "the fill pane fits the gradient editor");
        } finally {
            // The frame is disposed even when an assertion fails.
            onEdt(() -> {
                shown.dispose();
                return null;
            });
        }
    }

    /** The root container painted into an image. */
    static BufferedImage paint(JComponent root) {
        // RGB image the size of the root; a zero width or height makes the constructor throw.
        BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        root.paint(g);
        g.dispose();
        return image;
    }

    /**
     * Mask for the RGB bits; getRGB also returns alpha in the top byte, so each pixel is masked
     * before comparing.
     */
    static final int WHITE = 0xffffff;

    @Test
    void aDrawnShapeIsPaintedInTheDesignerAndAfterSavingInTheClient() throws Exception {
        PathBasedVisionShape rect = drag(designer.hook.getWorkspace().getHandler().rectangleTool, 300, 200, 80, 40);
        JComponent root = (JComponent) window.getRootContainer();
        // it covers its parent, painting and hit-testing in the parent's coordinates
        assertEquals(new Rectangle(0, 0, root.getWidth(), root.getHeight()), rect.getBounds());
        // (340, 220) is the centre of the 80×40 box at (300, 200); (290, 220) is ten pixels to its
        // left.
        assertTrue(rect.contains(340, 220));
        assertFalse(rect.contains(290, 220));
        BufferedImage designed = onEdt(() -> paint(root));
        // Inside the box the pixel is white, and outside it is some other colour.
        assertEquals(WHITE, designed.getRGB(340, 220) & WHITE, "filled where drawn");
        assertNotEquals(WHITE, designed.getRGB(290, 220) & WHITE);

        // saved, read back by the client's handlers and laid out (relative layout, as in the client)
        onEdt(() -> {
            // Commits the window so its resource holds the drawn shape.
            designer.hook.getWorkspace().commitDesignable(WindowInfo.RESOURCE_TYPE.subPath("Shapes"));
            return null;
        });
        // The window.bin data is read by the client reader into a separate window object.
        FPMIWindow copy = (FPMIWindow) ClientHarness.readWindow(designer.project.getResource(WindowInfo.RESOURCE_TYPE.subPath("Shapes"))
            .orElseThrow().getData("window.bin"));
        JComponent clientRoot = (JComponent) copy.getRootContainer();
        // The shape's copy is matched by component name.
        PathBasedVisionShape read = (PathBasedVisionShape) Arrays.stream(clientRoot.getComponents())
            .filter(c -> rect.getName().equals(c.getName())).findFirst().orElseThrow();
        BufferedImage shown = onEdt(() -> {
            // Relative layout is enabled only around layout and painting and is reset in finally,
            // so it does not stay on for other tests sharing the designer.
            FPMILayout.setRelativeEnabled(true);
            try {
                clientRoot.setSize(root.getSize());
                clientRoot.doLayout();
                return paint(clientRoot);
            } finally {
                FPMILayout.setRelativeEnabled(false);
            }
        });
        // The copy's bounds, geometry and pixel at (340, 220) must match the designer's.
        assertEquals(rect.getBounds(), read.getBounds());
        assertEquals(rect.getBoundingRect(), read.getBoundingRect());
        assertEquals(WHITE, shown.getRGB(340, 220) & WHITE, "filled where drawn");
    }
}
