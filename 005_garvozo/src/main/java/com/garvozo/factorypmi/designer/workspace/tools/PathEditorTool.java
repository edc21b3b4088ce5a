/*
 * Lets a designer user edit a path shape point by point. PathHandles reads the shape's path and
 * builds one draggable PointHandle for each segment, plus CurveHandle objects for the control
 * points of quad and cubic segments. Toolbar actions, the X/Y spinners, rubber-band selection and
 * handle drags all change the handles' coordinate arrays. updateShape then rebuilds a GeneralPath
 * from the handles in list order, stores it in the shape's PathShape delegate and records a
 * PathChangeUndoAction. Undo and redo reset the path and rebuild the handles. Every action goes
 * through the installedHandles field and does nothing while it is null.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.garvozo.factorypmi.application.components.shapes.PathShape;
import com.garvozo.factorypmi.designer.workspace.undo.AbstractUndoAction;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.InteractionLayer;
import com.garvozo.ignition.designer.designable.ShapePaint;
import com.garvozo.ignition.designer.designable.highlights.RectangularHighlight;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A PathEditorTool allows for a PathBasedVisionShape to be edited with "handles".
 * Each point in the shape is moveable, and curves can be adjusted with cubic or
 * quad control points.
 */
public class PathEditorTool extends AbstractShapeTool {
    // The two shapes used to draw nodes and curve nodes
    static GeneralPath CORNER_NODE;
    /**
     * Both node shapes are static but are reassigned by every constructor call, so all instances
     * share whichever shapes were built last. The diamond outlines each PointHandle and the 6-unit
     * circle outlines each control-point handle.
     */
    static Shape CURVE_NODE;

    // Reference to the currently installed controls
    private PathHandles installedHandles;

    // The selection highlight used for drag-selecting points
    private RectangularHighlight nodeSelectionHighlight;

    // The toolbar actions for this control
    private Action addNode, remNode, segOpen, segStraight, segCurved;
    /**
     * These two toggles are placed in one ButtonGroup by the toolbar initializer, so at most one
     * winding rule shows as selected. They stay disabled until addHandles finds that the edited
     * shape is backed by a GeneralPath.
     */
    private StateChangeAction windingEvenOdd;
    private StateChangeAction windingNonZero;

    /**
     * The spinners are enabled only while exactly one point is selected. A SpinnerListener created
     * in updateActions copies their values into that point.
     */
    private JSpinner xPos; // The x position spinner
    private JSpinner yPos; // The y position spinner

    /**
     * The initializer reads the action and spinner fields when the toolbar is built, not when the
     * initializer is created. That is why it can be created before initActions assigns those
     * fields.
     */
    private IDesignTool.ToolbarInitializer tbarInit;

    /**
     * Builds the two node outlines, then the toolbar callback, then the actions. The diamond is
     * centred on the origin with a 4-unit radius, so it is drawn centred on each point.
     */
    public PathEditorTool() {
        // The corner node is a diamond
        CORNER_NODE = new GeneralPath();
        CORNER_NODE.moveTo(0, -4);
        CORNER_NODE.lineTo(-4, 0);
        CORNER_NODE.lineTo(0, 4);
        CORNER_NODE.lineTo(4, 0);
        CORNER_NODE.closePath();

        // The circular node is, well, a circle
        CURVE_NODE = new Ellipse2D.Float(-3, -3, 6, 6);

        tbarInit = new IDesignTool.ToolbarInitializer() {
            public void initializeToolbar(DesignerToolbar tbar) {
                tbar.add(addNode);
                tbar.add(remNode);
                tbar.addSeparator();
                tbar.add(segOpen);
                tbar.add(segStraight);
                tbar.add(segCurved);
                tbar.add(Box.createHorizontalStrut(3));
                tbar.addSeparator();
                tbar.add(Box.createHorizontalStrut(3));
                tbar.add(new HeaderLabel("X"));
                tbar.add(xPos);
                tbar.add(Box.createHorizontalStrut(6));
                tbar.add(new HeaderLabel("Y"));
                tbar.add(yPos);
                tbar.addSeparator();
                // A new ButtonGroup is made for each toolbar build, which keeps the two winding
                // toggles mutually exclusive within that toolbar.
                ButtonGroup bg = new ButtonGroup();
                tbar.addToggleButton(windingEvenOdd, bg);
                tbar.addToggleButton(windingNonZero, bg);
            }
        };

        initActions();
    }

    /**
     * Creates every toolbar action. Each one forwards to the installed PathHandles and is a no-op
     * when none is installed, because the toolbar can stay visible after the handles are gone. The
     * closing disableActions call leaves everything greyed out until a selection builds handles.
     */
    private void initActions() {
        addNode = new BaseAction(
                "fpmi.Tools.PathEditor.AddNode",
                IconUtil.getRootIcon(getClass(), "toolbar/path_addnode.png")) {
            public void actionPerformed(ActionEvent e) {
                if (installedHandles != null) installedHandles.addNode();
            }
        };
        remNode = new BaseAction(
                "fpmi.Tools.PathEditor.RemNode",
                IconUtil.getRootIcon(getClass(), "toolbar/path_removenode.png")) {
            public void actionPerformed(ActionEvent e) {
                if (installedHandles != null) installedHandles.removeSelected();
            }
        };
        segOpen = new BaseAction(
                "fpmi.Tools.PathEditor.SegmentOpen",
                IconUtil.getRootIcon(getClass(), "toolbar/path_segmentopen.png")) {
            public void actionPerformed(ActionEvent e) {
                if (installedHandles != null) installedHandles.openSelectedSegment();
            }
        };
        segStraight = new BaseAction(
                "fpmi.Tools.PathEditor.SegmentStraight",
                IconUtil.getRootIcon(getClass(), "toolbar/path_segmentstraight.png")) {
            public void actionPerformed(ActionEvent e) {
                if (installedHandles != null) installedHandles.straightenSelectedSegment();
            }
        };
        segCurved = new BaseAction(
                "fpmi.Tools.PathEditor.SegmentCurved",
                IconUtil.getRootIcon(getClass(), "toolbar/path_segmentcurved.png")) {
            public void actionPerformed(ActionEvent e) {
                if (installedHandles != null) installedHandles.curveSelectedSegment();
            }
        };
        // Each winding toggle applies its own rule to the path through PathHandles.setWindingRule.
        // addHandles calls setSelected on these toggles to mirror the rule the path already has.
        windingEvenOdd=new StateChangeAction(
                "fpmi.Tools.PathEditor.Winding.EvenOdd",
                IconUtil.getRootIcon(getClass(),"toolbar/winding_evenodd.png")) {
            public void itemStateChanged(ItemEvent e) {
                if (installedHandles!=null) installedHandles.setWindingRule(GeneralPath.WIND_EVEN_ODD);
            }
        };
        windingNonZero=new StateChangeAction(
                "fpmi.Tools.PathEditor.Winding.NonZero",
                IconUtil.getRootIcon(getClass(),"toolbar/winding_nonzero.png")) {
            public void itemStateChanged(ItemEvent e) {
                if (installedHandles!=null) installedHandles.setWindingRule(GeneralPath.WIND_NON_ZERO);
            }
        };

        // Both spinners come from the shared newToolbarSpinner factory of the base tool. Their
        // tooltips are read from the resource bundle.
        xPos = newToolbarSpinner();
        yPos = newToolbarSpinner();

        xPos.setToolTipText(BundleUtil.get().getString("fpmi.Tools.PathEditor.XPos.Tooltip"));
        yPos.setToolTipText(BundleUtil.get().getString("fpmi.Tools.PathEditor.YPos.Tooltip"));

        disableActions();
    }

