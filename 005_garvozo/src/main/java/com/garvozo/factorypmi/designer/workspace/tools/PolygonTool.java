/*
 * Lets a designer create a polygon shape by dragging from a center point to a tip point, and then
 * edit it through on-canvas handles and a toolbar. onDragStart builds a PathBasedVisionShape
 * around a new PolygonShape delegate and adds it to the container under the press point. onDrag
 * then resizes and rotates that shape until onDragEnd clears the shared dropContainer and
 * addingShape fields. The Corners spinner and star checkbox write straight into the selected
 * shape's PolygonShape delegate. updateToolbar copies that delegate's values back into them.
 * PolygonControls supplies center, tip and inner handles, and hands control back to the selection
 * tool if the shape's delegate stops being a PolygonShape.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.garvozo.factorypmi.application.components.shapes.PolygonShape;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PolygonTool extends AbstractShapeTool {

    /**
     * dropContainer and addingShape live only for one creation drag. onDragStart sets them,
     * onDragEnd nulls them, and onDrag does nothing unless both are set.
     */
    private JComponent dropContainer;
    private PathBasedVisionShape addingShape;
    private JCheckBox star;
    private JSpinner corners;

    public PolygonTool() {
        // The spinner and checkbox must exist before tbarInit's initializeToolbar adds them to a
        // toolbar.
        initActions();
    }

    protected void initActions() {
        // The seeding below runs only when the star flag goes from off to on. For 6 vertices with
        // radius 100, the star radius becomes 50 and the inner points start π/6 after the first
        // tip, halfway between neighbouring tips. When updateToolbar calls setSelected on a shape
        // that is already a star, wasStar equals selected, so nothing is reseeded.
        StateChangeAction starAction = new StateChangeAction("fpmi.Tools.Polygon.StarCheckbox") {
            @Override
            public void itemStateChanged(ItemEvent e) {
                PathBasedVisionShape component = getShape();
                if (component != null && component.getDelegate() instanceof PolygonShape) {
                    PolygonShape shape = (PolygonShape) component.getDelegate();
                    boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                    boolean wasStar = shape.isStar();
                    shape.setStar(selected);
                    if(!wasStar && selected) {
                        shape.setStarRadius(shape.getRadius()/2);
                        double polyAngle = 2.0d*Math.PI/shape.getVertices();
                        shape.setStarStartingAngle(shape.getStartingAngle() + polyAngle/2.0d);
                    }
                    // Every edit in this file follows the same order: rebuild the delegate's path,
                    // update the component, then null its original bounds.
                    shape.updateShape();
                    component.update();
                    component.setOriginalBounds(null);
                }
            }
        };

        star = new JCheckBox(starAction);
        // The action is registered again as an item listener so that its itemStateChanged runs on
        // each toggle.
        star.addItemListener(starAction);
        star.setFont(new Font("Dialog", Font.BOLD, 11));

        // The corner count starts at 3, is kept between 3 and 1000, and steps by 1.
        corners = newToolbarSpinner(new SpinnerNumberModel(3, 3, 1000, 1), 40);

        corners.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {

                // updateToolbar's corners.setValue also reaches this listener when the value
                // differs. In that case the selected shape's own vertex count is written back to
                // it unchanged.
                int cornerCount = TypeUtilities.toInteger(corners.getValue());

                PathBasedVisionShape component = getShape();
                if (component != null && component.getDelegate() instanceof PolygonShape) {

                    PolygonShape shape = (PolygonShape) component.getDelegate();
                    shape.setVertices(cornerCount);
                    shape.updateShape();
                    component.update();
                    component.setOriginalBounds(null);
                }
            }
        });
    }

    /**
     * Lays out a gap, the Corners label, the spinner, another gap, then the star checkbox.
     */
    private ToolbarInitializer tbarInit = new ToolbarInitializer() {
        @Override
        public void initializeToolbar(DesignerToolbar toolbar) {
            toolbar.add(Box.createHorizontalStrut(5));
            toolbar.add(new HeaderLabel("Corners:"));
            toolbar.add(corners);
            toolbar.add(Box.createHorizontalStrut(5));
            toolbar.add(star);
        }
    };

    @Override
    public ToolbarInitializer getToolbarInitializer() {
        return tbarInit;
    }

    @Override
    protected void disableToolbar() {
        star.setEnabled(false);
        corners.setEnabled(false);
    }

    @Override
    protected void updateToolbar(PathBasedVisionShape component) {
        star.setEnabled(true);
        corners.setEnabled(true);
        // The cast assumes the component's delegate is a PolygonShape; any other delegate throws
        // ClassCastException here.
        PolygonShape shape = (PolygonShape) component.getDelegate();
        star.setSelected(shape.isStar());
        corners.setValue(shape.getVertices());
    }

    @Override
    protected Cursor createCursor() {
        return createCursor(
                IconUtil.getRootIcon(getClass(),
                        "toolbar/cursor_poly.gif"
                ),
                "poly-cursor",
                4, 4);
    }

    public String getStatusBarText(List<JComponent> selection, Point point, int inputMask) {
        return tt("Tools.Polygon.Status");
    }

    @Override
    protected ISelectionControl newShapeControl() {
        return new PolygonControls();
    }

    @Override
    protected Class<? extends ShapeDelegate> getDelegateType() {
        return PolygonShape.class;
    }

    @Override
    protected ShapeDelegate newShapeDelegate(Rectangle2D rect) {
        // Shapes from this tool are built in onDragStart from a center and a tip, so this
        // rectangle-based factory only throws.
        throw new IllegalStateException();
    }

    @Override
    protected String getNewShapeName() {
        return "Polygon";
    }

    @Override
    public void onDragStart(Point startZoomed, Point lastZoomed, Rectangle r, int modifiers) {
        DesignableDelegate delegate = workspace.getItemDelegate(designable);

        // Drag points come in zoomed screen coordinates and are unzoomed into design coordinates
        // before any geometry is done.
        Point2D startPoint = panel.unzoom((Point2D) startZoomed);
        Point2D lastPoint = panel.unzoom((Point2D) lastZoomed);

        // The drop container is looked up before snapping, so it is chosen from the raw press
        // point.
        dropContainer = findDropContainer(startPoint);

        panel.snapPoint(startPoint);
        panel.snapPoint(lastPoint);

        // If no container lies under the press point, no shape is added, and onDrag also skips
        // because dropContainer stays null.
        if (dropContainer != null) {
            Rectangle2D parentBounds = getOffsettingParentBounds(dropContainer, delegate);

            // Points are made relative to the offsetting parent's origin. A press at (150,120)
            // inside a parent whose bounds start at (100,100) gives a center of (50,20).
            Point2D addingCenter = new Point2D.Double(
                    startPoint.getX() - parentBounds.getX(),
                    startPoint.getY() - parentBounds.getY()
            );

            Point2D addingTip = new Point2D.Double(
                    lastPoint.getX() - parentBounds.getX(),
                    lastPoint.getY() - parentBounds.getY()
            );

            PolygonShape poly = new PolygonShape();
            addingShape = new PathBasedVisionShape(poly);
            // At drag start the tip is the current pointer position, so the radius is the distance
            // already dragged.
            setByCenterAndTip(addingShape, addingCenter, addingTip);

            addingShape.setName("Polygon");
            delegate.addObject(dropContainer, addingShape, null);
        }
    }

    @Override
    public void onDrag(Point startZoomed, Point lastZoomed, Rectangle r, int modifiers) {
        // The center is recomputed from the unchanged start point on each event, so only the tip
        // follows the pointer.
        if (dropContainer != null && addingShape != null) {
            Point2D startPoint = panel.unzoom((Point2D) startZoomed);
            Point2D lastPoint = panel.unzoom((Point2D) lastZoomed);

            panel.snapPoint(startPoint);
            panel.snapPoint(lastPoint);

            DesignableDelegate delegate = workspace.getItemDelegate(designable);
            Rectangle2D parentBounds = getOffsettingParentBounds(dropContainer, delegate);

            Point2D center = new Point2D.Double(
                    startPoint.getX() - parentBounds.getX(),
                    startPoint.getY() - parentBounds.getY()
            );

            Point2D tip = new Point2D.Double(
                    lastPoint.getX() - parentBounds.getX(),
                    lastPoint.getY() - parentBounds.getY()
            );

            // With Ctrl held, the tip is snapped around the center to steps of π/12, which is 15
            // degrees.
            if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
                tip = DrawingUtilities.snapPointToAngle(center, Math.PI/12, tip);
            }

            setByCenterAndTip(addingShape, center, tip);
            addingShape.update();
            addingShape.setOriginalBounds(null);
        }
    }

    /**
     * Returns the bounds whose origin positions the new shape. That is the container's own bounds
     * when it is an offsetting container, and otherwise its offsetting parent's bounds. The cast
     * requires the drop container to be a VisionContainer.
     */
    private Rectangle2D getOffsettingParentBounds(JComponent dropContainer, DesignableDelegate delegate) {
        VisionContainer vc = (VisionContainer) dropContainer;
        if (vc.isOffsettingContainer()) {
            return delegate.getBounds(dropContainer, interactionLayer, null);
        } else {
            return delegate.getBounds(delegate.getOffsettingParent(dropContainer), interactionLayer, null);
        }
    }

    /**
     * The radius is the center-to-tip distance, and the angle is measured from a horizontal ray of
     * that length. For center (0,0) and tip (30,40), the radius is 50 and the reference point is
     * (50,0). The rotation is set on the component via setAngleRadians, not on the delegate.
     */
    private static void setByCenterAndTip(PathBasedVisionShape shape, Point2D center, Point2D tip) {
        PolygonShape poly = (PolygonShape) shape.getDelegate();

        double radius = DrawingUtilities.dist(center, tip);

        // Horizontal reference point for measuring the angle
        Point2D orthoPoint = new Point2D.Double(center.getX() + radius, center.getY());
        double angle = DrawingUtilities.angle(center, tip, orthoPoint);

        poly.setCenter(center);
        poly.setRadius((float) radius);
        poly.updateShape();
        shape.setAngleRadians(angle);
    }

    /**
     * Keeps the delegate's center and sets the star's inner radius and inner starting angle from
     * the given point. Unlike setByCenterAndTip, this sets the angle on the delegate and does not
     * rotate the component.
     */
    private static void setByStarRadiusPoint(PathBasedVisionShape shape, Point2D innerPoint) {
        PolygonShape poly = (PolygonShape) shape.getDelegate();

        Point2D center = poly.getCenter();

        double radius = DrawingUtilities.dist(center, innerPoint);

        // Horizontal reference point for measuring the angle
        Point2D orthoPoint = new Point2D.Double(center.getX() + radius, center.getY());
        double angle = DrawingUtilities.angle(center, innerPoint, orthoPoint);

        poly.setStarRadius((float) radius);
        poly.setStarStartingAngle(angle);
        poly.updateShape();
    }

    @Override
    public void onDragEnd(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        dropContainer = null;
        addingShape = null;
    }

    /**
     * Selection controls for an existing polygon. They watch the shape's delegate property while
     * installed.
     */
    private static class PolygonControls extends AbstractShapeControls {

        PropertyChangeListener delegateListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // If the shape's delegate is replaced by anything other than a PolygonShape, the
                // workspace switches to its selection tool.
                if (!(evt.getNewValue() instanceof PolygonShape)) {
                    panel.getWorkspace().setCurrentTool(panel.getWorkspace().getSelectionTool());
                }
            }
        };

        @Override
        public void initialize(DesignPanel panel, DesignableContainer container, DesignableDelegate delegate, List<JComponent> selection) {
            super.initialize(panel, container, delegate, selection);
            // Registered in initialize and removed in uninstall before super.uninstall, so the
            // listener is attached only while these controls are installed.
            shape.addPropertyChangeListener("delegate", delegateListener);
        }

        @Override
        public void uninstall() {
            shape.removePropertyChangeListener("delegate", delegateListener);
            super.uninstall();
        }

        @Override
        protected void addHandles(PathBasedVisionShape shape) {
            // The inner handle is always created; InnerHandle.position hides it when the shape is
            // not a star.
            handles.add(new CenterpointHandle());
            handles.add(new TipHandle());
            handles.add(new InnerHandle());
        }

        protected PolygonShape getDelegate() {
            return (PolygonShape) shape.getDelegate();
        }

        private class CenterpointHandle extends AbstractShapeManipulationHandle {

            Point2D dragStart;

            protected void position(Point2D.Double location) {
                Point2D center = new Point2D.Double();
                // The center is copied into a fresh point before the location is set from it.
                center.setLocation(getDelegate().getCenter());
                location.setLocation(center);  // this is relative to bounding rectangle's origin
                adjustRelative(location);
            }

            public String getStatusBarText(int inputMask) {
                return tt("Tools.Polygon.CenterHandle.Status");
            }

            public void onDragStart(double dX, double dY, int inputMask) {

                // The center is captured once per drag because dX and dY are added to this start
                // point on each event, not to the previous position. onDrag is called immediately
                // so the first event already applies.
                dragStart = getDelegate().getCenter();
                onDrag(dX, dY, inputMask);
            }

            @Override
            public void onDrag(double dX, double dY, int inputMask) {
                Point2D newCenter = new Point2D.Double(
                        dragStart.getX() + dX,
                        dragStart.getY() + dY);

                panel.snapPoint(newCenter);

                // Only the center moves here; setByCenter decides how the rest of the shape
                // follows.
                getDelegate().setByCenter(newCenter);

                shape.update();
                shape.setOriginalBounds(null);
            }
        }

        private class TipHandle extends AbstractShapeManipulationHandle {

            Point2D dragStart;

            protected void position(Point2D.Double location) {

                location.setLocation(getDelegate().getTipPoint());
                adjustRelative(location);
            }

            @Override
            protected Shape newDrawShape () {
                return PathEditorTool.CORNER_NODE;
            }

            public String getStatusBarText(int inputMask) {
                return tt("Tools.Polygon.TipHandle.Status");
            }

            public void onDragStart(double dX, double dY, int inputMask) {
                // The tip is captured once so that each onDrag offsets it from this start point by
                // the given dX and dY.
                dragStart = getDelegate().getTipPoint();
                onDrag(dX, dY, inputMask);
            }

            @Override
            public void onDrag(double dX, double dY, int inputMask) {

                Point2D newTip = new Point2D.Double(
                        dragStart.getX() + dX,
                        dragStart.getY() + dY);

                // Ctrl snapping to 15-degree steps around the center replaces grid snapping; the
                // two are never applied together.
                if ((inputMask & InputEvent.CTRL_DOWN_MASK) != 0){
                    newTip = DrawingUtilities.snapPointToAngle(getDelegate().getCenter(), Math.PI/12, newTip);
                } else {
                    panel.snapPoint(newTip);
                }

                // The current center is kept, so dragging the tip changes only the radius and
                // rotation.
                setByCenterAndTip(shape, getDelegate().getCenter(), newTip);

                shape.update();
                shape.setOriginalBounds(null);
            }
        }

        private class InnerHandle extends AbstractShapeManipulationHandle {

            Point2D dragStart;

            protected void position(Point2D.Double location) {

                // For a non-star there is no inner point to show, so the handle is placed at
                // Integer.MIN_VALUE in both coordinates.
                if(getDelegate().isStar()) {
                    location.setLocation(getDelegate().getStarRadiusPoint());
                    adjustRelative(location); // this is relative to bounding rectangle's origin
                } else {
                    location.setLocation(Integer.MIN_VALUE, Integer.MIN_VALUE); // moves the handle out of view
                }
            }

            @Override
            protected Shape newDrawShape () {
                return PathEditorTool.CORNER_NODE;
            }

            public String getStatusBarText(int inputMask) {
                return tt("Tools.Polygon.InnerHandle.Status");
            }

            public void onDragStart(double dX, double dY, int inputMask) {
                // The inner point is captured at drag start, and each onDrag offsets it by dX and
                // dY.
                dragStart = getDelegate().getStarRadiusPoint();
                onDrag(dX, dY, inputMask);
            }

            @Override
            public void onDrag(double dX, double dY, int inputMask) {
                Point2D newStarRadiusPoint = new Point2D.Double(
                        dragStart.getX() + dX,
                        dragStart.getY() + dY);

                // Only grid snapping applies here; Ctrl has no effect on the inner handle.
                panel.snapPoint(newStarRadiusPoint);

                // This changes the star's inner radius and inner angle; the outer radius and the
                // component's rotation stay as they are.
                setByStarRadiusPoint(shape, newStarRadiusPoint);

                shape.update();
                shape.setOriginalBounds(null);
            }
        }
    }
}
