/*
 * Base for designer tools that draw path-based vision shapes with a mouse drag and show editing
 * controls for one selected shape. install registers a workspace listener that sends each
 * selection change to updateToolbar, which either fills the subclass toolbar for a valid
 * single-shape selection or disables it; uninstall removes that listener and disables the toolbar.
 * A drag runs onDragStart, then onDrag repeatedly, then onDragEnd, sharing the dropContainer and
 * addingShape fields between those calls. Subclasses supply the cursor, delegate type, delegate
 * factory, new shape name and selection controls.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceListener;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.ShapePaint;
import com.garvozo.ignition.designer.designable.controls.AbstractSelectionControls;
import com.garvozo.ignition.designer.designable.controls.AbstractShapeHandle;
import com.garvozo.ignition.designer.designable.tools.AbstractDesignTool;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JComponent;

public abstract class AbstractShapeTool extends AbstractDesignTool {

    protected JComponent dropContainer;
    /**
     * Shape created by the current drag; it stays null when no drop container was found at the
     * drag start, and then onDrag does nothing.
     */
    protected PathBasedVisionShape addingShape;
    protected Cursor cursor;

    private DesignableWorkspaceListener selectionListener = new DesignableWorkspaceAdapter() {
        public void itemSelectionChanged(List<JComponent> newSelection) {
            updateToolbar(newSelection);
        }
    };
    
    /**
     * Looks up the key with an "fpmi." prefix and starts the text with an html tag so Swing
     * renders it as HTML; for example, tt("Foo") reads the bundle entry "fpmi.Foo".
     */
    protected static String tt(String key) {
        return "<html>" + BundleUtil.get().getString("fpmi." + key);
    }

    /**
     * createCursor runs inside this constructor, before any subclass field initializers, so an
     * override must not rely on subclass fields.
     */
    public AbstractShapeTool() {
        cursor = createCursor();
    }

    @Override
    public void install(DesignPanel panel) {
        super.install(panel);
        if (panel != null) {
            panel.getWorkspace().addDesignableWorkspaceListener(selectionListener);
            // Syncs the toolbar with whatever is already selected, since the listener only reports
            // later changes.
            updateToolbar(panel.getWorkspace().getSelectedItems());
        }
    }

    @Override
    public void uninstall() {
        if (panel != null) {
            panel.getWorkspace().removeDesignableWorkspaceListener(selectionListener);
        }
        // Runs even when panel is null, so toolbar items are always disabled on uninstall.
        disableToolbar();
        super.uninstall();
    }

    public boolean isRelevantFor(JComponent component) {
        // Requires the delegate class to match the tool's delegate type exactly, whereas
        // handlesShape also accepts subclasses of that type.
        return (component instanceof PathBasedVisionShape
                && ((PathBasedVisionShape) component).getDelegate().getClass() == getDelegateType());
    }

    protected PathBasedVisionShape getShape() {
        // Returns the single selected shape whatever its delegate type; it returns null for an
        // empty or multiple selection.
        if (workspace.getSelectedItemsCount() == 1
                && workspace.getSelectedItems().get(0) instanceof PathBasedVisionShape) {
            PathBasedVisionShape shape = (PathBasedVisionShape) workspace.getSelectedItems().get(0);
            return shape;
        }
        return null;
    }

    protected void updateToolbar(List<JComponent> selection) {
        if (validSelection(selection)) {
            // The cast holds because validSelection has already checked the item's type.
            updateToolbar((PathBasedVisionShape) selection.get(0));
        } else {
            disableToolbar();
        }
    }

    protected void updateToolbar(PathBasedVisionShape shape) {
        // subclasses override this to enable and fill their toolbar items
    }

    protected void disableToolbar() {
        // subclasses override this to disable their toolbar items
    }

    protected abstract Cursor createCursor();

    public void onPress(Point move, int modifiers) {
        onRightClickSwitchToSelectionTool(modifiers);
    }

    public void onClick(Point p, int modifiers) {
        onClickAlterSelection(p, modifiers);
    }

    public Cursor getCursor(Point p, int state) {
        return cursor;
    }

    public void onDragStart(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        // The start point is unzoomed first so the container lookup works in workspace
        // coordinates.
        dropContainer = findDropContainer(panel.unzoom((Point2D) startPoint));
        if (dropContainer != null) {
            Rectangle2D parentBounds = getOffsettingBounds(delegate, dropContainer);
            Rectangle2D rect = panel.unzoom(r);
            // Shifts the rectangle into the container's coordinate space; with the container at
            // (50,20), a rect at (60,30) becomes (10,10).
            DrawingUtilities.moveRect(rect, -parentBounds.getX(), -parentBounds.getY());
            addingShape = new PathBasedVisionShape(newShapeDelegate(rect));
            addingShape.setName(getNewShapeName());
            delegate.addObject(dropContainer, addingShape, rect);
        }
    }

    public void onDrag(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        if (addingShape != null) {
            DesignableDelegate delegate = workspace.getItemDelegate(designable);
            Rectangle2D parentBounds = getOffsettingBounds(delegate, dropContainer);

            Rectangle2D rect = panel.unzoom(r);
            // Holding Ctrl forces a square: the last point is projected onto the 45-degree line
            // through the start point, so a drag from (0,0) to (30,10) snaps to (20,20) and gives
            // a 20 by 20 square.
            if ((modifiers & KeyEvent.CTRL_DOWN_MASK) != 0) {
                Point origin = startPoint;
                Point squareCorner = new Point(origin.x + 100, origin.y + 100);
                Point2D snapped = (Point2D) lastPoint;
                snapped = DrawingUtilities.nearestPointOnLine(origin, squareCorner, snapped);
                // When the snapped point lies left of the start, it is passed as the first corner
                // and the start point as the opposite one.
                if (snapped.getX() < origin.x) {
                    rect.setFrameFromDiagonal(snapped, origin);
                } else {
                    rect.setFrameFromDiagonal(origin, snapped);
                }
                rect = panel.unzoom(rect);
            }
            // Snapping happens in panel coordinates, before the offset into the container's space
            // is applied.
            panel.snapRectangle(rect, 0);
            DrawingUtilities.moveRect(rect, -parentBounds.getX(), -parentBounds.getY());
            addingShape.setBoundingRect(rect);
            addingShape.setOriginalBounds(null);
        }
    }

    public void onDragEnd(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        // Clearing both fields ends the drag, so a later onDrag without a new onDragStart leaves
        // shapes untouched.
        dropContainer = null;
        addingShape = null;
    }

    /**
     * Responsible for instantiating the panel that shows up when an appropriate
     * singular item is selected on the designer viewport.
     *
     * @return A selection control panel for the tool if one should be shown based on the
     *         selection, or <code>null</code> if for any reason the tool should not be
     *         available.
     */
    public ISelectionControl newSelectionControl() {
        if (panel != null
                && panel.getWorkspace().getSelectedItemsCount() == 1
                && validSelection(panel.getWorkspace().getSelectedItems())) {
            return newShapeControl();
        }
        return null;
    }

    protected boolean validSelection(List<JComponent> selection) {
        // An empty selection, more than one item, a non-shape item or a shape whose delegate is
        // not assignable to the tool's type all give false.
        return selection.size() == 1
                && ((selection.get(0) instanceof PathBasedVisionShape)
                && handlesShape(((PathBasedVisionShape) selection.get(0)).getDelegate()));
    }

    protected boolean handlesShape(ShapeDelegate shape) {
        return getDelegateType().isAssignableFrom(shape.getClass());
    }

    protected abstract ISelectionControl newShapeControl();

    protected abstract Class<? extends ShapeDelegate> getDelegateType();

    protected abstract ShapeDelegate newShapeDelegate(Rectangle2D rect);

    protected abstract String getNewShapeName();


    /**
     * Selection controls for one shape; initialize takes the first selected item as the shape
     * before subclasses add their handles, and the rotate helpers map points through the shape's
     * rotation.
     */
    protected abstract static class AbstractShapeControls extends AbstractSelectionControls {

        protected PathBasedVisionShape shape;
        protected AffineTransform transform = new AffineTransform();
        protected Rectangle2D bounds = new Rectangle2D.Double();

        @Override
        public void initialize(DesignPanel panel, DesignableContainer container,
                    DesignableDelegate delegate, List<JComponent> selection) {

            super.initialize(panel, container, delegate, selection);
            // Leaves a 5-pixel margin on every side of the controls.
            insets.set(5, 5, 5, 5);
            this.shape = (PathBasedVisionShape) selection.get(0);
            addHandles(this.shape);
        }

        protected abstract void addHandles(PathBasedVisionShape shape);

        protected void rotate(Point2D src, Point2D dst) {
            // Refills the reused bounds field and rotates about the centre of the shape's bounding
            // rectangle.
            shape.getBoundingRect(bounds);
            rotate(src, dst, shape.getAngleRadians(), bounds.getCenterX(), bounds.getCenterY());
        }

        protected void rotate(Point2D src, Point2D dst, double angle, double rcx, double rcy) {
            // When the angle is close to zero the point is copied unchanged; otherwise, for
            // example, an angle of pi/2 about (10,10) maps (20,10) to (10,20).
            if (!DrawingUtilities.near(angle, 0.0)) {
                transform.setToRotation(angle, rcx, rcy);
                transform.transform(src, dst);
            } else {
                dst.setLocation(src);
            }
        }

        protected Shape createPrimaryHandleShape() {
            // Both handle shapes are centred on the origin: an 8-pixel square for primary handles
            // and a 6-pixel circle for secondary ones.
            return new Rectangle(-4, -4, 8, 8);
        }

        protected Shape createSecondaryHandleShape() {
            return new Ellipse2D.Double(-3, -3, 6, 6);
        }

        /**
         * Base handle that paints white normally and gray with a red accent under the mouse.
         */
        protected abstract class AbstractShapeManipulationHandle extends AbstractShapeHandle {

            protected ShapePaint normalPaint;
            protected ShapePaint hoverPaint;

            protected Rectangle2D parentRect;

            protected AbstractShapeManipulationHandle() {
                initPaints();
            }

            protected void initPaints() {
                this.normalPaint = new ShapePaint(Color.WHITE, Color.BLACK, DrawingUtilities.THIN_LINE);
                this.hoverPaint = new ShapePaint(Color.GRAY, Color.BLACK, DrawingUtilities.THIN_LINE,
                        Color.RED, null);
            }

            public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
                // Only the hover flag selects the paint.
                paintHandle(AbstractShapeControls.this.panel, g, mouseOver ? hoverPaint : normalPaint);
            }

            protected Shape newDrawShape() {
                return AbstractShapeControls.this.createPrimaryHandleShape();
            }

            protected void adjustRelative(Point2D.Double location) {
                // parentRect is passed in as the output buffer and holds the offsetting parent's
                // bounds in interaction-layer coordinates.
                parentRect = AbstractShapeControls.this.delegate.getBounds(
                        AbstractShapeControls.this.delegate.getOffsettingParent(AbstractShapeControls.this.shape),
                        AbstractShapeControls.this.panel.getInteractionLayer(), parentRect);
                // Adds the parent's origin so a location relative to that parent becomes an
                // interaction-layer location; with the parent at (40,15), (5,5) becomes (45,20).
                location.x += parentRect.getX();
                location.y += parentRect.getY();
            }
        }
    }
}