    /**
     * Puts the toolbar back to its idle state. The spinners are disabled before their values are
     * zeroed. A SpinnerListener that is still attached checks isEnabled, so it ignores the change
     * events from setValue(0) instead of moving a point to 0,0.
     */
    void disableActions() {
        addNode.setEnabled(false);
        remNode.setEnabled(false);
        segOpen.setEnabled(false);
        segStraight.setEnabled(false);
        segCurved.setEnabled(false);
        xPos.setEnabled(false);
        yPos.setEnabled(false);
        xPos.setValue(0);
        yPos.setValue(0);
        windingEvenOdd.setEnabled(false);
        windingNonZero.setEnabled(false);
    }

    public IDesignTool.ToolbarInitializer getToolbarInitializer() {
        return tbarInit;
    }

    /**
     * Uses the path cursor image with its hotspot one pixel in from the top-left corner.
     */
    protected Cursor createCursor() {
        return createCursor(
                IconUtil.getRootIcon(getClass(), "toolbar/cursor_path.gif"),
                "path-cursor", 1, 1);
    }

    /**
     * Returns the same bundle text whatever the selection, mouse position or modifiers are.
     */
    public String getStatusBarText(List<JComponent> selection, Point screenMouseLocation, int mouseModifiers) {
        return "<html>" + BundleUtil.get().getString("fpmi.Tools.PathEditor.Status");
    }

    /**
     * Clears any toolbar state left by a previous shape. It then records the new PathHandles as
     * the target of every toolbar action and every rubber-band drag.
     */
    protected ISelectionControl newShapeControl() {
        disableActions();
        installedHandles = new PathHandles();
        return installedHandles;
    }

    /**
     * Clearing installedHandles after the base uninstall turns all toolbar actions into no-ops and
     * blocks rubber-band selection until new handles are installed.
     */
    public void uninstall() {
        super.uninstall();
        installedHandles = null;
        disableActions();
    }

    /**
     * A rubber-band highlight is started only while handles exist. onDrag and onDragEnd both
     * require the highlight to be non-null, so a drag that begins without handles is ignored from
     * start to finish.
     */
    public void onDragStart(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        if (installedHandles != null) {
            nodeSelectionHighlight = new RectangularHighlight(r, false, Color.BLACK, DrawingUtilities.THIN_LINE);
            interactionLayer.addHighlight(nodeSelectionHighlight);
        }
    }

    /**
     * The highlight is removed before points are selected. r is in zoomed panel space, so it goes
     * through panel.unzoom before selectPoints tests point coordinates against it. Holding Ctrl
     * toggles the points inside the rectangle instead of replacing the selection.
     */
    public void onDragEnd(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        if (installedHandles != null && nodeSelectionHighlight != null) {
            interactionLayer.removeHighlight(nodeSelectionHighlight);
            nodeSelectionHighlight = null;
            boolean ctrl = (modifiers & InputEvent.CTRL_DOWN_MASK) != 0;
            installedHandles.selectPoints(panel.unzoom(r), ctrl);
        }
    }

    /**
     * Moves the existing highlight to the current drag rectangle and asks the layer to redraw it.
     */
    public void onDrag(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        if (installedHandles != null && nodeSelectionHighlight != null) {
            nodeSelectionHighlight.setRectangle(r);
            interactionLayer.updateHighlight(nodeSelectionHighlight);
        }
    }

    /**
     * Shapes edited here end up with a PathShape delegate, because updateShape converts any other
     * delegate before writing a path.
     */
    protected Class<? extends ShapeDelegate> getDelegateType() {
        return PathShape.class;
    }

    /**
     * Accepts every shape delegate. Delegates that are not paths are converted the first time an
     * edit reaches updateShape.
     */
    protected boolean handlesShape(ShapeDelegate shape) {
        return true;
    }

    protected JComponent findDropContainer(Point2D point) {
        return null;
    }

    /**
     * The tool only edits existing shapes, so asking it to create a new delegate is treated as an
     * illegal state.
     */
    protected ShapeDelegate newShapeDelegate(Rectangle2D rect) {
        throw new IllegalStateException();
    }

    protected String getNewShapeName() {
        return "Path";
    }

    /**
     * Paint for the guide lines drawn from a control point to the anchor points it bends.
     * CurveHandle.paintLine uses it.
     */
    private static ShapePaint LINE_PAINT = new ShapePaint(null, new Color(17, 100, 180),
            DrawingUtilities.THIN_LINE, null, Color.WHITE, true);
    /**
     * Paint used by PointHandle.paintHandle for points that are in selectedHandles.
     */
    private static ShapePaint SELECTED_PAINT = new ShapePaint(Color.CYAN, Color.BLACK,
            DrawingUtilities.THIN_LINE);


