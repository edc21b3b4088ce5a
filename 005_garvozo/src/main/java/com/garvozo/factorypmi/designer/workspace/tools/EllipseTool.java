/*
 * Provides the designer tool that draws ellipse shapes, and the drag handles that resize them
 * afterward. The tool creates an EllipseShape delegate for each drawn rectangle and an
 * EllipseHandles control whose height and width handles change the delegate's ellipse. A drag
 * calls onDragStart, then onDrag for each move, then onDragEnd. The start records the original
 * ellipse in an EllipseUndo and fixes the handle and center points that later steps read. The end
 * stores the final ellipse and registers the undo with the UndoManager.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.garvozo.factorypmi.application.components.shapes.EllipseShape;
import com.garvozo.factorypmi.designer.workspace.undo.AbstractUndoAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.List;

import javax.swing.JComponent;

public class EllipseTool extends AbstractRectangularShapeTool {
  @Override
  protected Cursor createCursor() {
    return createCursor(IconUtil.getRootIcon(getClass(), "toolbar/cursor_ellipse.gif"), "ellipse-cursor", 4, 4);
  }

  public String getStatusBarText(List<JComponent> selection, Point point, int inputMask) {
    return tt("Tools.Ellipse.Status");
  }

  protected ShapeDelegate newShapeDelegate(Rectangle2D rect) {
    return new EllipseShape(rect);


  }

  protected Class<? extends ShapeDelegate> getDelegateType() {
    return EllipseShape.class;
  }

  protected ISelectionControl newShapeControl() {
    return new EllipseHandles();
  }

  protected String getNewShapeName() {
    return "Circle";
  }

  private class EllipseHandles extends AbstractShapeControls {

    @Override
    protected void addHandles(PathBasedVisionShape shape) {
      // The height handle is registered first, then the width handle; these are the handles a
      // selected ellipse shows.
      handles.add(new HeightHandle());
      handles.add(new WidthHandle());
    }

    private abstract class AbstractAdjustmentHandle extends AbstractShapeTool.AbstractShapeControls.AbstractShapeManipulationHandle {

      /**
       * Handle point at drag start, already rotated to the shape's angle. onDrag offsets it by the
       * mouse delta, and the height and width handles use it with center as the axis they project
       * onto.
       */
      protected Point2D startHandle;
      /**
       * Center of the unrotated ellipse frame at drag start; it stays fixed, so resizing grows or
       * shrinks the ellipse evenly around it.
       */
      protected Point2D center;
      private Point2D drag;
      EllipseUndo undo;

      protected EllipseShape getDelegate() {
        return (EllipseShape) shape.getDelegate();
      }

      /**
       * The handle's point is computed on the unrotated ellipse, rotated in place, then passed
       * through adjustRelative.
       */
      protected void position(Point2D.Double location) {
        RectangularShape ellipse = getDelegate().getEllipse();
        handleLocation(ellipse, location);
        rotate(location, location);
        adjustRelative(location);
      }

      /**
       * Must run before onDrag, which reads startHandle, center, drag and undo as set here; it
       * ends by applying the initial delta through onDrag.
       */
      public void onDragStart(double dX, double dY, int inputMask) {
        RectangularShape originalRect = getDelegate().getEllipse();
        undo = new EllipseUndo(shape, originalRect);
        Point2D startHandleOrtho = new Point2D.Double();
        startHandle = new Point2D.Double();

        handleLocation(originalRect, startHandleOrtho);
        rotate(startHandleOrtho, startHandle);

        center = new Point2D.Double(originalRect.getCenterX(), originalRect.getCenterY());

        drag = new Point2D.Double();
        onDrag(dX, dY, inputMask);
      }

      /**
       * The ellipse as it now stands becomes the undo's end state and the undo is registered, so
       * each drag is one undo step.
       */
      public void onDragEnd(double dX, double dY, int inputMask) {
        undo.setEndShape(getDelegate().getEllipse());
        UndoManager.getInstance().add(undo);
      }

      public void onDrag(double dX, double dY, int inputMask) {
        // The new handle position is the drag-start handle point plus the total mouse delta, which
        // the panel then snaps.
        drag.setLocation(startHandle.getX() + dX, startHandle.getY() + dY);
        panel.snapPoint(drag);
        alter(drag, inputMask);

        shape.update();
        shape.setOriginalBounds(null);

        updateSpinners(shape);
      }

      protected abstract void alter(Point2D drag, int inputMask);

      protected abstract void handleLocation(RectangularShape ellipse, Point2D loc);
    }

    private abstract class ArcHandle extends AbstractAdjustmentHandle {
      protected abstract Point2D get(Arc2D a);

      protected abstract void set(Arc2D a, Point2D p);

      public String getStatusBarText(int inputMask) {
        return tt("Tools.Ellipse.ArcPoint.Status");
      }

      protected void alter(Point2D drag, int inputMask) {

        // Undoes the shape's rotation around the ellipse center, so the point is in the same
        // unrotated frame as the arc's angles.
        rotate(drag, drag, -shape.getAngleRadians(), center.getX(), center.getY());

        RectangularShape current = getDelegate().getEllipse();
        // A plain ellipse is first replaced by a PIE arc over the same frame, so the first
        // arc-handle drag turns the shape into a pie slice.
        if (!(current instanceof Arc2D)) {
          Arc2D arc = new Arc2D.Double();
          arc.setArcType(Arc2D.PIE);
          arc.setFrame(current.getX(), current.getY(), current.getWidth(), current.getHeight());
          getDelegate().setEllipse(arc);
          current = arc;
        }
        set((Arc2D) current, drag);
      }

      protected Shape newDrawShape() {
        return createSecondaryHandleShape();
      }

      protected void handleLocation(RectangularShape ellipse, Point2D loc) {
        if (ellipse instanceof Arc2D) {
          Arc2D arc = (Arc2D) ellipse;
          loc.setLocation(get(arc));
        } else {
          // Without an arc, the handle sits at the middle of the right edge.
          loc.setLocation(ellipse.getX() + ellipse.getWidth(), ellipse.getY() + ellipse.getHeight() / 2);
        }
      }
    }

    private class ArcStartHandle extends ArcHandle {
      protected Point2D get(Arc2D a) {
        return a.getStartPoint();
      }

      protected void set(Arc2D a, Point2D p) {
        // Arc2D.setAngles measures both points from the frame's center; the end point is kept
        // while the start follows the drag.
        a.setAngles(p, a.getEndPoint());
      }
    }

    private class ArcStopHandle extends ArcHandle {
      protected Point2D get(Arc2D a) {
        return a.getEndPoint();
      }

      protected void set(Arc2D a, Point2D p) {
        a.setAngles(a.getStartPoint(), p);
      }
    }

    private class HeightHandle extends AbstractAdjustmentHandle {
      public String getStatusBarText(int inputMask) {
        return tt("Tools.Ellipse.Height.Status");
      }

      protected void handleLocation(RectangularShape ellipse, Point2D loc) {
        // The handle sits at the middle of the top edge.
        loc.setLocation(ellipse.getX() + ellipse.getWidth() / 2, ellipse.getY());
      }

      protected void alter(Point2D drag, int inputMask) {
        RectangularShape shape = getDelegate().getEllipse();
        boolean ctrl = (inputMask & InputEvent.CTRL_DOWN_MASK) != 0;
        // Projecting the drag onto the line from the center through the start handle limits the
        // change to the handle's axis, even on a rotated shape. The distance to the center becomes
        // the new half-height and is never negative, so dragging past the center mirrors the
        // ellipse. Example: center (50,50), width 40 and projected point (50,20) give radius 30
        // and corner (30,20), a 40 by 60 frame; with Ctrl the corner is (20,20), a 60 by 60
        // circle.
        Point2D nearest = DrawingUtilities.nearestPointOnLine(center, startHandle, drag);
        double radius = DrawingUtilities.dist(nearest, center);
        Point2D corner = new Point2D.Double(
                center.getX() - (ctrl ? radius : shape.getWidth() / 2),
                center.getY() - (radius));
        shape.setFrameFromCenter(center, corner);
      }
    }

    private class WidthHandle extends AbstractAdjustmentHandle {
      public String getStatusBarText(int inputMask) {
        return tt("Tools.Ellipse.Width.Status");
      }

      protected void handleLocation(RectangularShape ellipse, Point2D loc) {
        // The handle sits at the middle of the left edge.
        loc.setLocation(ellipse.getX(), ellipse.getY() + ellipse.getHeight() / 2);
      }

      protected void alter(Point2D drag, int inputMask) {
        RectangularShape shape = getDelegate().getEllipse();
        boolean ctrl = (inputMask & InputEvent.CTRL_DOWN_MASK) != 0;
        // Same projection as the height handle, but the distance becomes the half-width; Ctrl
        // makes the half-height equal to it too, giving a circle.
        Point2D nearest = DrawingUtilities.nearestPointOnLine(center, startHandle, drag);
        double radius = DrawingUtilities.dist(nearest, center);
        Point2D corner = new Point2D.Double(
                center.getX() - (radius),
                center.getY() - (ctrl ? radius : shape.getHeight() / 2));
        shape.setFrameFromCenter(center, corner);
      }
    }
  }

  /**
   * Undo step for one handle drag; it swaps the delegate's ellipse between the drag-start and
   * drag-end states.
   */
  private class EllipseUndo extends AbstractUndoAction {
    PathBasedVisionShape shape;
    RectangularShape startShape, endShape;

    public EllipseUndo(PathBasedVisionShape shape, RectangularShape startShape) {
      super("fpmi.Tools.Ellipse.Undo");
      this.shape = shape;
      // Cloned, so edits made to the live ellipse during the drag leave the stored start state
      // unchanged.
      this.startShape = (RectangularShape) startShape.clone();
    }

    public void setEndShape(RectangularShape endShape) {
      this.endShape = (RectangularShape) endShape.clone();
    }

    public boolean execute() {
      // If the shape's delegate is no longer an EllipseShape, nothing changes and false is
      // returned.
      if (shape.getDelegate() instanceof EllipseShape) {
        ((EllipseShape) shape.getDelegate()).setEllipse(endShape);
        shape.update();
        shape.setOriginalBounds(null);
        // Spinners are refreshed only while the tool is installed.
        if (isInstalled()) {
          updateSpinners(shape);
        }
        return true;
      } else {
        return false;
      }
    }

    public boolean undo() {
      if (shape.getDelegate() instanceof EllipseShape) {
        ((EllipseShape) shape.getDelegate()).setEllipse(startShape);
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
