/*
 * Supplies the designer tool that draws and edits rectangle shapes, giving each new shape a
 * RectangleShape delegate. When a shape is selected it gets two opposite-corner resize handles and
 * two handles that set the corner rounding. Every handle records the rectangle and its four
 * rotated corners when a drag starts. On each drag event it maps the pointer back into the shape's
 * unrotated frame before changing the delegate's rectangle. When the drag ends it pushes a
 * RectangleUndo that holds copies of the before and after rectangles, and updateToolbar enables
 * the make-straight action when the delegate holds a RoundRectangle2D.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.garvozo.factorypmi.application.components.shapes.RectangleShape;
import com.garvozo.factorypmi.designer.workspace.undo.AbstractUndoAction;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

public class RectangleTool extends AbstractRectangularShapeTool {

    /**
     * Created in initActions, so initActions must run before initToolbar, updateToolbar or
     * disableToolbar touch it.
     */
    private Action makeStraight;

    protected void initActions() {
        super.initActions();

        makeStraight = new BaseAction("fpmi.Tools.Rectangle.MakeStraight", IconUtil.getRootIcon(getClass(), "toolbar/make_straight.png")) {
            public void actionPerformed(ActionEvent e) {
                PathBasedVisionShape shape = getShape();
                RectangleShape d = (RectangleShape) shape.getDelegate();
                // getFrame gives the bounding box of the rounded rectangle, so the arcs are
                // dropped while position and size stay the same.
                d.setRect(d.getRect().getFrame());
                shape.update();
                // Refreshing the toolbar lets the enabled state follow the new, non-rounded
                // rectangle.
                updateToolbar(shape);
            }
        };
    }

    protected void initToolbar(DesignerToolbar toolbar) {
        toolbar.addSeparator();
        toolbar.add(makeStraight);
    }

    protected void updateToolbar(PathBasedVisionShape shape) {
        super.updateToolbar(shape);
        // A delegate of any other type leaves the action disabled.
        if (shape.getDelegate() instanceof RectangleShape) {
            RectangleShape d = (RectangleShape) shape.getDelegate();
            makeStraight.setEnabled(d.getRect() instanceof RoundRectangle2D);
        }
        else {
            makeStraight.setEnabled(false);
        }
    }

    protected void disableToolbar() {
        super.disableToolbar();
        makeStraight.setEnabled(false);
    }

    protected Cursor createCursor() {
        // The (4, 4) values are passed with the cursor icon as its hotspot offset.
        return createCursor(IconUtil.getRootIcon(getClass(), "toolbar/cursor_rect.gif"), "rect-cursor", 4, 4);
    }

    public String getStatusBarText(List<JComponent> selection, Point point, int inputMask) {
        return tt("Tools.Rectangle.Status");
    }

    protected ShapeDelegate newShapeDelegate(Rectangle2D rect) {
        return new RectangleShape(rect);
    }

    protected String getNewShapeName() {
        return "Rectangle";
    }

    protected ISelectionControl newShapeControl() {
        return new RectangleControls();
    }

    protected Class<? extends ShapeDelegate> getDelegateType() {
        return RectangleShape.class;
    }

    /**
     * Adds one pair of opposite-corner resize handles and one pair of arc handles; they all share
     * the drag, rotation and undo handling of AbstractRectHandle.
     */
    private class RectangleControls extends AbstractShapeTool.AbstractShapeControls {
        protected void addHandles(PathBasedVisionShape shape) {
            handles.add(new NWRectResizeHandle());
            handles.add(new SERectResizeHandle());
            handles.add(new ArcXHandle());
            handles.add(new ArcYHandle());
        }

        private class NWRectResizeHandle extends AbstractRectHandle {
            /**
             * The north-west handle sits on the rectangle's unrotated top-left corner.
             */
            protected void corner(Point2D point, RectangularShape rect) {
                point.setLocation(rect.getX(), rect.getY());
            }

            protected void alter(Point2D drag, int mod) {
                // With ctrl held, constrain the drag to the nearest edge line or the diagonal
                if ((mod & InputEvent.CTRL_DOWN_MASK) != 0) {
                    Point2D vert = DrawingUtilities.nearestPointOnLine(sw, nw, drag);
                    Point2D horiz = DrawingUtilities.nearestPointOnLine(nw, ne, drag);
                    Point2D ratio = DrawingUtilities.nearestPointOnLine(nw, se, drag);

                    double dv = DrawingUtilities.dist(vert, drag);
                    double dh = DrawingUtilities.dist(horiz, drag);
                    double dr = DrawingUtilities.dist(ratio, drag);

                    // Strict comparisons send ties to the diagonal; for example, dv equal to dh,
                    // both smaller than dr, still picks the ratio point.
                    if (dv < dh && dv < dr) drag = vert;
                    else if (dh < dv && dh < dr) drag = horiz;
                    else drag = ratio;
                }
                
                // The drag point and the fixed SE corner are rotated by the negative shape angle
                // about their midpoint, giving an axis-aligned diagonal. Rotating about the
                // midpoint keeps that diagonal's center where it was on screen.
                Point2D rot = DrawingUtilities.centerPoint(drag, se);
                Point2D h = new Point2D.Double();
                Point2D c = new Point2D.Double();
                rotate(drag, h, -shape.getAngleRadians(), rot.getX(), rot.getY());
                rotate(se, c, -shape.getAngleRadians(), rot.getX(), rot.getY());
                // Clamping keeps h as the top-left even when dragged past the SE corner. For
                // example, h=(50,10) and c=(40,30) give (40,10), so the width becomes 0 rather
                // than negative.
                h.setLocation(Math.min(h.getX(), c.getX()), Math.min(h.getY(), c.getY()));
                getDelegate().getRect().setFrameFromDiagonal(h, c);
            }

        }

        private class SERectResizeHandle extends AbstractRectHandle {
            protected void corner(Point2D point, RectangularShape rect) {
                point.setLocation(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
            }

            protected void alter(Point2D drag, int mod) {
                // With ctrl held, constrain the drag to the nearest edge line or the diagonal
                if ((mod & InputEvent.CTRL_DOWN_MASK) != 0) {
                    Point2D vert = DrawingUtilities.nearestPointOnLine(se, ne, drag);
                    Point2D horiz = DrawingUtilities.nearestPointOnLine(sw, se, drag);
                    Point2D ratio = DrawingUtilities.nearestPointOnLine(nw, se, drag);

                    double dv = DrawingUtilities.dist(vert, drag);
                    double dh = DrawingUtilities.dist(horiz, drag);
                    double dr = DrawingUtilities.dist(ratio, drag);

                    if (dv < dh && dv < dr) drag = vert;
                    else if (dh < dv && dh < dr) drag = horiz;
                    else drag = ratio;
                }

                // Mirror of the NW case: the fixed corner is the drag-start NW point.
                Point2D rot = DrawingUtilities.centerPoint(drag, nw);
                Point2D h = new Point2D.Double();
                Point2D c = new Point2D.Double();
                rotate(drag, h, -shape.getAngleRadians(), rot.getX(), rot.getY());
                rotate(nw, c, -shape.getAngleRadians(), rot.getX(), rot.getY());
                // Max keeps h as the bottom-right, so c is passed first as the top-left of the
                // diagonal.
                h.setLocation(Math.max(h.getX(), c.getX()), Math.max(h.getY(), c.getY()));
                getDelegate().getRect().setFrameFromDiagonal(c, h);
            }
        }

        private class ArcYHandle extends AbstractArcHandle {
            protected void corner(Point2D point, RoundRectangle2D rect) {
                // The Y arc handle sits on the right edge, one arc height below the top.
                point.setLocation(rect.getX() + rect.getWidth(), rect.getY() + rect.getArcHeight());
            }

            protected void dragged(Point2D orthoHandle, boolean ctrl) {
                RectangularShape r = getDelegate().getRect();
                // dy is the handle's unrotated distance below the top edge, clamped so that
                // dragging above the top gives a zero arc.
                float dy = (float) Math.max(0, orthoHandle.getY() - r.getY());
                if (!(getDelegate().getRect() instanceof RoundRectangle2D)) {
                    // A plain rectangle is swapped for a rounded one with arc height dy. With ctrl
                    // the arc width starts at 0; otherwise it matches dy for an even corner.
                    RoundRectangle2D round = new RoundRectangle2D.Float((float) r.getX(), (float) r.getY(), (float) r.getWidth(), (float) r.getHeight(), ctrl ? 0 : dy, dy);
                    getDelegate().setRect(round);
                    // Make-straight now applies, so the toolbar is refreshed.
                    updateToolbar(shape);
                }
                else {
                    RoundRectangle2D round = (RoundRectangle2D) getDelegate().getRect();
                    // With ctrl only the arc height changes and the existing width is kept;
                    // without ctrl both become dy, for example 12 and 12.
                    round.setRoundRect(round.getX(), round.getY(), round.getWidth(), round.getHeight(), ctrl ? round.getArcWidth() : dy, dy);
                }
            }

            public String getStatusBarText(int inputMask) {
                return tt("Tools.Rectangle.ArcY.Status");
            }
        }

        private class ArcXHandle extends AbstractArcHandle {
            protected void corner(Point2D point, RoundRectangle2D rect) {
                // The X arc handle sits on the top edge, one arc width left of the right edge.
                point.setLocation(rect.getX() + rect.getWidth() - rect.getArcWidth(), rect.getY());
            }

            protected void dragged(Point2D orthoHandle, boolean ctrl) {
                RectangularShape r = getDelegate().getRect();
                // dx is the distance left of the right edge, clamped at 0. For example, x=10,
                // width=100 and a handle at 85 give dx=25.
                float dx = (float) Math.max(0, (r.getX() + r.getWidth()) - orthoHandle.getX());
                if (!(r instanceof RoundRectangle2D)) {
                    RoundRectangle2D round = new RoundRectangle2D.Float((float) r.getX(), (float) r.getY(), (float) r.getWidth(), (float) r.getHeight(), dx, ctrl ? 0 : dx);
                    getDelegate().setRect(round);
                    updateToolbar(shape);
                }
                else {
                    RoundRectangle2D round = (RoundRectangle2D) getDelegate().getRect();
                    // With ctrl only the arc width changes and the arc height is kept.
                    round.setRoundRect(round.getX(), round.getY(), round.getWidth(), round.getHeight(), dx, ctrl ? round.getArcHeight() : dx);
                }
            }

            public String getStatusBarText(int inputMask) {
                return tt("Tools.Rectangle.ArcX.Status");
            }
        }

        private abstract class AbstractArcHandle extends AbstractRectHandle {
            protected Shape newDrawShape() {
                return createSecondaryHandleShape();
            }

            /**
             * Until the rectangle is rounded, both arc handles sit at the top-right corner.
             */
            protected void corner(Point2D point, RectangularShape rect) {
                if (rect instanceof RoundRectangle2D) {
                    corner(point, (RoundRectangle2D) rect);
                }
                else {
                    point.setLocation(rect.getX() + rect.getWidth(), rect.getY());
                }
            }

            protected abstract void corner(Point2D point, RoundRectangle2D rect);

            protected void alter(Point2D handlePoint, int modifiers) {
                // The handle point is un-rotated about its midpoint with the drag-start SW corner,
                // and dragged receives that point plus whether ctrl is held.
                Point2D rot = DrawingUtilities.centerPoint(handlePoint, sw);
                Point2D h = new Point2D.Double();
                rotate(handlePoint, h, -shape.getAngleRadians(), rot.getX(), rot.getY());
                dragged(h, (modifiers & InputEvent.CTRL_DOWN_MASK) != 0);
            }

            protected abstract void dragged(Point2D orthoHandle, boolean ctrl);
        }

        /**
         * Shared base for all four handles: it snapshots the drag-start geometry and undo state,
         * and subclasses supply the corner to place the handle and alter to apply a drag.
         */
        private abstract class AbstractRectHandle extends AbstractShapeControls.AbstractShapeManipulationHandle {
            private AbstractRectHandle() {}

            public String getStatusBarText(int inputMask) {
                return tt("Tools.Rectangle.Size.Status");
            }

            protected RectangleShape getDelegate() {
                return (RectangleShape) shape.getDelegate();
            }

            /**
             * Set in onDragStart and used in onDragEnd, so a drag must start before it ends.
             */
            private RectangleUndo undo;

            protected Point2D startCornerOrtho;
            protected Point2D startCorner;
            /**
             * Corners of the drag-start rectangle, passed through rotate into on-screen
             * orientation; they stay fixed as references for the whole drag.
             */
            protected Point2D nw, ne, sw, se;

            /**
             * Takes the unrotated corner, rotates it with the shape, then applies adjustRelative
             * to get where the handle is drawn.
             */
            protected void position(Point2D.Double location) {
                RectangularShape rect = getDelegate().getRect();
                corner(location, rect);
                rotate(location, location);
                adjustRelative(location);
            }

            public void onDragStart(double dX, double dY, int inputMask) {
                RectangularShape originalRect = getDelegate().getRect();
                // RectangleUndo copies the starting rectangle, so the in-place edits made during
                // the drag do not alter it.
                undo = new RectangleUndo(shape, originalRect);
                startCornerOrtho = new Point2D.Double();
                startCorner = new Point2D.Double();
                corner(startCornerOrtho, originalRect);
                // startCorner is the rotated handle position to which each drag offset is added.
                rotate(startCornerOrtho, startCorner);

                double x = originalRect.getX();
                double y = originalRect.getY();
                double w = originalRect.getWidth();
                double h = originalRect.getHeight();

                ne = new Point2D.Double(x + w, y);
                nw = new Point2D.Double(x, y);
                se = new Point2D.Double(x + w, y + h);
                sw = new Point2D.Double(x, y + h);

                rotate(ne, ne);
                rotate(nw, nw);
                rotate(se, se);
                rotate(sw, sw);

                draggedCorner = new Point2D.Double();
                // Calling onDrag here applies the first event's offset right away.
                onDrag(dX, dY, inputMask);
            }

            public void onDragEnd(double dX, double dY, int inputMask) {
                undo.setEndShape(getDelegate().getRect());
                UndoManager.getInstance().add(undo);
            }

            /**
             * Allocated in onDragStart and overwritten on every onDrag.
             */
            private Point2D draggedCorner;

            public void onDrag(double dX, double dY, int inputMask) {
                // The position is always rebuilt as the start corner plus the total offset, so a
                // snap on one event does not carry into later ones. For example, a start of
                // (100,50) with an offset of (7,-3) gives (107,47) before snapping.
                draggedCorner.setLocation(startCorner.getX() + dX, startCorner.getY() + dY);
                panel.snapPoint(draggedCorner);
                alter(draggedCorner, inputMask);
                shape.update();
                shape.setOriginalBounds(null);
                updateSpinners(shape);
            }

            protected abstract void corner(Point2D point, RectangularShape rect);

            protected abstract void alter(Point2D drag, int mod);
        }
    }

    /**
     * Stores copies of the before and after rectangles so that later edits to the live rectangle,
     * such as in-place arc changes, leave the recorded states unchanged.
     */
    private class RectangleUndo extends AbstractUndoAction {
        PathBasedVisionShape shape;
        RectangularShape startShape;
        RectangularShape endShape;

        public RectangleUndo(PathBasedVisionShape shape, RectangularShape startShape) {
            super("fpmi.Tools.Rectangle.Undo");
            this.shape = shape;
            this.startShape = (RectangularShape) startShape.clone();
        }

        public void setEndShape(RectangularShape endShape) {
            this.endShape = (RectangularShape) endShape.clone();
        }

        /**
         * Re-applies the end rectangle. If the delegate is no longer a RectangleShape, it returns
         * false and changes nothing.
         */
        public boolean execute() {
            if (shape.getDelegate() instanceof RectangleShape) {
                ((RectangleShape) shape.getDelegate()).setRect(endShape);
                shape.update();
                shape.setOriginalBounds(null);
                // Spinners are refreshed only while this tool is installed.
                if (isInstalled()) {
                    updateSpinners(shape);
                }
                return true;
            }
            return false;
        }

        /**
         * Same as execute, but restores the starting rectangle.
         */
        public boolean undo() {
            if (shape.getDelegate() instanceof RectangleShape) {
                ((RectangleShape) shape.getDelegate()).setRect(startShape);
                shape.update();
                shape.setOriginalBounds(null);
                if (isInstalled()) {
                    updateSpinners(shape);
                }
                return true;
            }
            return false;
        }
    }
}