    /**
     * The core of the interactivity of this tool -- the handles that people manipulate
     * to directly edit the shape.
     */
    private class PathHandles extends AbstractShapeControls {
        /**
         * Holds one entry per non-close path segment, in path order. nextPoint, startPoint,
         * compareTo and the rebuild in updateShape all depend on this order. The inherited handles
         * list holds these same objects plus the curve handles.
         */
        private List<PointHandle> pointHandles = new ArrayList<PointHandle>();
        /**
         * A subset of pointHandles. Operations that pair consecutive entries sort it into path
         * order first.
         */
        private List<PointHandle> selectedHandles = new ArrayList<PointHandle>();
        /**
         * At most one listener exists at a time. It is attached to both spinner models only while
         * exactly one point is selected.
         */
        private SpinnerListener spinnerListener;

        /**
         * Clears the tool's reference only when it still points at this instance, so a newer
         * PathHandles that has already been installed is left alone.
         */
        public void uninstall() {
            super.uninstall();
            if (PathEditorTool.this.installedHandles == this) {
                PathEditorTool.this.installedHandles = null;
            }
        }

        /**
         * Called after undo or redo to rebuild every handle from the shape's current path. The
         * selection is dropped because the old PointHandle objects no longer exist. A
         * SpinnerListener left from before still refers to a removed handle, and its
         * pointHandles.contains check makes it ignore spinner changes.
         */
        void refreshHandles(PathBasedVisionShape shape) {
            if (this.shape != shape) {
                System.err.println("Mismatched shape objects for handle refresh.");
                return;
            }
            handles.clear();
            selectedHandles.clear();
            pointHandles.clear();
            addHandles(shape);
        }

        /**
         * Walks the delegate's path, rotated about the shape's centre point when the shape is
         * rotated. It creates one PointHandle per segment that is not SEG_CLOSE. Each close
         * becomes a closeAfter flag on the preceding point, so updateShape emits closePath in the
         * same place.
         */
        protected void addHandles(PathBasedVisionShape shape) {
            GeneralPath path = shape.getDelegate().convertToPath();
            AffineTransform tx = null;
            if (shape.isRotated()) {
                Point2D center = shape.getCenterpoint();
                tx = AffineTransform.getRotateInstance(shape.getAngleRadians(), center.getX(), center.getY());
            }
            PathIterator pi = path.getPathIterator(tx);

            // Add a set of PointHandles for each segment
            while (!pi.isDone()) {
                // A fresh array is needed for each segment because the PointHandle keeps it as its
                // own coordinate storage. Reusing one array would make every handle share
                // coordinates.
                float[] coords = new float[6];
                int type = pi.currentSegment(coords);
                if (type != PathIterator.SEG_CLOSE) {
                    PointHandle point = new PointHandle(type, coords);
                    handles.add(point);
                    pointHandles.add(point);
                } else {
                    // A SEG_CLOSE with no point before it is skipped.
                    if (pointHandles.size() > 0) {
                        // Mark the previous point with the "close after" flag
                        pointHandles.get(pointHandles.size() - 1).setCloseAfter(true);
                    }
                }
                pi.next();
            }

            // The winding toggles are enabled only when the delegate's shape is a GeneralPath.
            // When it is not, they keep whatever state disableActions left them in.
            if (shape.getDelegate().getShape() instanceof GeneralPath) {
                windingEvenOdd.setEnabled(true);
                windingNonZero.setEnabled(true);

                // Synch the path toolbar actions with the shapes winding rule
                int rule = ((GeneralPath) shape.getDelegate().getShape()).getWindingRule();
                if (rule == GeneralPath.WIND_EVEN_ODD) {
                    windingEvenOdd.setSelected(true);
                } else {
                    windingNonZero.setSelected(true);
                }
            }
        }

        /**
         * Changes the winding rule on the existing path object in place and refreshes the shape.
         * No undo action is recorded and the handles are not rebuilt.
         */
        public void setWindingRule(int windingRule) {
           if (shape.getDelegate().getShape() instanceof GeneralPath) {
                ((GeneralPath) shape.getDelegate().getShape()).setWindingRule(windingRule);
                shape.update();
            }
        }

        // Update the PathShape with the GeneralPath constructed by the handles, and
        // refresh the PathBasedVisionShape.
        private void updateShape() {
            // Rebuilds the path from the handles. A delegate that is not a PathShape is converted
            // first and gets WIND_NON_ZERO. An existing PathShape keeps its current rule.
            int windingRule = GeneralPath.WIND_NON_ZERO;
            if (!(shape.getDelegate() instanceof PathShape)) {
                shape.convertToPath();
            } else {
                // Retain the old winding rule
                windingRule = ((PathShape) shape.getDelegate()).getPath().getWindingRule();
            }
            PathShape pathShape = (PathShape) shape.getDelegate();
            // The old path is taken before setPath replaces it, so the undo action can restore it.
            GeneralPath oldPath = pathShape.getPath();

            // The number of handles is only a capacity hint for the new path.
            GeneralPath path = new GeneralPath(windingRule, handles.size());

            // Emits one segment per point, in list order. For example, M(0,0), L(10,0) and
            // L(10,10) with closeAfter on the last point give moveTo, lineTo, lineTo, closePath.
            // The coordinate indices match the PathIterator layout, where quad and cubic control
            // points come before the end point.
            for (PointHandle point : pointHandles) {
                float[] c = point.coords();
                switch (point.getSegType()) {
                    case PathIterator.SEG_MOVETO:
                        path.moveTo(c[0], c[1]);
                        break;
                    case PathIterator.SEG_LINETO:
                        path.lineTo(c[0], c[1]);
                        break;
                    case PathIterator.SEG_QUADTO:
                        path.quadTo(c[0], c[1], c[2], c[3]);
                        break;
                    case PathIterator.SEG_CUBICTO:
                        path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                        break;
                }
                if (point.isCloseAfter()) {
                    path.closePath();
                }
            }

            // The new path is installed and the shape is refreshed before the undo action is
            // recorded.
            pathShape.setPath(path);
            shape.update();
            shape.setOriginalBounds(null);

            // Every call records one undo entry. Drags and spinner edits call this for each
            // change, so each mouse step or spinner tick becomes its own undo step.
            PathChangeUndoAction undo = new PathChangeUndoAction(interactionLayer, shape, oldPath, path);
            UndoManager.getInstance().add(undo);
        }

