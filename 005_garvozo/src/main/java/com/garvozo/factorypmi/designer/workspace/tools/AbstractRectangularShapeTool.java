package com.garvozo.factorypmi.designer.workspace.tools;

import com.garvozo.factorypmi.designer.workspace.undo.AbstractUndoAction;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;

import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.RectangularShape;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * All the inherent interaction logic of a shape tool, minus any code to actually construct
 * the shapes.
 */
public abstract class AbstractRectangularShapeTool extends AbstractShapeTool {
    // Spinners for manipulating raw bounding coordinates.
    protected JSpinner xSpinner;
    protected JSpinner ySpinner;
    protected JSpinner wSpinner;
    protected JSpinner hSpinner;
    // Setting a value on a spinner triggers a change event. We don't want to trigger our
    // shape-modification code when the spinner value is changing due to a shape switch.
    private boolean spinnerLockout = false;

    /**
     * Spinners and their listener are built here, so they exist before any toolbar or selection
     * update touches them.
     */
    protected AbstractRectangularShapeTool() {
        initActions();
    }

    protected void initActions() {
        // Simple change listener attached to all tool spinners.
        ChangeListener spinnerListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent event) {
                // Skipped while updateSpinners or disableToolbar push values in, so copying a
                // shape's bounds into the spinners never resizes the shape or records an undo.
                if (!spinnerLockout) {
                    PathBasedVisionShape shape = getShape();
                    // With no single selected shape, spinner edits change nothing.
                    if (shape != null) {
                        double x = TypeUtilities.toDouble(xSpinner.getValue());
                        double y = TypeUtilities.toDouble(ySpinner.getValue());
                        double w = TypeUtilities.toDouble(wSpinner.getValue());
                        double h = TypeUtilities.toDouble(hSpinner.getValue());
                        ShapeDelegate delegate = shape.getDelegate();
                        // Assumes the selected shape's delegate holds a RectangularShape; a
                        // different delegate throws ClassCastException here.
                        RectangularShape rectShape = (RectangularShape) delegate.getShape();
                        // The undo must be built before setFrame, because its constructor clones
                        // the current frame as the state to restore.
                        SpinnerUndo undo = new SpinnerUndo(shape);
                        rectShape.setFrame(x, y, w, h);
                        shape.update();
                        // Clears the cached original bounds so later scaling starts from the frame
                        // just set.
                        shape.setOriginalBounds(null);
                        // Clones the frame after the edit; later edits to the live shape cannot
                        // alter this redo state.
                        undo.setNewShape(rectShape);
                        UndoManager.getInstance().add(undo);
                    }
                }
            }
        };
        xSpinner = newToolbarSpinner();
        ySpinner = newToolbarSpinner();
        wSpinner = newToolbarSpinner();
        hSpinner = newToolbarSpinner();
        // Standard automatic change listener.
        xSpinner.getModel().addChangeListener(spinnerListener);
        ySpinner.getModel().addChangeListener(spinnerListener);
        wSpinner.getModel().addChangeListener(spinnerListener);
        hSpinner.getModel().addChangeListener(spinnerListener);
    }

    /**
     * Undo for one spinner edit: holds cloned frames from before and after and copies them back
     * onto the live delegate shape.
     */
    private class SpinnerUndo extends AbstractUndoAction {
        PathBasedVisionShape shape;
        RectangularShape oldShape;
        RectangularShape newShape;

        SpinnerUndo(PathBasedVisionShape shape) {
            super("fpmi.Tools.AbstractRectangular.Undo");
            this.shape = shape;
            oldShape = (RectangularShape) ((RectangularShape)shape.getDelegate().getShape()).clone();
        }

        public void setNewShape(RectangularShape newShape) {
            this.newShape = (RectangularShape) newShape.clone();
        }

        @Override
        public boolean undo() {
            // If the delegate no longer holds a RectangularShape, undo returns false and leaves
            // the shape unchanged.
            if (shape.getDelegate().getShape() instanceof RectangularShape) {
                RectangularShape rect = (RectangularShape) shape.getDelegate().getShape();
                rect.setFrame(oldShape.getX(), oldShape.getY(),
                        oldShape.getWidth(), oldShape.getHeight());
                shape.update();
                shape.setOriginalBounds(null);
                return true;
            }
            return false;
        }

        @Override
        public boolean execute() {
            if (shape.getDelegate().getShape() instanceof RectangularShape) {
                RectangularShape rect = (RectangularShape) shape.getDelegate().getShape();
                rect.setFrame(newShape.getX(), newShape.getY(),
                        newShape.getWidth(), newShape.getHeight());
                shape.update();
                shape.setOriginalBounds(null);
                return true;
            }
            return false;
        }

        @Override
        public boolean isGroupSequenceIndependent() {
            // Only the frame is restored, so this action gives the same result wherever it falls
            // in a group.
            return true;
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////
    // Toolbar Items

    @Override
    protected void updateToolbar(PathBasedVisionShape shape) {
        xSpinner.setEnabled(true);
        ySpinner.setEnabled(true);
        wSpinner.setEnabled(true);
        hSpinner.setEnabled(true);
        updateSpinners(shape);
    }

    /**
     * Caller must pass a shape whose delegate holds a RectangularShape. The lockout wraps all four
     * setValue calls so none of them feeds back into the listener.
     */
    protected void updateSpinners(PathBasedVisionShape shape) {
        RectangularShape s = (RectangularShape) shape.getDelegate().getShape();
        spinnerLockout = true;
        xSpinner.setValue(s.getX());
        ySpinner.setValue(s.getY());
        wSpinner.setValue(s.getWidth());
        hSpinner.setValue(s.getHeight());
        spinnerLockout = false;
    }

    /**
     * Disable the toolbar items when no shape is selected.
     */
    @Override
    protected void disableToolbar() {
        xSpinner.setEnabled(false);
        ySpinner.setEnabled(false);
        wSpinner.setEnabled(false);
        hSpinner.setEnabled(false);
        // Zeroing the spinners must not resize a shape, so the listener is locked out meanwhile.
        spinnerLockout = true;
        xSpinner.setValue(0.0);
        ySpinner.setValue(0.0);
        wSpinner.setValue(0.0);
        hSpinner.setValue(0.0);
        spinnerLockout = false;
    }


    /////////////////////////////////////////////////////////////////////////////////////
    // Mouse Interaction

    /**
     * While drawing, keep the spinners in step with the new shape.
     *
     * @param startPoint the point at which the drag was initiated.
     * @param lastPoint  the most recently handled point of the drag.
     * @param r          bounds of the shape being controlled by the drag.
     * @param modifiers  flags for modifier keys held during the drag.
     */
    @Override
    public void onDrag(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        super.onDrag(startPoint, lastPoint, r, modifiers);
        if (addingShape != null) {
            // While a shape is being drawn, the spinners show its live bounds instead of the
            // selection's.
            updateSpinners(addingShape);
        }
    }

    private IDesignTool.ToolbarInitializer tbarInit = new IDesignTool.ToolbarInitializer() {
        private JLabel newLabel(String text) {
            JLabel label = new JLabel(text);
            label.setFont(new Font("Dialog", Font.BOLD, 11));
            label.setBorder(new EmptyBorder(0, 10, 0, 0));
            return label;
        }

        @Override
        public void initializeToolbar(DesignerToolbar toolbar) {
            toolbar.add(newLabel("X"));
            toolbar.add(xSpinner);
            toolbar.add(newLabel("Y"));
            toolbar.add(ySpinner);
            toolbar.add(newLabel("W"));
            toolbar.add(wSpinner);
            toolbar.add(newLabel("H"));
            toolbar.add(hSpinner);
            // Subclass items are added after the X/Y/W/H spinners, so they sit to the right of
            // them.
            initToolbar(toolbar);
        }
    };

    /**
     * Get the logic for installing the spinners in the toolbar.
     *
     * @return the toolbar initializer.
     */
    @Override
    public IDesignTool.ToolbarInitializer getToolbarInitializer() {
        return tbarInit;
    }

    /**
     * Can be overridden by subclasses to add custom toolbar items, in addition to those
     * provided by this class.
     *
     * @param toolbar the toolbar to populate.
     */
    protected void initToolbar(DesignerToolbar toolbar) {
    }
}
