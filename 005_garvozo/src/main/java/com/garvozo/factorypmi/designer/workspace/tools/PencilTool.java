/*
 * Turns a freehand drag into a path shape inside the container where the drag began. onDragStart
 * looks for a container under the unzoomed start point; if it finds one, it starts a
 * NewPathHighlight that records every drag point in panel pixels. onDragEnd simplifies those
 * points, unzooms them and builds either straight segments or a smoothed curve, depending on which
 * toolbar toggle is selected. It then shifts the path into the container's coordinates and adds it
 * as a PathBasedVisionShape. A path counts as closed when the release point falls inside a small
 * square around the start point.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.google.common.base.Optional;
import com.garvozo.factorypmi.application.components.shapes.PathShape;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.ShapePaint;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.designable.tools.AbstractDesignTool;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.jidesoft.swing.JideToggleButton;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Tool that allows users to draw arbitrary-shaped shapes.
 * Points on the screen are sampled and connected, and the resulting path is simplified
 * and used to create a {@link PathShape}.
 */
public class PencilTool extends AbstractDesignTool {

    /**
     * The container under the drag's start point. When it is null, the drag records nothing.
     */
    private JComponent dropContainer;

    /**
     * Non-null only while a drag is drawing. It also decides which status text is shown.
     */
    private NewPathHighlight highlight;

    /**
     * segStraight's handler does nothing. The choice between straight and curved is read only from
     * segCurved.isSelected at drag end, and the toolbar's button group keeps the two exclusive.
     */
    private StateChangeAction segStraight;
    private StateChangeAction segCurved;

    /**
     * Tolerance for simplifyPath: default 15, range 0 to 500, step 5. It is passed in as a float.
     */
    private JSpinner simplification;

    /**
     * Smoothness as a percent: default 60, range 0 to 200, step 10. It only takes effect for
     * curved segments.
     */
    private JSpinner smoothness;


    /**
     * The cursor's hotspot is at (4, 4) within the pencil icon.
     */
    private Cursor cursor = createCursor(
            IconUtil.getRootIcon(getClass(), "toolbar/cursor_pencil.gif"),
            "pencil-cursor",
            4, 4
    );

    public PencilTool() {

        segStraight = new StateChangeAction("fpmi.Tools.Pencil.StraightSegments",
                IconUtil.getRootIcon(getClass(), "toolbar/pencil_straight.png")) {
            public void itemStateChanged(ItemEvent e) {

            }
        };
        segStraight.setSelected(true);

        segCurved = new StateChangeAction("fpmi.Tools.Pencil.CurvedSegments",
                IconUtil.getRootIcon(getClass(), "toolbar/pencil_curved.png")) {
            public void itemStateChanged(ItemEvent e) {

                // Selecting straight deselects curved through the button group, which fires
                // DESELECTED and so disables the spinner again.
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;

                smoothness.setEnabled(selected);
            }
        };


        simplification = newToolbarSpinner(new SpinnerNumberModel(15, 0, 500, 5));
        simplification.setToolTipText(BundleUtil.get().getString("fpmi.Tools.Pencil.Simplification.Tooltip"));

        smoothness = newToolbarSpinner(new SpinnerNumberModel(60, 0, 200, 10));
        smoothness.setEnabled(false); // start disabled
        smoothness.setToolTipText(BundleUtil.get().getString("fpmi.Tools.Pencil.Smoothness.Tooltip"));

    }

    @Override
    public Cursor getCursor(Point p, int inputMask) {
        return cursor;
    }

    @Override
    public String getStatusBarText(List<JComponent> selection, Point point, int inputMask) {
        // The "Status" key is used while idle and "CreatingStatus" while a path is being drawn.
        return "<html>" + BundleUtil.get().getString("fpmi.Tools.Pencil." +
                (highlight == null ? "Status" : "CreatingStatus"));
    }

    private ToolbarInitializer tbarInit = new ToolbarInitializer() {
        public void initializeToolbar(DesignerToolbar toolbar) {

            JideToggleButton straightButton = toolbar.addToggleButton(segStraight);
            JideToggleButton curvedButton = toolbar.addToggleButton(segCurved);
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(straightButton);
            buttonGroup.add(curvedButton);

            toolbar.add(Box.createHorizontalStrut(3));
            toolbar.addSeparator();
            toolbar.add(Box.createHorizontalStrut(3));

            toolbar.add(new HeaderLabel(BundleUtil.get().getString("fpmi.Tools.Pencil.Simplification.Label")));
            toolbar.add(simplification);


            toolbar.add(Box.createHorizontalStrut(10));
            toolbar.add(new HeaderLabel(BundleUtil.get().getString("fpmi.Tools.Pencil.Smoothness.Label")));
            toolbar.add(smoothness);


        }
    };

    @Override
    public ToolbarInitializer getToolbarInitializer() {
        return tbarInit;
    }

    @Override
    public void onPress(Point move, int modifiers) {

        // A press starts no path; drawing begins only in onDragStart.
        onRightClickSwitchToSelectionTool(modifiers);
    }