        /**
         * Builds a six-slot array with the anchor at indices 0 and 1 and zeroed control slots.
         * This matches the MOVETO and LINETO layout, where PointHandle reads its anchor from
         * indices 0 and 1.
         */
        private float[] coords(float x, float y) {
            return new float[]{x, y, 0, 0, 0, 0};
        }

        /**
         * Does something only when exactly two points are selected. For consecutive points A and B
         * in [A,B,C], a LINETO at the centre point of A and B is inserted before B, giving
         * [A,N,B,C]. B is reset to a LINETO, which drops any curve control points it had. For the
         * start A and last point C of one subpath, N goes after C on the closing edge. N takes C's
         * close flag and C loses it.
         */
        public void addNode() {
            Collections.sort(selectedHandles);
            int numHandles = selectedHandles.size();
            if (numHandles == 2) {
                PointHandle p1 = selectedHandles.get(0);
                PointHandle p2 = selectedHandles.get(1);
                Point2D pt1 = new Point2D.Float(p1.getX(), p1.getY());
                Point2D pt2 = new Point2D.Float(p2.getX(), p2.getY());
                Point2D newPoint = DrawingUtilities.centerPoint(pt1, pt2);

                if (p1.nextPoint() == p2 && p2.previousPoint() == p1) {
                    // In the case that we have adjacent, open points, insert a new SEG_LINETO
                    PointHandle newHandle = new PointHandle(PathIterator.SEG_LINETO,
                            coords((float) newPoint.getX(), (float) newPoint.getY()));
                    // The new handle must also join the inherited handles list, or it would never
                    // be painted or dragged.
                    this.handles.add(newHandle);
                    this.pointHandles.add(pointHandles.indexOf(p2), newHandle);
                    p2.setSegType(PathIterator.SEG_LINETO, coords(p2.getX(), p2.getY())); // Wipe control points
                    updateShape();
                    // selectHandle leaves only the new point selected, which also refreshes the
                    // actions and the spinners.
                    selectHandle(newHandle, false);
                } else if (p2.isEndpoint() && p2.startPoint() == p1) {
                    // In the case that we have a closed segment, insert a new, closed SEG_LINETO
                    PointHandle newHandle = new PointHandle(PathIterator.SEG_LINETO,
                            coords((float) newPoint.getX(), (float) newPoint.getY()));
                    this.handles.add(newHandle);
                    this.pointHandles.add(pointHandles.indexOf(p2) + 1, newHandle);
                    newHandle.setCloseAfter(p2.isCloseAfter());
                    p2.setCloseAfter(false);
                    updateShape();
                    selectHandle(newHandle, false);
                }
            }
        }

        /**
         * Before each selected point is removed, its role is handed to a neighbour. A removed
         * subpath start makes the next point the new MOVETO. A removed closing point passes its
         * close flag to the previous point. Otherwise the next point becomes a LINETO, because its
         * control points were placed relative to the removed anchor. Neighbours are found in the
         * list as it stands after earlier removals.
         */
        public void removeSelected() {
            for (PointHandle toRemove : selectedHandles) {
                // If we're removing a point, we need to be careful to hand off "Close"
                // appropriately
                PointHandle next = toRemove.nextPoint();
                PointHandle prev = toRemove.previousPoint();
                if (toRemove.getSegType() == PathIterator.SEG_MOVETO) { // Removing the starting point of a segment
                    // The next point keeps only its anchor. Any curve data is replaced by a plain
                    // MOVETO.
                    if (next != null) next.setSegType(PathIterator.SEG_MOVETO, coords(next.getX(), next.getY()));
                } else if (prev != null && toRemove.isCloseAfter()) { // Removing the closing point of a segment
                    prev.setCloseAfter(true);
                } else if (next != null && next.getSegType() != PathIterator.SEG_MOVETO) { // Other points
                    next.setSegType(PathIterator.SEG_LINETO, coords(next.getX(), next.getY()));
                }
                handles.remove(toRemove);
                pointHandles.remove(toRemove);
            }
            // The selection is emptied before updateActions runs, so every action except the
            // winding toggles ends up disabled.
            selectedHandles.clear();
            updateShape();
            updateActions();
        }

        /**
         * Breaks the edge between each consecutive pair of selected points that isAdjacent
         * accepts. The implied closing edge from the last point back to the start is broken by
         * clearing its close flag.
         */
        public void openSelectedSegment() {
            Collections.sort(selectedHandles);
            int numHandles = selectedHandles.size();
            if (numHandles >= 2) {
                for (int i = 0; i < selectedHandles.size() - 1; i++) {
                    PointHandle p1 = selectedHandles.get(i);
                    PointHandle p2 = selectedHandles.get(i + 1);
                    if (p1.isAdjacent(p2)) {

                        // For example, with the closed subpath [A(M),B,C(close)] and A and B
                        // selected: C loses its flag, a LINETO at A's position is appended after
                        // C, and B becomes a MOVETO. The result is M A; M B, L C, L A. The A-B
                        // edge is gone and the former closing edge survives as a real segment.
                        if (p2.isEndpoint() && p1 == p2.startPoint()) {
                            // Closing segment back to the start point, so just open it
                            p2.setCloseAfter(false);
                        } else {

                            // Insert new SEG_LINETO equal to the beginning of the segment
                            PointHandle start = p2.startPoint();
                            PointHandle end = p2.endPoint();
                            if (end.isCloseAfter()) {
                                end.setCloseAfter(false);
                                PointHandle newPoint = new PointHandle(PathIterator.SEG_LINETO,
                                        coords(start.getX(), start.getY()));
                                handles.add(newPoint);
                                pointHandles.add(pointHandles.indexOf(end) + 1, newPoint);
                            }

                            // Turning p2 into a MOVETO starts a new subpath at p2. This removes
                            // the segment that led into it and any curve control points that
                            // segment had.
                            p2.setSegType(PathIterator.SEG_MOVETO, coords(p2.getX(), p2.getY()));
                        }
                    }
                }
                updateShape();
            }
        }

