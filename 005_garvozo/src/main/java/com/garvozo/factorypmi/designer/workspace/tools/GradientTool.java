/*
 * Puts draggable handles on a selected Paintable component whose fill or stroke paint is a
 * relative linear or radial gradient, so the gradient's geometry can be edited on the canvas. A
 * GradientHandles control is created for each selection. It takes the first Paintable, adds
 * handles for the fill and then for the stroke (two for a linear gradient, three for a radial
 * one), and listens for fillPaint and strokePaint changes. Gradient points are stored as fractions
 * of the component bounds, and rect() supplies the absolute box used to convert them both ways.
 * Drags write new fractions into the live paint object and repaint, getInsets widens the control
 * so out-of-bounds handles stay reachable, and paintBackground draws guide lines between the
 * points.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.paints.RelativeLinearGradientPaint;
import com.garvozo.ignition.client.util.gui.paints.RelativeRadialGradientPaint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.ShapePaint;
import com.garvozo.ignition.designer.designable.controls.AbstractSelectionControls;
import com.garvozo.ignition.designer.designable.controls.AbstractShapeHandle;
import com.garvozo.ignition.designer.designable.tools.AbstractDesignTool;
import com.garvozo.vision.api.client.components.shapes.Paintable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;

public class GradientTool extends AbstractDesignTool {

    /**
     * Handle style while the mouse is not over the handle: white fill, black outline, thin line.
     */
    private static final ShapePaint NORMAL = new ShapePaint(Color.WHITE, Color.BLACK, DrawingUtilities.THIN_LINE);
    /**
     * Used in place of NORMAL by every handle's paintHandle while the mouse is over it.
     */
    private static final ShapePaint HOVER = new ShapePaint(Color.GRAY, Color.BLACK, DrawingUtilities.THIN_LINE,
                                                           Color.RED, null);
    /**
     * Shared by the fillPaint and strokePaint registrations. It fires "handles" with differing old
     * and new values (false, true) because PropertyChangeSupport drops events whose old and new
     * values are equal.
     */
    PropertyChangeListener paintListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            changeSupport.firePropertyChange("handles", false, true);
        }
    };
    /**
     * Scratch rotation shared by deriveRadiusPoint and AbstractRadiusHandle.position. Each use
     * calls setToRotation first, so no earlier state carries over.
     */
    AffineTransform tx = new AffineTransform();


    /**
     * Returns the first Paintable in selection order, or null when the list is empty or holds
     * none. Any further selected Paintables are ignored.
     */
    private Paintable findPaintable(List<JComponent> selection) {
        for (JComponent o : selection) {
            if (o instanceof Paintable) {
                return (Paintable) o;
            }
        }

        return null;
    }

    public ISelectionControl newSelectionControl() {
        return new GradientHandles();
    }

    /**
     * True only for a Paintable whose fill or stroke is one of the two relative gradient classes.
     * Solid colors and other paints make the tool irrelevant.
     */
    public boolean isRelevantFor(JComponent component) {
        if (component instanceof Paintable) {
            Paintable paintable = (Paintable) component;

            return isGradient(paintable.getFillPaint()) || isGradient(paintable.getStrokePaint());
        }

        return false;
    }

    /**
     * A null paint fails both instanceof checks and yields false.
     */
    private boolean isGradient(Paint paint) {
        return paint instanceof RelativeLinearGradientPaint ||
               paint instanceof RelativeRadialGradientPaint;

    }

    /**
     * Clicks only change the selection; gradient editing happens through the handles' drag
     * methods.
     */
    public void onClick(Point p, int modifiers) {
        onClickAlterSelection(p, modifiers);
    }

    /**
     * One instance per selection. It owns the handle list, the insets and the guide-line drawing
     * for the single Paintable found at initialize.
     */
    private class GradientHandles extends AbstractSelectionControls {

        /**
         * Null when the selection held no Paintable. In that case no handles or listeners are
         * added, insets stay at 5 and nothing is painted.
         */
        Paintable component;
        /**
         * Reused buffer that rect() passes to delegate.getBounds and replaces with the result.
         */
        private Rectangle2D bounds = new Rectangle2D.Double();

        public void initialize(DesignPanel panel,
                               DesignableContainer container,
                               DesignableDelegate delegate,
                               List<JComponent> selection) {
            super.initialize(panel, container, delegate, selection);
            component = findPaintable(selection);

            if (component != null) {
                Paint fill = component.getFillPaint();

                // Fill handles are added before stroke handles. A paint that is neither gradient
                // kind adds none, and fill and stroke are checked independently, so a component
                // can get up to six handles.
                if (fill instanceof RelativeLinearGradientPaint) {
                    handles.add(new LinearStartHandle(PaintType.FILL));
                    handles.add(new LinearEndHandle(PaintType.FILL));
                } else if (fill instanceof RelativeRadialGradientPaint) {
                    handles.add(new RadialCenterHandle(PaintType.FILL));
                    handles.add(new RadiusHeightHandle(PaintType.FILL));
                    handles.add(new RadiusWidthHandle(PaintType.FILL));
                }

                Paint draw = component.getStrokePaint();

                if (draw instanceof RelativeLinearGradientPaint) {
                    handles.add(new LinearStartHandle(PaintType.STROKE));
                    handles.add(new LinearEndHandle(PaintType.STROKE));
                } else if (draw instanceof RelativeRadialGradientPaint) {
                    handles.add(new RadialCenterHandle(PaintType.STROKE));
                    handles.add(new RadiusHeightHandle(PaintType.STROKE));
                    handles.add(new RadiusWidthHandle(PaintType.STROKE));
                }

                ((JComponent) component).addPropertyChangeListener("fillPaint", paintListener);
                ((JComponent) component).addPropertyChangeListener("strokePaint", paintListener);
            }
        }

        public void uninstall() {
            super.uninstall();

            // The same null guard as in initialize keeps removal symmetric with registration.
            if (component != null) {
                ((JComponent) component).removePropertyChangeListener("fillPaint", paintListener);
                ((JComponent) component).removePropertyChangeListener("strokePaint", paintListener);
            }
        }

        /**
         * Starts from a 5-pixel margin on every side and enlarges a side for any gradient point
         * lying outside the bounds. Example: bounds x=100, width=200, and a start fraction x=-0.1
         * give an absolute x of 80, so left = max(5, 20 + 5) = 25.
         */
        public Insets getInsets() {
            // Reset on every call so the margins shrink again once points move back inside the
            // bounds.
            insets.set(5, 5, 5, 5);

            // rect() dereferences delegate, so both must be present before any point is measured.
            if (component != null && delegate != null) {
                Rectangle2D r = rect();
                Paint fill = component.getFillPaint();

                if (fill instanceof RelativeLinearGradientPaint) {
                    updateInsets(r, (RelativeLinearGradientPaint) fill);
                } else if (fill instanceof RelativeRadialGradientPaint) {
                    updateInsets(r, (RelativeRadialGradientPaint) fill);
                }

                Paint draw = component.getStrokePaint();

                if (draw instanceof RelativeLinearGradientPaint) {
                    updateInsets(r, (RelativeLinearGradientPaint) draw);
                } else if (draw instanceof RelativeRadialGradientPaint) {
                    updateInsets(r, (RelativeRadialGradientPaint) draw);
                }
            }

            return insets;
        }

        private void updateInsets(Rectangle2D r, RelativeLinearGradientPaint linear) {
            updateInsets(r, linear.getStartPoint());
            updateInsets(r, linear.getEndPoint());
        }

        /**
         * Measures the center and both radius points, matching the three radial handles.
         */
        private void updateInsets(Rectangle2D r, RelativeRadialGradientPaint radial) {
            updateInsets(r, radial.getCenter());
            updateInsets(r, radial.getRadiusHeightPoint());
            updateInsets(r, radial.getRadiusWidthPoint());
        }

        /**
         * Converts a fractional point to absolute coordinates and enlarges only the side it lies
         * beyond. Math.max means a later point can only widen a margin, never narrow it. Points
         * inside the bounds change nothing.
         */
        private void updateInsets(Rectangle2D r, Point2D pt) {
            double x = r.getX() + pt.getX() * r.getWidth();
            double y = r.getY() + pt.getY() * r.getHeight();
            double left = r.getX();
            double right = r.getMaxX();
            double top = r.getY();
            double bottom = r.getMaxY();

            if (x < left) {
                insets.left = DrawingUtilities.round(Math.max(insets.left, (left - x) + 5));
            } else if (x > right) {
                insets.right = DrawingUtilities.round(Math.max(insets.right, (x - right) + 5));
            }

            if (y < top) {
                insets.top = DrawingUtilities.round(Math.max(insets.top, (top - y) + 5));
            } else if (y > bottom) {
                insets.bottom = DrawingUtilities.round(Math.max(insets.bottom, (y - bottom) + 5));
            }
        }

        /**
         * Draws fill guides in black and stroke guides in blue, so the two gradients can be told
         * apart when both are present.
         */
        public void paintBackground(Graphics2D g) {
            if (component != null) {
                Paint fill = component.getFillPaint();

                if (fill instanceof RelativeLinearGradientPaint) {
                    drawLine(g, (RelativeLinearGradientPaint) fill, Color.BLACK);
                } else if (fill instanceof RelativeRadialGradientPaint) {
                    drawLines(g, (RelativeRadialGradientPaint) fill, Color.BLACK);
                }

                Paint draw = component.getStrokePaint();

                if (draw instanceof RelativeLinearGradientPaint) {
                    drawLine(g, (RelativeLinearGradientPaint) draw, Color.BLUE);
                } else if (draw instanceof RelativeRadialGradientPaint) {
                    drawLines(g, (RelativeRadialGradientPaint) draw, Color.BLUE);
                }
            }
        }

        /**
         * Draws center-to-radius lines. The offsets (0, -height) and (width, 0) match
         * RadiusHeightHandle.getPoint (cy - dist) and RadiusWidthHandle.getPoint (cx + dist), so
         * each line ends where its handle is drawn.
         */
        private void drawLines(Graphics2D g, RelativeRadialGradientPaint paint, Color color) {
            drawLine(g, paint.getCenter(),
                deriveRadiusPoint(paint, 0, -paint.getRadiusHeight(rect())), color);
            drawLine(g, paint.getCenter(),
                deriveRadiusPoint(paint, paint.getRadiusWidth(rect()), 0), color);
        }

        private void drawLine(Graphics2D g, RelativeLinearGradientPaint f, Color c) {
            drawLine(g, f.getStartPoint(), f.getEndPoint(), c);
        }

        /**
         * Converts both fractional points to absolute positions within rect(), scales them with
         * panel.zoom into screen pixels and rounds them to ints for drawLine.
         */
        private void drawLine(Graphics2D g, Point2D p1, Point2D p2, Color c) {
            Rectangle2D rect = rect();

            int x1 = DrawingUtilities.round(panel.zoom(rect.getX() + p1.getX() * rect.getWidth()));
            int y1 = DrawingUtilities.round(panel.zoom(rect.getY() + p1.getY() * rect.getHeight()));
            int x2 = DrawingUtilities.round(panel.zoom(rect.getX() + p2.getX() * rect.getWidth()));
            int y2 = DrawingUtilities.round(panel.zoom(rect.getY() + p2.getY() * rect.getHeight()));
            g.setStroke(DrawingUtilities.THIN_LINE);
            g.setColor(c);
            g.drawLine(x1, y1, x2, y2);
        }

        /**
         * Re-queried on every call rather than cached, so handles and lines follow the component
         * as it moves or resizes. Coordinates are those of the interaction layer.
         */
        private Rectangle2D rect() {
            bounds = delegate.getBounds((JComponent) component, interactionLayer, bounds);
            return bounds;
        }

        /**
         * Returns a fraction of the bounds. It offsets the absolute center by (dx, dy), rotates
         * the result about the center by the paint's angle, then divides back into the bounds.
         * Example: r=(0,0,100,50), center (0.5,0.5) gives (50,25). With dx=20, dy=0 and angle 0
         * this yields (70,25), which becomes (0.7,0.5).
         */
        private Point2D deriveRadiusPoint(RelativeRadialGradientPaint radial,
                                          double dx,
                                          double dy) {
            Rectangle2D r = rect();
            Point2D center = radial.getCenter();
            double cx = r.getX() + center.getX() * r.getWidth();
            double cy = r.getY() + center.getY() * r.getHeight();

            Point2D p = new Point2D.Double(cx + dx, cy + dy);
            tx.setToRotation(radial.getAngle(r), cx, cy);
            tx.transform(p, p);
            p.setLocation((p.getX() - r.getX()) / r.getWidth(),
                          (p.getY() - r.getY()) / r.getHeight());

            return p;
        }

        /**
         * Base for all handles. type chooses fill or stroke, and getPaint reads the component's
         * current paint on each call instead of caching it.
         */
        private abstract class AbstractPaintHandle extends AbstractShapeHandle {

            protected PaintType type;

            protected AbstractPaintHandle(PaintType type) {
                this.type = type;
            }

            public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
                super.paintHandle(panel, g, mouseOver ? HOVER : NORMAL);
            }

            /**
             * Any type other than STROKE reads the fill paint.
             */
            protected Paint getPaint(Paintable component) {
                switch (type) {
                    case STROKE:
                        return component.getStrokePaint();
                    default:
                        return component.getFillPaint();
                }
            }
        }

        /**
         * Circle handle that moves a radial gradient's center. Its drag state lives only between
         * onDragStart and onDragEnd.
         */
        private class RadialCenterHandle extends AbstractPaintHandle {

            Point2D.Double dragStart;
            RelativeRadialGradientPaint dragPaint;

            protected RadialCenterHandle(PaintType type) {
                super(type);
            }

            public String getStatusBarText(int inputMask) {
                // The resource key ends with the PaintType name, for example
                // "fpmi.Tools.GradientEditor.RadialCenter.FILL".
                return BundleUtil.get().getString(String.format("fpmi.Tools.GradientEditor.RadialCenter.%s", type));
            }

            public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
                super.paintHandle(panel, g, mouseOver ? HOVER : NORMAL);
            }

            protected Shape newDrawShape() {
                return new Ellipse2D.Float(-4, -4, 8, 8);
            }

            /**
             * Places the handle at the center's absolute position. If the paint is no longer
             * radial, it uses the fixed location (-10, -10).
             */
            protected void position(Point2D.Double location) {
                Paint paint = getPaint(component);

                if (paint instanceof RelativeRadialGradientPaint) {
                    RelativeRadialGradientPaint radial = (RelativeRadialGradientPaint) paint;
                    Rectangle2D r = rect();
                    Point2D pt = radial.getCenter();
                    location.x = r.getX() + pt.getX() * r.getWidth();
                    location.y = r.getY() + pt.getY() * r.getHeight();
                } else {
                    location.setLocation(-10, -10);
                }
            }

            /**
             * Records the paint and the handle's absolute start position, then applies the first
             * offset through onDrag. When the paint is not radial nothing is recorded, and onDrag
             * stays inert while dragStart is null.
             */
            public void onDragStart(double dX, double dY, int inputMask) {
                Paint paint = getPaint(component);

                if (paint instanceof RelativeRadialGradientPaint) {
                    dragPaint = (RelativeRadialGradientPaint) paint;
                    dragStart = new Point2D.Double();
                    position(dragStart);
                    onDrag(dX, dY, inputMask);
                }
            }

            /**
             * dX and dY are totals measured from the start of the drag, so they are added to
             * dragStart rather than accumulated. Each axis is snapped, then turned into a
             * fraction. Example: r=(10,10,200,100) and a snapped (110,60) give center (0.5,0.5).
             */
            public void onDrag(double dX, double dY, int inputMask) {
                if (dragStart != null) {
                    Rectangle2D r = rect();
                    double x = panel.snapPoint(dragStart.x + dX, 'x');
                    double y = panel.snapPoint(dragStart.y + dY, 'y');
                    double px = (x - r.getX()) / r.getWidth();
                    double py = (y - r.getY()) / r.getHeight();
                    // Mutates the paint object the component already holds, so a repaint is enough
                    // to show the change.
                    dragPaint.setCenter(px, py);
                    ((Component) component).repaint();
                }
            }

            /**
             * Clearing dragStart makes any later onDrag call a no-op until the next onDragStart.
             */
            public void onDragEnd(double dX, double dY, int inputMask) {
                dragStart = null;
            }
        }

        /**
         * Edits the vertical radius. Before rotation its handle sits straight above the center.
         */
        private class RadiusHeightHandle extends AbstractRadiusHandle {

            protected RadiusHeightHandle(PaintType type) {
                super(type);
            }

            public String getStatusBarText(int inputMask) {
                return BundleUtil.get().getString(String.format("fpmi.Tools.GradientEditor.RadialHeight.%s", type));
            }

            protected float getRadiusLength(RelativeRadialGradientPaint paint, Rectangle2D rect) {
                return paint.getRadiusHeight(rect);
            }

            /**
             * Screen y grows downward, so subtracting dist places the point above the center.
             */
            protected Point2D getPoint(float dist, double cx, double cy) {
                return new Point2D.Double(cx, cy - dist);
            }

            protected void setRadiusLength(RelativeRadialGradientPaint paint, Rectangle2D rect, float radius) {
                paint.setRadiusHeight(rect, radius);
            }
        }

        /**
         * Edits the horizontal radius. Before rotation its handle sits to the right of the center.
         */
        private class RadiusWidthHandle extends AbstractRadiusHandle {

            protected RadiusWidthHandle(PaintType type) {
                super(type);
            }

            public String getStatusBarText(int inputMask) {
                return BundleUtil.get().getString(String.format("fpmi.Tools.GradientEditor.RadialWidth.%s", type));
            }

            protected float getRadiusLength(RelativeRadialGradientPaint paint, Rectangle2D rect) {
                return paint.getRadiusWidth(rect);
            }

            protected Point2D getPoint(float dist, double cx, double cy) {
                return new Point2D.Double(cx + dist, cy);
            }

            protected void setRadiusLength(RelativeRadialGradientPaint paint, Rectangle2D rect, float radius) {
                paint.setRadiusWidth(rect, radius);
            }
        }

        /**
         * Square handle for either radius. Subclasses supply which radius to read or write and the
         * unrotated direction of the handle from the center.
         */
        private abstract class AbstractRadiusHandle extends AbstractPaintHandle {

            Point2D.Double dragStart;
            RelativeRadialGradientPaint dragPaint;

            protected AbstractRadiusHandle(PaintType type) {
                super(type);
            }

            public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
                super.paintHandle(panel, g, mouseOver ? HOVER : NORMAL);
            }

            protected Shape newDrawShape() {
                return new Rectangle(-4, -4, 8, 8);
            }

            /**
             * Offsets the absolute center by the radius in the subclass's direction, then rotates
             * the result about the center by the paint's angle. Unlike deriveRadiusPoint, the
             * result stays absolute.
             */
            protected void position(Point2D.Double location) {
                Paint paint = getPaint(component);

                if (paint instanceof RelativeRadialGradientPaint) {
                    RelativeRadialGradientPaint radial = (RelativeRadialGradientPaint) paint;
                    Rectangle2D r = rect();
                    Point2D center = radial.getCenter();
                    double cx = r.getX() + center.getX() * r.getWidth();
                    double cy = r.getY() + center.getY() * r.getHeight();
                    float radius = getRadiusLength(radial, r);
                    Point2D p = getPoint(radius, cx, cy);
                    tx.setToRotation(radial.getAngle(r), cx, cy);
                    tx.transform(p, p);
                    location.setLocation(p);
                } else {
                    location.setLocation(-10, -10);
                }
            }

            protected abstract float getRadiusLength(RelativeRadialGradientPaint paint, Rectangle2D rect);

            protected abstract void setRadiusLength(RelativeRadialGradientPaint paint, Rectangle2D rect, float radius);

            protected abstract Point2D getPoint(float dist, double cx, double cy);

            public void onDragStart(double dX, double dY, int inputMask) {
                Paint paint = getPaint(component);

                if (paint instanceof RelativeRadialGradientPaint) {
                    dragPaint = (RelativeRadialGradientPaint) paint;
                    dragStart = new Point2D.Double();
                    position(dragStart);
                    onDrag(dX, dY, inputMask);
                }
            }

            /**
             * A drag sets both size and rotation. The radius is the distance from the center to
             * the snapped drag point, and the angle comes from DrawingUtilities.angle over the
             * center, the drag point and the unrotated ideal point. Example: center (50,50) and
             * drag point (50,20) give a radius of 30.
             */
            public void onDrag(double dX, double dY, int inputMask) {
                if (dragStart != null) {
                    Rectangle2D r = rect();
                    Point2D center = dragPaint.getCenter();
                    double cx = r.getX() + center.getX() * r.getWidth();
                    double cy = r.getY() + center.getY() * r.getHeight();
                    Point2D c = new Point2D.Double(cx, cy);
                    Point2D drag = new Point2D.Double(dragStart.x + dX, dragStart.y + dY);
                    // Snapping happens before the distance is measured, so the radius follows the
                    // snapped position.
                    panel.snapPoint(drag);

                    float radius = (float) drag.distance(c);
                    Point2D ideal = getPoint(radius, cx, cy);

                    double angle = DrawingUtilities.angle(c, drag, ideal);
                    // Both setters take the bounds because the paint stores its radius and angle
                    // relative to them.
                    setRadiusLength(dragPaint, r, radius);
                    dragPaint.setAngle(r, angle);
                    ((Component) component).repaint();
                }
            }

            public void onDragEnd(double dX, double dY, int inputMask) {
                dragStart = null;
            }
        }

        /**
         * Shared drag logic for the two linear endpoints. onDrag writes the new fraction by
         * calling setLocation on the Point2D that getPointFromPaint returns, not through a setter
         * on the paint.
         */
        private abstract class AbstractLinearHandle extends AbstractPaintHandle {

            Point2D.Double dragStart;
            RelativeLinearGradientPaint dragPaint;

            public AbstractLinearHandle(PaintType type) {
                super(type);
            }

            /**
             * Places the handle at the endpoint's absolute position, or at (-10, -10) when the
             * paint is no longer linear.
             */
            protected void position(Point2D.Double location) {
                Paint paint = getPaint(component);

                if (paint instanceof RelativeLinearGradientPaint) {
                    Rectangle2D r = rect();
                    Point2D pt = getPointFromPaint((RelativeLinearGradientPaint) paint);
                    location.x = r.getX() + pt.getX() * r.getWidth();
                    location.y = r.getY() + pt.getY() * r.getHeight();
                } else {
                    location.setLocation(-10, -10);
                }
            }

            /**
             * Same protocol as the radial handles: capture the paint and start position, then
             * apply the first offset immediately.
             */
            public void onDragStart(double dX, double dY, int inputMask) {
                Paint paint = getPaint(component);

                if (paint instanceof RelativeLinearGradientPaint) {
                    dragPaint = (RelativeLinearGradientPaint) paint;
                    dragStart = new Point2D.Double();
                    position(dragStart);
                    onDrag(dX, dY, inputMask);
                }
            }

            /**
             * Snaps the start position plus the total offset on each axis and converts it to a
             * fraction of the current bounds. Example: r=(0,0,100,100) and a snapped (25,75) give
             * (0.25,0.75).
             */
            public void onDrag(double dX, double dY, int inputMask) {
                if (dragStart != null) {
                    Rectangle2D r = rect();
                    double x = panel.snapPoint(dragStart.x + dX, 'x');
                    double y = panel.snapPoint(dragStart.y + dY, 'y');
                    double px = (x - r.getX()) / r.getWidth();
                    double py = (y - r.getY()) / r.getHeight();
                    getPointFromPaint(dragPaint).setLocation(px, py);
                    ((Component) component).repaint();
                }
            }

            public void onDragEnd(double dX, double dY, int inputMask) {
                dragStart = null;
            }

            protected abstract Point2D getPointFromPaint(RelativeLinearGradientPaint paint);
        }

        /**
         * Square handle for the start point, so it can be told apart from the circular end handle.
         */
        private class LinearStartHandle extends AbstractLinearHandle {

            public LinearStartHandle(PaintType type) {
                super(type);
            }

            public String getStatusBarText(int inputMask) {
                return BundleUtil.get().getString(String.format("fpmi.Tools.GradientEditor.LinearStart.%s", type));
            }

            protected Shape newDrawShape() {
                return new Rectangle(-4, -4, 8, 8);
            }

            protected Point2D getPointFromPaint(RelativeLinearGradientPaint paint) {
                return paint.getStartPoint();
            }
        }

        /**
         * Circle handle for the end point.
         */
        private class LinearEndHandle extends AbstractLinearHandle {

            public LinearEndHandle(PaintType type) {
                super(type);
            }

            public String getStatusBarText(int inputMask) {
                return BundleUtil.get().getString(String.format("fpmi.Tools.GradientEditor.LinearEnd.%s", type));
            }

            protected Shape newDrawShape() {
                return new Ellipse2D.Float(-4, -4, 8, 8);
            }

            protected Point2D getPointFromPaint(RelativeLinearGradientPaint paint) {
                return paint.getEndPoint();
            }
        }

    }

    /**
     * Selects which paint a handle edits. Its name also becomes the last segment of each
     * status-bar resource key.
     */
    private enum PaintType {
        FILL,
        STROKE
    }
}
