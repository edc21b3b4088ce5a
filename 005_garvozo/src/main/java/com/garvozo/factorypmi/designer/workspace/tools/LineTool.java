/*
 * Builds a line or path shape from successive clicks inside a container. The shape is previewed on
 * the interaction layer until it is committed as a PathBasedVisionShape. The first left press
 * picks the container under it and creates a straight or curved highlight, depending on whether
 * curve mode is selected at that moment. Later presses add points; clicking the first point closes
 * the shape, and clicking the last point or pressing Enter ends it open. Escape removes the newest
 * point, and mouse moves redraw the pending segment, with adjust snapping each point by the mode
 * toggles. The highlight holds points in zoomed panel pixels, so done scales them to logical units
 * and makes them relative to the container before adding the shape.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.google.common.base.Optional;
import com.garvozo.factorypmi.application.components.shapes.PathShape;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.ShapePaint;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.designable.tools.AbstractDesignTool;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;

public class LineTool extends AbstractDesignTool {


    /**
     * Committed segments are drawn green, and the pending segment toward the mouse is drawn red.
     */
    private static final ShapePaint segmentPaint = new ShapePaint(null, Color.GREEN);
    private static final ShapePaint nextSegmentPaint = new ShapePaint(null, Color.RED);

    /**
     * Fills for the small start-point box, both with an alpha of 150 out of 255; the red hover
     * fill marks that a click there will close the shape.
     */
    static final ShapePaint originPaint = new ShapePaint(new Color(255, 255, 255, 150), Color.BLACK);
    static final ShapePaint originPaintHover = new ShapePaint(new Color(255, 0, 0, 150), Color.BLACK);

    private JComponent dropContainer;

    private LineToolHighlight highlight;

    private StateChangeAction modeStraight;
    private StateChangeAction modeOrtho;
    private StateChangeAction modeCurves;

    /**
     * The cursor's hotspot is at (4, 4) within the image.
     */
    private Cursor cursor = createCursor(
            IconUtil.getRootIcon(getClass(), "toolbar/cursor_line.gif"), "line-cursor", 4, 4);

    public LineTool() {
        modeStraight = new StateChangeAction("fpmi.Tools.Line.Straight",
                IconUtil.getRootIcon(getClass(), "toolbar/line_normal.png")) {
            // The mode actions do nothing when they change; onPress and adjust read the chosen
            // mode through isSelected.
            @Override
            public void itemStateChanged(ItemEvent e) {
            }
        };
        // Straight mode is the default, and the toolbar's ButtonGroup keeps the three modes
        // exclusive.
        modeStraight.setSelected(true);
        modeOrtho = new StateChangeAction("fpmi.Tools.Line.Ortho",
                IconUtil.getRootIcon(getClass(), "toolbar/line_ortho.png")) {
            @Override
            public void itemStateChanged(ItemEvent e) {
            }
        };
        modeCurves = new StateChangeAction("fpmi.Tools.Line.Curves",
                IconUtil.getRootIcon(getClass(), "toolbar/line_curves.png")) {
            @Override
            public void itemStateChanged(ItemEvent e) {
            }
        };
        addAction("end-path", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ending needs at least two points, because a single point makes no shape.
                if (highlight != null && highlight.getPoints().size() > 1) {
                    done(false /* close */);
                }
            }
        });
        addAction("backout-point", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Escape only removes points added after the first. The starting point stays until
                // the path is ended or the tool is uninstalled.
                if (highlight != null && highlight.getPoints().size() > 1) {
                    highlight.backoutPoint();
                    interactionLayer.updateHighlight(highlight);
                }
            }
        });
        addKeyBinding(KeyEvent.VK_ENTER, 0, "end-path");
        addKeyBinding(KeyEvent.VK_ESCAPE, 0, "backout-point");
    }


    @Override
    public Cursor getCursor(Point point, int inputEventMask) {
        return cursor;
    }


    @Override
    public String getStatusBarText(List<JComponent> selection, Point point,
            int inputMask) {
        // The status key follows the state: Tools.Line.Status before a path starts,
        // CreatingStatus1 with only the start point, and CreatingStatus2 once a segment exists.
        // Each key is looked up with an fpmi. prefix and marked as HTML.
        String key = "Tools.Line.Status";
        if (highlight != null) {
            if (highlight.getPoints().size() > 1) {
                key = "Tools.Line.CreatingStatus2";
            } else {
                key = "Tools.Line.CreatingStatus1";
            }
        }
        return "<html>" +
                BundleUtil.get().getString("fpmi." + key);
    }

    private IDesignTool.ToolbarInitializer tbarInit = new IDesignTool.ToolbarInitializer() {
        @Override
        public void initializeToolbar(DesignerToolbar toolbar) {
            // A new group on each toolbar build makes the three mode toggles mutually exclusive.
            ButtonGroup bg = new ButtonGroup();
            toolbar.addToggleButton(modeStraight, bg);
            toolbar.addToggleButton(modeOrtho, bg);
            toolbar.addToggleButton(modeCurves, bg);
        }
    };


    @Override
    public IDesignTool.ToolbarInitializer getToolbarInitializer() {
        return tbarInit;
    }

    @Override
    public boolean isRelevantFor(JComponent component) {
        return false;
    }

    @Override
    public void uninstall() {
        // Any half-built path is dropped when the tool is removed, so no preview stays on the
        // layer.
        if (highlight != null) {
            interactionLayer.removeHighlight(highlight);
        }
        highlight = null;
        dropContainer = null;
        super.uninstall();
    }

    @Override
    public void onPress(Point point, int modifiers) {
        // The base class handles a right-click by switching tools; any other press without the
        // left button is ignored.
        if (onRightClickSwitchToSelectionTool(modifiers)) {
            return;
        }
        if ((modifiers & InputEvent.BUTTON1_DOWN_MASK) == 0) {
            return;
        }

        if (highlight != null && dropContainer != null) {
            // we're already in adding mode, so they must be clicking again
            adjust(point, modifiers);
            // The origin box is checked before the last-point box. With only the start point the
            // two boxes coincide, so clicking it again reaches done(true), which adds nothing with
            // fewer than two points and just resets.
            if (highlight.origin.contains(point)) {
                done(true /* close */);
            } else if (highlight.lastPoint.contains(point)) {
                done(false /* close */);
            } else {
                // The adjusted Point object itself is stored, so the new point sits where the
                // snapped preview ended.
                highlight.addPoint(point);
                interactionLayer.updateHighlight(highlight);
            }
        } else {
            // The container is found in logical coordinates, while the snapped start point stays
            // in panel pixels.
            dropContainer = findDropContainer(panel.unzoom((Point2D) point));
            snap2D(point);
            // Without a container no highlight is made, and the next press tries again.
            if (dropContainer != null) {
                // The highlight type is fixed here, so toggling curve mode in the middle of a path
                // does not change it.
                highlight = modeCurves.isSelected()
                        ? new CurvedLineHighlight(point)
                        : new StraightLineHighlight(point);
                interactionLayer.addHighlight(highlight);
            }
        }
    }


    /**
     * Grid snapping happens in logical units: the point is unzoomed, snapped, zoomed back and
     * written into the same Point.
     */
    private void snap2D(Point point) {
        Point logical = panel.unzoom(point);
        panel.snapPoint(logical);
        point.setLocation(panel.zoom(logical));
    }


    /**
     * Mutates p in place so callers use the corrected point. Ortho mode limits the new segment to
     * multiples of 90 degrees from the last point and then grid-snaps. Straight mode with Ctrl
     * limits it to multiples of 15 degrees without grid snapping. Every other case, curve mode
     * included, only grid-snaps.
     */
    private void adjust(Point p, int modifiers) {
        if (highlight != null) {
            if (modeOrtho.isSelected()) {
                List<Point2D> points = highlight.getPoints();
                Point2D lastPoint = points.get(points.size() - 1);
                Point2D snapped = DrawingUtilities.snapPointToAngle(lastPoint, Math.PI / 2, p);
                p.setLocation(snapped);
                snap2D(p);
            } else if (modeStraight.isSelected() && (modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
                List<Point2D> points = highlight.getPoints();
                Point2D lastPoint = points.get(points.size() - 1);
                Point2D snapped = DrawingUtilities.snapPointToAngle(
                        lastPoint,
                        Math.PI / 12, /* snapping to 1 of 24 points on the circle */
                        p);
                // setLocation on a Point rounds the snapped double coordinates to whole pixels.
                p.setLocation(snapped);
            } else {
                snap2D(p);
            }
        }
    }

    @Override
    public void onMove(Point move, int modifiers) {
        if (interactionLayer != null && highlight != null) {
            // The same adjustment as in onPress makes the preview end exactly where a click would
            // place the point.
            adjust(move, modifiers);
            highlight.setMousePoint(move);
            interactionLayer.updateHighlight(highlight);
        }
    }


    private void done(boolean close) {

        // The preview is removed first, whether or not a shape is added.
        if (highlight != null) {
            interactionLayer.removeHighlight(highlight);
        }

        // With no container or fewer than two points nothing is added, but the state below is
        // still reset.
        if (dropContainer != null && highlight.getPoints().size() >= 2) {
            GeneralPath path = highlight.createShape(close);
            // Zoom is a percentage: at 200 the scale is 1 / 2.0 = 0.5, so a point drawn at (400,
            // 200) becomes (200, 100) in logical units.
            if (panel.getZoom() != 100) {
                double zoom = 1.0 / (panel.getZoom() / 100.0d);
                AffineTransform tx = AffineTransform.getScaleInstance(zoom, zoom);
                path.transform(tx);
            }
            DesignableDelegate delegate = workspace.getItemDelegate(designable);
            Rectangle2D parentBounds = getOffsettingBounds(delegate, dropContainer);
            // Translating by the negative container offset makes the path relative to the
            // container it is added to.
            path.transform(AffineTransform.getTranslateInstance(-parentBounds.getX(), -parentBounds.getY()));
            PathBasedVisionShape addingShape = new PathBasedVisionShape(new PathShape(path));

            //first we need to decide whether we add a line or path so we can name the shape accordingly
            if (highlight.getPoints().size() == 2) {
                addingShape.setName("Line");
            } else {
                addingShape.setName("Path");
            }

            if (!close) {
                //an open path isn't filled
                addingShape.setFillPaint(null);
            }
            delegate.addObject(dropContainer, addingShape, null);
        }
        // Clearing both fields puts onPress back into start mode for the next shape.
        dropContainer = null;
        highlight = null;
    }


    /**
     * Preview shared by both line styles. Points holds the clicked positions in zoomed panel
     * pixels with the start at index 0, and origin and lastPoint are 6-pixel hit boxes centered on
     * the first and newest point.
     */
    private abstract class LineToolHighlight implements IHighlight {

        protected List<Point2D> points = new ArrayList<Point2D>();
        protected Rectangle origin;
        protected Rectangle lastPoint;
        protected Point2D mousePoint;

        public LineToolHighlight(Point startPoint) {
            points.add(startPoint);
            mousePoint = startPoint;
            origin = new Rectangle(startPoint.x - 3, startPoint.y - 3, 6, 6);
            // lastPoint is a copy, so moving it in addPoint leaves the origin box in place.
            lastPoint = new Rectangle(origin);
        }

        public Optional<String> getTooltip() {
            return Optional.absent();
        }

        protected void paintOrigin(Graphics2D g) {
            if (origin.contains(mousePoint)) {
                originPaintHover.paint(origin, g);
            } else {
                originPaint.paint(origin, g);
            }
        }

        /**
         * This returns false because the points are already held in panel pixels.
         */
        public boolean isZoomed() {
            return false;
        }

        public List<Point2D> getPoints() {
            return points;
        }

        /**
         * Stores the caller's Point object itself and recenters the last-point box on it; for
         * example, a click at (50, 20) gives a 6 by 6 box starting at (47, 17).
         */
        public void addPoint(Point p) {
            points.add(p);
            lastPoint.setRect(p.x - 3, p.y - 3, 6, 6);
        }


        public void backoutPoint() {
            // At least one point always remains, so there is always a point to recenter lastPoint
            // on.
            if (points.size() > 1) {
                points.remove(points.size() - 1);
                Point2D last = points.get(points.size() - 1);
                lastPoint.setRect(last.getX() - 3, last.getY() - 3, 6, 6);
            }
        }


        /**
         * Subclasses override this to rebuild the pending preview on each move.
         */
        public void setMousePoint(Point p) {
            mousePoint = p;
        }


        public abstract GeneralPath createShape(boolean close);

    }


    /**
     * Curve preview: curvedPath smooths the committed points, and nextPath smooths them plus the
     * mouse position. Each is rebuilt whenever the points or the mouse change.
     */
    private class CurvedLineHighlight extends LineToolHighlight {

        /**
         * Smoothing factor for committed curves; setMousePoint and backoutPoint pass the same 0.75
         * as a literal for the pending curve.
         */
        private double smoothness = 0.75;
        GeneralPath curvedPath;
        GeneralPath nextPath;

        public CurvedLineHighlight(Point startPoint) {
            super(startPoint);
        }

        /**
         * The repaint area is the union of both curves, the mouse position and the origin box.
         */
        @Override
        public Rectangle getRectangle() {
            Rectangle r = new Rectangle();
            if (curvedPath != null) {
                r.add(curvedPath.getBounds());
            }
            if (nextPath != null) {
                r.add(nextPath.getBounds());
            }
            r.add(mousePoint);
            r.add(origin);
            return r;
        }


        public void paint(DesignPanel panel, Graphics2D g) {
            // The pending curve is painted first so the committed curve draws over it.
            if (nextPath != null) {
                nextSegmentPaint.paint(nextPath, g);
            }
            if (curvedPath != null) {
                segmentPaint.paint(curvedPath, g);
            }
            paintOrigin(g);
        }

        @Override
        public void setMousePoint(Point p) {
            super.setMousePoint(p);
            // The list is presized for the committed points plus the mouse point.
            List<Point2D> next = new ArrayList<Point2D>(points.size() + 1);
            next.addAll(points);
            next.add(mousePoint);
            nextPath = DrawingUtilities.smoothPath(next, 0.75);
        }

        @Override
        public void addPoint(Point p) {
            super.addPoint(p);
            // While only the start point exists, curvedPath stays null until the first point is
            // added here.
            curvedPath = DrawingUtilities.smoothPath(points, smoothness);
        }

        @Override
        public void backoutPoint() {
            super.backoutPoint();
            // Once back to one point there is no committed curve, so curvedPath becomes null while
            // the pending curve still runs from that point to the mouse.
            curvedPath = points.size() > 1 ? DrawingUtilities.smoothPath(points, smoothness) : null;
            List<Point2D> next = new ArrayList<Point2D>(points);
            next.add(mousePoint);
            nextPath = DrawingUtilities.smoothPath(next, 0.75);
        }

        @Override
        public GeneralPath createShape(boolean close) {
            // An open path reuses the curve built at the last addPoint or backoutPoint. A closed
            // path is rebuilt with closing enabled.
            return close ? DrawingUtilities.smoothPath(points, smoothness, true) : curvedPath;
        }
    }

    private class StraightLineHighlight extends LineToolHighlight {

        public StraightLineHighlight(Point startPoint) {
            super(startPoint);
        }

        @Override
        public Rectangle getRectangle() {
            // The bounds cover every point, the mouse position and the origin box, for repainting.
            Rectangle r = new Rectangle();
            for (Point2D p : points) {
                r.add(p);
            }
            r.add(mousePoint);
            r.add(origin);
            return r;
        }


        public void paint(DesignPanel panel, Graphics2D g) {
            Point2D p = null;
            Line2D line = new Line2D.Double();
            // Each neighbouring pair of points draws one committed segment, and after the loop p
            // holds the last point.
            for (int i = 0; i < points.size(); i++) {
                p = points.get(i);
                if (i < points.size() - 1) {
                    Point2D p2 = points.get(i + 1);
                    line.setLine(p, p2);
                    segmentPaint.paint(line, g);
                }
            }
            // The pending segment runs from the last point to the mouse; with only the start
            // point, it is the only line drawn.
            line.setLine(p, mousePoint);
            nextSegmentPaint.paint(line, g);
            paintOrigin(g);
        }


        @Override
        public GeneralPath createShape(boolean close) {
            // Points become float coordinates: moveTo goes to the first, lineTo to each later one,
            // and closePath adds the segment back to the start when closing.
            GeneralPath path = new GeneralPath();
            Point2D p = points.get(0);
            path.moveTo((float) p.getX(), (float) p.getY());
            for (int i = 1; i < points.size(); i++) {
                p = points.get(i);
                path.lineTo((float) p.getX(), (float) p.getY());
            }
            if (close) {
                path.closePath();
            }
            return path;
        }
    }


}