        /**
         * For each adjacent pair of selected points, either closes the subpath or replaces the
         * segment into p2 with a straight line. The end and start of one subpath are closed with a
         * close flag, which does nothing if the subpath is already closed.
         */
        public void straightenSelectedSegment() {
            Collections.sort(selectedHandles);
            int numHandles = selectedHandles.size();
            if (numHandles >= 2) {
                for (int i = 0; i < selectedHandles.size() - 1; i++) {
                    PointHandle p1 = selectedHandles.get(i);
                    PointHandle p2 = selectedHandles.get(i + 1);
                    if (p1.isAdjacent(p2)) {
                        // This branch is taken even when the subpath is open. Setting closeAfter
                        // then adds a closing edge that did not exist before.
                        if (p2.isEndpoint() && p1 == p2.startPoint()) {
                            // If adjacent and open, we can close the path
                            p2.setCloseAfter(true);
                        } else if (p1.nextPoint() == p2 && p2.previousPoint() == p1) {
                            // Adjacent, open points, convert to SEG_LINETO
                            p1.setCloseAfter(false);
                            // Clearing p1's close flag first makes the line start at p1. After a
                            // GeneralPath closePath, the next segment would continue from the
                            // subpath's start instead. If p2 was a MOVETO, the two subpaths are
                            // joined into one.
                            p2.setSegType(PathIterator.SEG_LINETO, coords(p2.getX(), p2.getY()));
                        }
                    }
                }
                updateShape();
            }
        }

        /**
         * Replaces the segment into p2 with a cubic for each consecutive selected pair. A pair
         * whose second point starts a subpath is skipped, and so is the implied closing edge,
         * because no segment exists there to curve.
         */
        public void curveSelectedSegment() {
            Collections.sort(selectedHandles);
            int numHandles = selectedHandles.size();
            if (numHandles >= 2) {
                for (int i = 0; i < selectedHandles.size() - 1; i++) {
                    PointHandle p1 = selectedHandles.get(i);
                    PointHandle p2 = selectedHandles.get(i + 1);
                    if (p1.isAdjacent(p2) && p2.getSegType() != PathIterator.SEG_MOVETO) {
                        if (p1.nextPoint() == p2 && p2.previousPoint() == p1) {
                            // Adjacent, open points
                            // Convert to a cubic segment with control points on the 1/3 and 2/3rds point
                            Point2D pt1 = new Point2D.Float(p1.getX(), p1.getY());
                            Point2D pt2 = new Point2D.Float(p2.getX(), p2.getY());
                            Point2D cp1 = DrawingUtilities.scaleOnLine(pt1, pt2, 0.33);
                            Point2D cp2 = DrawingUtilities.scaleOnLine(pt1, pt2, 0.66);
                            float[] coords = new float[]{(float) cp1.getX(), (float) cp1.getY(),
                                    (float) cp2.getX(), (float) cp2.getY(),
                                    p2.getX(), p2.getY()};
                            // setSegType also creates the two cubic control handles, so they can
                            // be dragged right away.
                            p2.setSegType(PathIterator.SEG_CUBICTO, coords);
                        }
                    }
                }
                updateShape();
            }
        }

        /**
         * Without Ctrl the selection is replaced by the points inside r, so an empty rectangle
         * clears it. With Ctrl each point inside r flips its selection state and points outside
         * keep theirs.
         */
        public void selectPoints(Rectangle2D r, boolean ctrl) {
            if (!ctrl) {
                selectedHandles.clear();
            }
            for (PointHandle handle : pointHandles) {
                if (r.contains(handle.getX(), handle.getY())) {
                    if (ctrl) {
                        toggle(handle);
                    } else {
                        selectedHandles.add(handle);
                    }
                }
            }
            // Repaints so the selected paint shows, then refreshes the enabled state of the
            // actions and the spinner binding.
            panel.getInteractionLayer().repaint();
            updateActions();
        }

        /**
         * A toggle click adds or removes one point. A plain click makes that point the only
         * selection.
         */
        public void selectHandle(PointHandle handle, boolean toggle) {
            if (toggle) {
                toggle(handle);
            } else {
                selectedHandles.clear();
                selectedHandles.add(handle);
            }
            panel.getInteractionLayer().repaint();
            updateActions();
        }

        private void toggle(PointHandle handle) {
            if (selectedHandles.contains(handle)) {
                selectedHandles.remove(handle);
            } else {
                selectedHandles.add(handle);
            }
        }

        /**
         * Recomputes the enabled state of each action from the selection. The adjacency test
         * mirrors the two cases handled by addNode, so Add Node is enabled only when addNode would
         * actually insert a point.
         */
        private void updateActions() {
            Collections.sort(selectedHandles); // Sort selected handle points, to simplify logic

            // We can only add a node if we have exactly two adjacent points selected
            int numHandles = selectedHandles.size();
            boolean adjacent = false;
            if (numHandles == 2) {
                PointHandle p1 = selectedHandles.get(0);
                PointHandle p2 = selectedHandles.get(1);
                if (p1.nextPoint() == p2 && p2.previousPoint() == p1) {
                    adjacent = true;
                }
                if (p2.isEndpoint() && p2.startPoint() == p1) {
                    adjacent = true;
                }
            }

            // Enable or disable actions based on what we can currently support.
            addNode.setEnabled(adjacent);
            remNode.setEnabled(numHandles > 0);
            segOpen.setEnabled(numHandles >= 2);
            segStraight.setEnabled(numHandles >= 2);
            segCurved.setEnabled(numHandles >= 2);
            // The spinners are enabled directly here. SpinnerListener's constructor enables them
            // again when exactly one point is selected.
            xPos.setEnabled(numHandles == 1);
            yPos.setEnabled(numHandles == 1);

            // The previous listener is always detached. Otherwise spinner edits would keep moving
            // a point that is no longer the only selection.
            if (spinnerListener != null) {
                xPos.getModel().removeChangeListener(spinnerListener);
                yPos.getModel().removeChangeListener(spinnerListener);
                spinnerListener = null;
            }

            if (numHandles == 1) {
                // The new listener shows the point's coordinates in its constructor, before it is
                // attached to the models. Setting those values therefore cannot move the point.
                spinnerListener = new SpinnerListener(selectedHandles.get(0));
                xPos.getModel().addChangeListener(spinnerListener);
                yPos.getModel().addChangeListener(spinnerListener);
            }

        }