    @Override
    public void onDragStart(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {

        // Only the container lookup uses the unzoomed point. The highlight keeps raw panel points
        // so it can draw them directly.
        dropContainer = findDropContainer(panel.unzoom((Point2D) startPoint));

        //start recording points for this new pencil shape drag
        if(dropContainer != null) {

            highlight = new NewPathHighlight(startPoint);
            interactionLayer.addHighlight(highlight);

            // Records lastPoint from the first drag event as well, so that point is not lost.
            onDrag(startPoint, lastPoint, r, modifiers);
        }
    }

    @Override
    public void onDrag(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {

        if(highlight != null) {
            highlight.addPoint(lastPoint);
            interactionLayer.updateHighlight(highlight);
        }
    }

    @Override
    public void onDragEnd(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {

        if(highlight != null && dropContainer != null) {
            // The release point is added before isClosed is checked, so closure depends on where
            // the mouse was released.
            highlight.addPoint(lastPoint);
            interactionLayer.removeHighlight(highlight);

            List<Point2D> points = highlight.getPoints();
            boolean closed = highlight.isClosed();


            float simplifyTolerance = TypeUtilities.toFloat(simplification.getValue());
            // Simplification runs on panel-pixel points, before the unzoom below, so the tolerance
            // is measured in screen pixels.
            List<Point2D> simplified = DrawingUtilities.simplifyPath(points, simplifyTolerance);


            //these points need to be "zoomed" out to account for scale
            for (int i = 0; i < simplified.size(); i++) {
                simplified.set(i, panel.unzoom(simplified.get(i)));
            }

            GeneralPath path;
            if (segCurved.isSelected()) {

                //the smoothness spinner is a percent value, convert it to a fraction
                double smoothness = TypeUtilities.toDouble(this.smoothness.getValue()) / 100.;

                path = DrawingUtilities.smoothPath(simplified, smoothness, closed);

            } else {

                path = new GeneralPath();
                // Straight mode moves to the first point and draws a line to each following point
                // in order.
                path.moveTo((float) simplified.get(0).getX(), (float) simplified.get(0).getY());

                for (int i = 1; i < simplified.size(); i++) {
                    Point2D p = simplified.get(i);
                    path.lineTo((float) p.getX(), (float) p.getY());
                }

                if (closed) {
                    path.closePath();
                }

            }

            DesignableDelegate delegate = workspace.getItemDelegate(designable);

            //bounds of the drop container used for the offset
            Rectangle2D parentBounds = getOffsettingBounds(delegate, dropContainer);

            //offset the points to be relative to the parent's coordinate system
            path.transform(AffineTransform.getTranslateInstance(
                    -DrawingUtilities.round(parentBounds.getX()),
                    -DrawingUtilities.round(parentBounds.getY())
            ));

            // Wraps the finished path in a PathShape and then in a PathBasedVisionShape before
            // naming it "Path".
            PathBasedVisionShape addingShape = new PathBasedVisionShape(
            new PathShape(path));

            addingShape.setName("Path");

            //if we haven't closed the path, the fill makes no sense
            if(!closed) {
                addingShape.setFillPaint(null);
            }

            delegate.addObject(dropContainer, addingShape, null);

            // Clearing both fields ends the drag, so the status text switches back and the next
            // drag starts fresh.
            highlight = null;
            dropContainer = null;

        }


    }

    /**
     * A highlight used for the pencil tool to show the path being traced
     */
    private static class NewPathHighlight implements IHighlight {
        /**
         * The paint used for every traced segment, with a thin green line.
         */
        ShapePaint paint = new ShapePaint(null, Color.GREEN, DrawingUtilities.THIN_LINE, null, Color.MAGENTA, true);

        /**
         * Raw panel points in drag order. The start point is first.
         */
        List<Point2D> points = new ArrayList<>(128);
        /**
         * Starts as a 10 by 10 square around the start point and grows with each added point, so
         * the reported area covers the whole trail.
         */
        Rectangle bounds;

        Rectangle origin;


        public NewPathHighlight(Point startPoint) {
            points.add(startPoint);

            bounds = new Rectangle();
            bounds.x = startPoint.x - 5;
            bounds.y = startPoint.y - 5;
            bounds.height = bounds.width = 10;

            // A 6 by 6 square centred on the start point, used both as the closure target and as
            // the drawn origin marker.
            origin = new Rectangle(startPoint.x - 3, startPoint.y - 3, 6, 6);
        }


        public Rectangle getRectangle() {
            return bounds;
        }

        public void paint(DesignPanel panel, Graphics2D g) {
            Line2D.Float line = new Line2D.Float();
            // Draws each consecutive pair of points. With only one point, no segment is drawn.
            for (int i = 0; i < points.size() - 1; i++) {
                Point2D start = points.get(i);
                Point2D end = points.get(i + 1);
                line.setLine(start, end);

                paint.paint(line, g);
            }

            // Drawing the origin marker in LineTool's hover paint shows the user that releasing
            // now would close the path.
            if (isClosed()) {
                LineTool.originPaintHover.paint(origin, g);
            } else {
                LineTool.originPaint.paint(origin, g);
            }
        }

        private boolean isClosed() {
            // Example: a start point of (50, 50) gives an origin covering x and y from 47 up to,
            // but not including, 53. A release at (52, 51) closes the path; a release at (60, 50)
            // does not.
            return origin.contains(points.get(points.size() - 1));
        }

        public boolean isZoomed() {
            return false;
        }

        public List<Point2D> getPoints() {
            // Returns the live list, which onDragEnd reads after the last point has been added.
            return points;
        }

        public void addPoint(Point p) {
            points.add(p);
            bounds.add(p);
        }

        public Optional<String> getTooltip() {
            return Optional.absent();
        }
    }


}