        // Responds to updates to the XPosition and YPosition toolbar spinners
        private class SpinnerListener implements ChangeListener {
            /**
             * True while the spinners are being set from code or while a point is being dragged.
             * stateChanged then ignores events, so values shown in the spinners are not written
             * back into the point.
             */
            boolean lockout = false;
            PointHandle handle;

            SpinnerListener(PointHandle handle) {
                this.handle = handle;
                xPos.setEnabled(true);
                yPos.setEnabled(true);
                updateSpinners();
            }

            /**
             * Acts only when both spinners are enabled, no lockout is in place, this PathHandles
             * is still the installed one and the bound point is still in the list. That last check
             * excludes points that were removed or replaced by refreshHandles. Each accepted
             * change moves the point, together with its attached control points, and records an
             * undo step.
             */
            public void stateChanged(ChangeEvent e) {
                if (xPos.isEnabled() && yPos.isEnabled() && !lockout &&
                        PathHandles.this == installedHandles &&
                        pointHandles.contains(handle)) {
                    float x = TypeUtilities.toFloat(xPos.getValue());
                    float y = TypeUtilities.toFloat(yPos.getValue());
                    handle.setLocation(x, y);
                    PathHandles.this.updateShape();
                }
            }

            /**
             * The previous lockout value is saved and restored, so a call during a drag, when
             * lockout is already true, leaves it true.
             */
            public void updateSpinners() {
                boolean l = lockout;
                lockout = true;
                xPos.setValue(handle.getX());
                yPos.setValue(handle.getY());
                lockout = l;
            }
        }

        private class PointHandle extends AbstractShapeControls.AbstractShapeManipulationHandle implements Comparable<PointHandle> {
            /**
             * ix and iy are the indices of the anchor inside coords: 0 and 1 for MOVETO and
             * LINETO, 2 and 3 for QUADTO, 4 and 5 for CUBICTO. A cubic's array is therefore
             * [c1x,c1y,c2x,c2y,x,y].
             */
            private int ix;
            private int iy;
            int segType;
            /**
             * This point owns the array. Its curve handles, setLocation and updateShape all read
             * and write the same array.
             */
            float[] coords;
            boolean closeAfter;

            /**
             * The starting location of each selected point, recorded at drag start. Drags move
             * points from these positions, so the offsets do not build up step by step.
             */
            Map<PointHandle, Point2D.Float> dragPositions;
            List<CurveHandle> curveHandles = new ArrayList<CurveHandle>(2);

            public PointHandle(int segType, float[] coords) {
                setSegType(segType, coords);
            }

            public String toString() {
                String typeString = "?";
                switch (segType) {
                    case PathIterator.SEG_MOVETO:
                        typeString = "SEG_MOVETO";
                        break;
                    case PathIterator.SEG_LINETO:
                        typeString = "SEG_LINETO";
                        break;
                    case PathIterator.SEG_QUADTO:
                        typeString = "SEG_QUADTO";
                        break;
                    case PathIterator.SEG_CUBICTO:
                        typeString = "SEG_CUBICTO";
                        break;
                }
                return String.format("Point #%d (%s) @ %.1f,%.1f %s",
                        pointHandles.indexOf(this), typeString,
                        getX(), getY(), isCloseAfter() ? "(CLOSE_AFTER)" : "");
            }

            /**
             * Curve handles registered for the old type are removed from the shared handles list
             * first. The anchor indices are then chosen for the new type, and fresh curve handles
             * are added: one for a quad, two for a cubic.
             */
            public void setSegType(int segType, float[] coords) {
                for (CurveHandle h : curveHandles) {
                    handles.remove(h);
                }
                this.segType = segType;
                this.coords = coords;
                this.ix = 0;
                this.iy = 1;
                switch (segType) {
                    case PathIterator.SEG_QUADTO:
                        ix = 2;
                        iy = 3;
                        break;
                    case PathIterator.SEG_CUBICTO:
                        ix = 4;
                        iy = 5;
                        break;
                }

                if (segType == PathIterator.SEG_QUADTO) {
                    handles.add(new QuadCurveHandle(this));
                } else if (segType == PathIterator.SEG_CUBICTO) {
                    handles.add(new CubeCurveHandle1(this));
                    handles.add(new CubeCurveHandle2(this));
                }
            }

            public float[] coords() {
                return coords;
            }

            public float getX() {
                return coords[ix];
            }

            public float getY() {
                return coords[iy];
            }

            public Point2D.Float getLocation() {
                return new Point2D.Float(
                        getX(), getY()
                );
            }

            public int getSegType() {
                return segType;
            }

            public boolean isCloseAfter() {
                return closeAfter;
            }

            public void setCloseAfter(boolean closeAfter) {
                this.closeAfter = closeAfter;
            }

            /**
             * Holding Ctrl while clicking toggles this point in the selection. A plain click makes
             * it the only selected point.
             */
            public void onClick(int inputMask) {
                boolean ctrl = (inputMask & InputEvent.CTRL_DOWN_MASK) != 0;
                selectHandle(this, ctrl);
            }

            public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
                if (selectedHandles.contains(this)) {
                    paintHandle(panel, g, SELECTED_PAINT);
                } else {
                    super.paintHandle(g, mouseOver, drag);
                }
            }

            /**
             * Grabbing an unselected point selects only that point. Every selected point's
             * position is then recorded, and the spinner listener is locked out for the rest of
             * the drag. The first onDrag call applies the initial delta at once.
             */
            public void onDragStart(double dX, double dY, int inputMask) {
                if (panel == null) return;
                if (!selectedHandles.contains(this)) {
                    selectHandle(this, false);
                }

                dragPositions = new HashMap<PointHandle, Point2D.Float>();
                for (PointHandle h : selectedHandles) {
                    dragPositions.put(h, h.getLocation());
                }
                if (spinnerListener != null) spinnerListener.lockout = true;
                onDrag(dX, dY, inputMask);
            }

            /**
             * Only the dragged point is snapped. Its snapped offset is then applied to every
             * selected point from that point's own start. For example, if the dragged point starts
             * at (10,10) and snapping gives (13,14), each selected point moves by (3,4).
             */
            public void onDrag(double dX, double dY, int inputMask) {
                if (panel == null || dragPositions == null) return;
                Point2D.Float thisPoint = dragPositions.get(this);
                Point2D.Float deltaPoint = new Point2D.Float(thisPoint.x + (float) dX, thisPoint.y + (float) dY);
                panel.snapPoint(deltaPoint);
                float sdx = deltaPoint.x - thisPoint.x;
                float sdy = deltaPoint.y - thisPoint.y;
                for (PointHandle h : selectedHandles) {
                    Point2D.Float p = dragPositions.get(h);
                    h.setLocation(p.x + sdx, p.y + sdy);
                }
                if (spinnerListener != null && spinnerListener.handle == this) {
                    spinnerListener.updateSpinners();
                }
                updateShape();
            }

            /**
             * Lets spinner edits through again and drops the recorded start positions. A later
             * onDrag without a new onDragStart then returns at once.
             */
            public void onDragEnd(double dX, double dY, int inputMask) {
                if (spinnerListener != null) spinnerListener.lockout = false;
                dragPositions = null;
            }

            /**
             * Moves the anchor together with the control points attached to it. If a cubic's
             * anchor is at (10,10) with its second control point at (8,10), setLocation(20,15)
             * moves that control point to (18,15). The next cubic's first control point keeps its
             * offset in the same way. Quad control points are not moved.
             */
            public void setLocation(float x, float y) {
                float pdx = 0, pdy = 0, ndx = 0, ndy = 0;

                // Control points attached to this point (our own second control point
                // and the next segment's first) keep their offset and move with it.
                if (segType == PathIterator.SEG_CUBICTO) {
                    pdx = coords[2] - coords[ix];   // Control point 2
                    pdy = coords[3] - coords[iy];
                }

                PointHandle next = nextPoint();
                if (next != null && next.getSegType() == PathIterator.SEG_CUBICTO) {
                    ndx = next.coords()[0] - coords[ix];  // Control point 1 of the next segment, if applicable
                    ndy = next.coords()[1] - coords[iy];
                }

                coords[ix] = x;
                coords[iy] = y;
                if (segType == PathIterator.SEG_CUBICTO) {
                    coords[2] = x + pdx;
                    coords[3] = y + pdy;
                }
                if (next != null && next.getSegType() == PathIterator.SEG_CUBICTO) {
                    next.coords()[0] = x + ndx;  // Control point 1 of the next segment, if applicable
                    next.coords()[1] = y + ndy;
                }
            }

            protected Shape newDrawShape() {
                return CORNER_NODE;
            }

            /**
             * Places the handle at the anchor coordinates. adjustRelative then adjusts that
             * location into the handle's own frame.
             */
            protected void position(Point2D.Double location) {
                location.setLocation(coords[ix], coords[iy]);
                adjustRelative(location);
            }

            /**
             * Scans backward from this point to the nearest MOVETO, including this point itself.
             * The result is the first point of its subpath, or null if there is none.
             */
            public PointHandle startPoint() {
                int idx = pointHandles.indexOf(this);
                for (int i = idx; i >= 0; i--) {
                    if (pointHandles.get(i).getSegType() == PathIterator.SEG_MOVETO) {
                        return pointHandles.get(i);
                    }
                }
                return null;
            }

            /**
             * Scans forward from this point, including itself, to the last point of its subpath.
             */
            public PointHandle endPoint() {
                int idx = pointHandles.indexOf(this);
                for (int i = idx; i < pointHandles.size(); i++) {
                    if (pointHandles.get(i).isEndpoint()) {
                        return pointHandles.get(i);
                    }
                }
                return null;
            }

            /**
             * Looks this point up by list position on every call, so the cost is linear in the
             * number of points. Returns null for the last point.
             */
            public PointHandle nextPoint() {
                int idx = pointHandles.indexOf(this);
                if (idx < pointHandles.size() - 1) {
                    return pointHandles.get(idx + 1);
                } else {
                    return null;
                }
            }

            public PointHandle previousPoint() {
                int idx = pointHandles.indexOf(this);
                if (idx > 0) {
                    return pointHandles.get(idx - 1);
                } else {
                    return null;
                }
            }

            /**
             * True for the last point in the list and for any point followed by a subpath start. A
             * subpath's end is found this way whether or not it is closed.
             */
            public boolean isEndpoint() {
                PointHandle next = nextPoint();
                return next == null || next.getSegType() == PathIterator.SEG_MOVETO;
            }

            /**
             * True for consecutive points in either order. Also true for the end and start of the
             * same subpath, because that pair is joined by the closing edge even when the subpath
             * is open.
             */
            public boolean isAdjacent(PointHandle other) {
                if (other == nextPoint() || this == other.nextPoint()) {
                    return true;
                } else if ((isEndpoint() && other == startPoint()) ||
                        (other.isEndpoint() && this == other.startPoint())) {
                    return true;
                } else return false;
            }

            /**
             * The position shown in the status bar is 1-based and is followed by the total number
             * of points.
             */
            public String getStatusBarText(int inputMask) {
                int position = pointHandles.indexOf(this) + 1;
                return "<html>" + BundleUtil.get().getString("fpmi.Tools.PathEditor.PointHandle.Status",
                        position, pointHandles.size());
            }

            /**
             * Orders points by their position in pointHandles. A point no longer in the list gets
             * index -1 and sorts first.
             */
            public int compareTo(PointHandle o) {
                return new Integer(pointHandles.indexOf(this)).compareTo(pointHandles.indexOf(o));
            }
        }

        /**
         * The base for draggable control points. A CurveHandle stores no coordinates of its own:
         * it reads and writes slots in its owning point's array. Each subclass picks which slots
         * it uses.
         */
        private abstract class CurveHandle extends AbstractShapeControls.AbstractShapeManipulationHandle {
            protected PointHandle point; // Reference to this point
            private Line2D.Float line;
            /**
             * The control point's position when the drag started. Subclasses set the point to this
             * position plus the total drag delta, with no snapping.
             */
            protected float initialX;
            protected float initialY;

            public CurveHandle(PointHandle point) {
                this.point = point;
                line = new Line2D.Float();
                // Registering with the point lets setSegType find and remove this handle when the
                // segment type changes.
                point.curveHandles.add(this);
            }

            protected float[] coords() {
                return point.coords();
            }

            protected Shape newDrawShape() {
                return CURVE_NODE;
            }

            protected void position(Point2D.Double location) {
                location.setLocation(getX(), getY());
                adjustRelative(location);
            }

            protected abstract float getX();

            protected abstract float getY();

            public void onDragStart(double dX, double dY, int inputMask) {
                initialX = getX();
                initialY = getY();
                onDrag(dX, dY, inputMask);
            }


            /**
             * Converts path coordinates to panel pixels by adding the parent bounds' origin and
             * then scaling by the zoom percentage. At 200% zoom with the parent at (10,20), the
             * point (5,5) is drawn at (30,50).
             */
            protected void paintLine(float x1, float y1, float x2, float y2, Graphics2D g) {
                float z = panel.getZoom() / 100f;
                x1 = (float) (x1 + parentRect.getX());
                y1 = (float) (y1 + parentRect.getY());
                x2 = (float) (x2 + parentRect.getX());
                y2 = (float) (y2 + parentRect.getY());
                line.setLine(x1 * z, y1 * z, x2 * z, y2 * z);
                LINE_PAINT.paint(line, g);
            }
        }

        /**
         * Handle for a quad segment's single control point, stored in slots 0 and 1. It draws
         * guide lines to both ends of the segment.
         */
        private class QuadCurveHandle extends CurveHandle {
            public QuadCurveHandle(PointHandle point) {
                super(point);
            }

            public String getStatusBarText(int inputMask) {
                return "<html>" + BundleUtil.get().getString("fpmi.Tools.PathEditor.QuadCurveHandle.Status");
            }

            @Override
            protected float getX() {
                return coords()[0];
            }

            @Override
            protected float getY() {
                return coords()[1];
            }

            @Override
            public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
                super.paintHandle(g, mouseOver, drag);
                float x = getX();
                float y = getY();
                // Draw a line to the original curve
                paintLine(point.getX(), point.getY(), x, y, g);
                PointHandle prev = point.previousPoint();
                if (prev != null) {
                    // And another line back to the curve's previous point
                    paintLine(prev.getX(), prev.getY(), x, y, g);
                }
            }

            /**
             * Writes the new control position straight into the shared coordinate array, then
             * rebuilds the path. This records one undo step per drag step.
             */
            public void onDrag(double dX, double dY, int inputMask) {
                coords()[0] = initialX + (float) dX;
                coords()[1] = initialY + (float) dY;
                updateShape();
            }
        }

        /**
         * Handle for a cubic's first control point, stored in slots 0 and 1. Its guide line goes
         * to the previous point, where the segment starts.
         */
        private class CubeCurveHandle1 extends CurveHandle {
            public CubeCurveHandle1(PointHandle point) {
                super(point);
            }

            public String getStatusBarText(int inputMask) {
                return "<html>" + BundleUtil.get().getString("fpmi.Tools.PathEditor.BezierCurveHandle.Status");
            }

            @Override
            protected float getX() {
                return coords()[0];
            }

            @Override
            protected float getY() {
                return coords()[1];
            }

            @Override
            public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
                super.paintHandle(g, mouseOver, drag);
                float x = getX();
                float y = getY();
                PointHandle prev = point.previousPoint();
                if (prev != null) {
                    // Draw a line back to the curve's previous point
                    paintLine(prev.getX(), prev.getY(), x, y, g);
                }
            }

            public void onDrag(double dX, double dY, int inputMask) {
                coords()[0] = initialX + (float) dX;
                coords()[1] = initialY + (float) dY;
                updateShape();
            }
        }

        /**
         * Handle for a cubic's second control point, stored in slots 2 and 3. Its guide line goes
         * to the segment's own end point.
         */
        private class CubeCurveHandle2 extends CurveHandle {
            public CubeCurveHandle2(PointHandle point) {
                super(point);
            }

            public String getStatusBarText(int inputMask) {
                return "<html>" + BundleUtil.get().getString("fpmi.Tools.PathEditor.BezierCurveHandle.Status");
            }

            @Override
            protected float getX() {
                return coords()[2];
            }

            @Override
            protected float getY() {
                return coords()[3];
            }

            @Override
            public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
                super.paintHandle(g, mouseOver, drag);
                float x = getX();
                float y = getY();
                // Draw a line to the original curve
                paintLine(point.getX(), point.getY(), x, y, g);
            }

            public void onDrag(double dX, double dY, int inputMask) {
                coords()[2] = initialX + (float) dX;
                coords()[3] = initialY + (float) dY;
                updateShape();
            }
        }
    }

    /**
     * Undo step created by updateShape. It keeps the path objects from before and after the change
     * and sets one or the other back on the shape's delegate.
     */
    private class PathChangeUndoAction extends AbstractUndoAction {

        InteractionLayer layer;
        PathBasedVisionShape shape;
        GeneralPath oldPath;
        GeneralPath newPath;

        PathChangeUndoAction(InteractionLayer interactionLayer, PathBasedVisionShape shape, GeneralPath oldPath, GeneralPath newPath) {
            super("fpmi.Tools.PathEditor.Undo");
            this.layer = interactionLayer;
            this.shape = shape;
            this.oldPath = oldPath;
            this.newPath = newPath;
        }

        /**
         * The cast relies on updateShape having converted the delegate to a PathShape before this
         * action was created.
         */
        public boolean undo() {
            PathShape delegate = (PathShape) shape.getDelegate();
            delegate.setPath(oldPath);
            refresh();

            return true;
        }

        public boolean execute() {
            PathShape delegate = (PathShape) shape.getDelegate();
            delegate.setPath(newPath);
            refresh();

            return true;
        }

        /**
         * Refreshes the shape's geometry, then rebuilds the handles of the installed PathHandles,
         * if any. refreshHandles ignores the call when it is editing a different shape. Finally
         * the layer is repainted.
         */
        private void refresh() {
            shape.update();
            shape.setOriginalBounds(null);
            if (installedHandles != null)
                installedHandles.refreshHandles(shape);
            layer.repaint();
        }


    }
}
