/*
 * Draws and edits a vision shape whose geometry comes from a ShapeDelegate, and caches the
 * delegate's shape, its unrotated bounds, its rotated logical bounds and a hit-test area. The
 * cache is rebuilt lazily by _update whenever the dirty flag is set. update() sets that flag,
 * drops the area and repaints, and nearly every accessor calls _update first so it reads current
 * geometry. For delegates that cannot rotate themselves, the rotation lives in the angle field and
 * is applied as a transform when the cache is built; rotatable delegates are turned directly and
 * the angle is not used for drawing. Resizing and mirroring first try to reshape the delegate in
 * place; otherwise they replace it with a PathShape built from its path and apply the edit to that
 * path.
 */
package com.garvozo.vision.api.client.components.shapes;

import com.garvozo.factorypmi.application.components.shapes.PathShape;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.paints.RelativePaint;
import com.garvozo.ignition.client.util.gui.paints.RotatablePaint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A vision shape whose shape area is determined by a delegate.
 */
public class PathBasedVisionShape extends AbstractVisionShape
    implements Paintable {

    /**
     * Used by ortho to recognise angles that are whole quarter turns.
     */
    private static final double HALF_PI = Math.PI / 2;
    
    /**
     * Source of all geometry; it is swapped out by convertToPath and alterDelegate, and each swap
     * fires a "delegate" property change.
     */
    private ShapeDelegate delegate;
    private Paint fillPaint = Color.WHITE;
    private Paint strokePaint = Color.BLACK;
    private Stroke strokeStyle = DrawingUtilities.THIN_LINE;
    /**
     * Starts true so the first _update builds the cache.
     */
    private boolean dirty = true;
    /**
     * The delegate's shape with the effective angle already applied; this is what paintShape fills
     * and strokes and what getShape returns.
     */
    private Shape cached;
    /**
     * shapeBounds are the delegate's unrotated bounds, used to find the centre; logicalBounds
     * enclose the rotated shape and are the very same object as shapeBounds when there is no
     * effective angle.
     */
    private Rectangle2D shapeBounds, logicalBounds;
    /**
     * Null means not built yet; it is built only through _update(true), that is from getArea.
     */
    private Area area;
    /**
     * Scratch transform shared by _update, setBoundingRect, convertToPath and rotateImpl; each use
     * resets it with setToRotation before applying it.
     */
    private AffineTransform tx = new AffineTransform();
    

    public PathBasedVisionShape(ShapeDelegate delegate) {
        this(delegate, 0);
    }

    public PathBasedVisionShape(ShapeDelegate delegate, double angle) {
        this.delegate = delegate;
        this.angle = angle;
    }

    public void mirrorHorizontal() {
        // A symmetric shape is mirrored by changing only its angle. A point on the +x axis is
        // turned by the current angle, its angle from the point straight up (negative y) is
        // measured, and twice that offset is added; the result is reduced modulo 2π.
        if (delegate.isSymmetric()) {
            // Flip and angle accordingly.
            Point2D origin = new Point2D.Float(0, 0);
            Point2D horiz = new Point2D.Float(0, -100);
            Point2D pt = new Point2D.Float(100,0);
            DrawingUtilities.rotate(angle, origin, pt);
            double off = DrawingUtilities.angle(origin, horiz, pt);
            double newAngle = angle + 2 * off;
            setAngleRadians(newAngle % (2 * Math.PI));
        }
        else {
            // Convert to a path-shape, and transform to flip.
            convertToPath();
            Point2D center = getCenterpoint();
            // A local transform that shadows the scratch field; the steps compose to
            // translate(-c), then scale, then translate(c). For example, with centre x 50, a point
            // at x 20 maps to -30, then 30, then 80.
            AffineTransform tx = new AffineTransform();
            tx.translate(center.getX(), center.getY());
            tx.scale(-1, 1);
            tx.translate(-center.getX(), -center.getY());
            ((PathShape)delegate).transform(tx);
            // The path was changed in place without going through update, so the cache has to be
            // invalidated here.
            update();
        }
    }

    public void mirrorVertical() {
        if (delegate.isSymmetric()) {
            // Angle!
            double newAngle = -angle;
            // Java's % keeps the sign, so the stored angle can be negative; for example, 0.5
            // becomes -0.5.
            setAngleRadians(newAngle % (2 * Math.PI));
        }
        else {
            // Convert to a path shape, and transform to flip!
            convertToPath();
            Point2D center = getCenterpoint();
            AffineTransform tx = new AffineTransform();
            tx.translate(center.getX(), center.getY());
            tx.scale(1, -1);
            tx.translate(-center.getX(), -center.getY());
            ((PathShape)delegate).transform(tx);
            update();
        }
    }

    public void setFillPaint(Paint fill) {
        Paint oldFill = fillPaint;
        fillPaint = fill;
        // createArea picks a filled or a stroked region depending on whether a fill exists, so the
        // area is dropped only when the fill switches between present and absent; swapping one
        // non-null paint for another keeps it.
        if ((oldFill==null && fill!=null) || (fill==null && oldFill!=null))
            area = null;
        repaint();
        firePropertyChange("fillPaint", oldFill, fill);
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public void setStrokePaint(Paint stroke) {
        Paint oldStroke = strokePaint;
        strokePaint = stroke;
        repaint();
        firePropertyChange("strokePaint", oldStroke, stroke);
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }

    public void setStrokeStyle(Stroke stroke) {
        Stroke oldStyle = strokeStyle;
        strokeStyle = stroke;
        repaint();
        firePropertyChange("strokeStyle", oldStyle, stroke);
    }

    public Stroke getStrokeStyle() {
        return strokeStyle;
    }
    
    public float getStrokeSize() {
        // Only BasicStroke exposes a width. Any other stroke counts as 0, which makes createArea
        // fall back to its minimum stroke width.
        return strokeStyle instanceof BasicStroke ? ((BasicStroke)strokeStyle).getLineWidth() : 0;
    }

    /**
     * Rotatable delegates hold their rotation in their own geometry, so only the other delegates
     * need the angle applied at draw time.
     */
    private boolean useAngle() {
        return !delegate.isRotatable();
    }

    private double effAngle() {
        return useAngle() ? angle : 0.0;
    }

    /**
     * The parameter area shadows the field and requests the area as well. When dirty, the method
     * rebuilds the shape, both bounds and optionally the area, then fires a position change. When
     * clean but the area is missing, it builds only the area from the cached shape.
     */
    private final void _update(boolean area) {
        if (dirty) {
            cached = delegate.getShape();
            shapeBounds = delegate.getBounds2D(cached);
            logicalBounds = shapeBounds;

            double angle = effAngle();
            if (!DrawingUtilities.near(angle, 0.0)) {
                // The pivot is the centre of the unrotated bounds, so a shape with an angle turns
                // in place rather than about the origin.
                Point2D center = delegate.getCenterpoint(shapeBounds, null);
                tx.setToRotation(angle, center.getX(), center.getY());
                cached = tx.createTransformedShape(cached);
                logicalBounds = cached.getBounds2D();
            }

            if (area)
                this.area = delegate.createArea(cached, getStrokeSize(), fillPaint != null);
            // Cleared before firing, so a listener that reads the bounds gets the cache and does
            // not start another rebuild.
            dirty = false;

            firePositionChange();
        }
        else if (area && this.area==null) {
            // Unchanged, but we need an area, we have to create it.
            float strokeWidth = 0.0f;
            if (strokeStyle!=null && strokeStyle instanceof BasicStroke)
                strokeWidth = ((BasicStroke)strokeStyle).getLineWidth();
            boolean filled = fillPaint != null;
            this.area = delegate.createArea(cached, strokeWidth, filled);
        }
    }

    protected void updateRelBounds(double x, double y, double w, double h) {
        super.updateRelBounds(x, y, w, h);
        // After the superclass takes the new relative bounds, the cache is refreshed without
        // building the area.
        _update(false);
    }

    /**
     * Only invalidates; the rebuild waits for the next access or paint.
     */
    public void update() {
        dirty = true;
        area = null;
        repaint();
    }

    private boolean ortho(double angle) {
        // abs handles negative angles, and the HALF_PI test catches remainders that rounding
        // leaves just below π/2. For example, π gives 0 (ortho) and 3π/4 gives π/4 (not ortho).
        double a = Math.abs(angle % HALF_PI);
        return DrawingUtilities.near(a, 0) ||
            DrawingUtilities.near(a, HALF_PI);
    }
    public ShapeDelegate getDelegate() {
        return delegate;
    }

    @Deprecated
    public void setDelegate(ShapeDelegate delegate) {
        throw new UnsupportedOperationException();
    }
    
    public void setBoundingRect(Rectangle2D newRect) {
        // Measured before any change so the stroke-scaling step below can compare the old size
        // with the new one.
        double origHypot = getRectangleSize(logicalBounds);
        
        // Determine whether this should be converted to a path.
        boolean convertToPath = false;
        double angle = effAngle();
        // With no effective angle, the delegate may resize itself; if it refuses, the shape
        // becomes a path.
        if (DrawingUtilities.near(angle, 0.0)) {
            // There's no effective angle, try to alter the shape directly.
            if (!delegate.alterShape(newRect))
                convertToPath = true;
        }
        else if (ortho(angle)) {
            // A quick and dirty attempt at rotating the rect.
            tx.setToRotation(-angle, newRect.getCenterX(), newRect.getCenterY());
            Rectangle2D rotRect = tx.createTransformedShape(newRect).getBounds2D();
            if (!delegate.alterShape(rotRect))
                convertToPath = true;        
        }
        else {
            // Angle not ortho, convert.
            convertToPath = true;
        }
        
        if (convertToPath) {
            // Refreshes logicalBounds so the comparison uses the current rotated bounds.
            _update(false);
            Rectangle2D current = logicalBounds;
            if (DrawingUtilities.near(current.getWidth(), newRect.getWidth()) &&
                DrawingUtilities.near(current.getHeight(), newRect.getHeight())) {
                // Just a location change.
                if (!DrawingUtilities.near(current.getX(), newRect.getX()) ||
                    !DrawingUtilities.near(current.getY(), newRect.getY())) {
                    
                    // A pure move is applied as a translation; for example, current x 10 and new x
                    // 25 give dX 15.
                    double dX = newRect.getX() - current.getX();
                    double dY = newRect.getY() - current.getY();
                    delegate.translateShape(dX, dY);
                }
            }
            else {
                // Scale or location/scale change, where at least one
                // dimension differs.  If not already a Path, convert
                // to one.
                if (!(delegate instanceof PathShape))
                    convertToPath();
                // After the conversion the delegate is a PathShape, and it is resized to the
                // requested rect.
                delegate.alterShape(newRect);
                
            }
        }

        // With the "scale_strokes" client property set to true, the stroke width and dash lengths
        // are scaled by the ratio of the new size to the old size.
        if (strokeStyle!=null && strokeStyle instanceof BasicStroke &&
            Boolean.TRUE.equals(getClientProperty("scale_strokes"))) {
                                                        
            // Scale stroke by ratio of diagonals.
            // Update to get the new size, dirty if we needed to update.
            dirty = true;
            _update(false);
            double newHypot = getRectangleSize(logicalBounds);
            if (!DrawingUtilities.near(origHypot, newHypot)) {
                // The max keeps a zero old size from dividing by zero. For example, resizing 30x40
                // (diagonal 50) to 60x80 (diagonal 100) gives ratio 2, so a width of 1 becomes 2.
                float ratio = (float)(newHypot / Math.max(0.0001, origHypot));
                BasicStroke s = (BasicStroke)strokeStyle;
                float newWidth = s.getLineWidth() * ratio;
                float[] dashArray = s.getDashArray();
                if (dashArray != null) {
                    for (int i = 0; i < dashArray.length; i++) {
                        dashArray[i] *= ratio;
                    }
                }
                BasicStroke newStroke = new BasicStroke(newWidth, s.getEndCap(),
                                                        s.getLineJoin(), s.getMiterLimit(),
                                                        dashArray, s.getDashPhase());
                // Goes through the setter so a property change is fired and the shape repaints.
                setStrokeStyle(newStroke);
            }
        }

        // Invalidates the cache and area whichever branch ran.
        update();  
    }

    private double getRectangleSize(Rectangle2D rect) {
        // Size measure used for the stroke scaling ratio: the diagonal,
        // or the single non-zero dimension for degenerate rectangles.
        if (DrawingUtilities.near(rect.getWidth(), 0.0)) {
            // For example, 0x50 gives 50, and 30x40 gives the diagonal 50.
            return rect.getHeight();
        }
        else if (DrawingUtilities.near(rect.getHeight(), 0.0)) {
            return rect.getWidth();
        }
        else {
            return Math.hypot(rect.getWidth(), rect.getHeight());
        }
    }

    public void convertToPath() {
        // Only a non-path delegate is replaced. Its outline becomes a PathShape, and any effective
        // angle is applied to that path.
        if (!(delegate instanceof PathShape)) {

            double angle = effAngle() ;
            PathShape pathShape = new PathShape(delegate.convertToPath());
            if (!DrawingUtilities.near(angle, 0.0)) {
                // Bake the angle into the path shape's transform.
                Point2D pivot = getCenterpoint();
                tx.setToRotation(angle, pivot.getX(), pivot.getY());
                pathShape.transform(tx);
            }

            ShapeDelegate oldDelegate = delegate;
            delegate = pathShape;
            firePropertyChange("delegate", oldDelegate, pathShape);
        }
    }

    /**
     * Swaps in a new delegate, sets the angle without rotating the geometry, clears the original
     * bounds and invalidates the cache.
     */
    public void alterDelegate(ShapeDelegate delegate, double angle) {
        ShapeDelegate oldDelegate = this.delegate;
        this.delegate = delegate;
        firePropertyChange("delegate", oldDelegate, delegate);

        _setAngle(angle);
        setOriginalBounds(null);
        update();
    }

    public void alterDelegate(GeneralPath newShape) {
        // The path is wrapped with angle 0, so it is drawn exactly as given.
        alterDelegate(new PathShape(newShape), 0.0);
    }

    protected void rotateImpl(double angle, Point2D anchor) {
        // Refreshes the cache first so logicalBounds hold the pre-rotation bounds used below.
        _update(false);

        _setAngle(this.angle + angle);

        if (delegate.isRotatable()) {
            // Simply rotate the target delegate.
            delegate.rotate(angle, anchor);
        }
        else {
            // A non-rotatable shape gets its turn from the angle field, but its centre must still
            // orbit the anchor. For example, centre (10,0) turned π/2 about the origin lands at
            // (0,10), giving dx -10 and dy 10.
            Point2D shapeCenter = new Point2D.Double(logicalBounds.getCenterX(),
                logicalBounds.getCenterY());
            // Get the location of the center point after rotation.
            tx.setToRotation(angle, anchor.getX(), anchor.getY());
            Point2D newCenter = new Point2D.Double();
            tx.transform(shapeCenter, newCenter);

            // Move the non-rotatable shape to the new location.
            double dx = newCenter.getX() - shapeCenter.getX();
            double dy = newCenter.getY() - shapeCenter.getY();
            if (!DrawingUtilities.near(dx, 0.0) || !DrawingUtilities.near(dy, 0.0))
                delegate.translateShape(dx, dy);
        }
        
        // Force an update.
        dirty = true;
        // The delegate moved without update, so the cache and area are invalidated by hand.
        area = null;

        // r1 is the pre-rotation box; each rotatable paint receives it together with the rebuilt
        // box r2.
        Rectangle2D r1 = logicalBounds;
        if (fillPaint instanceof RotatablePaint) {
            _update(false);
            Rectangle2D r2 = logicalBounds;
            ((RotatablePaint)fillPaint).rotatePaint(angle, anchor, r1, r2);

        }
        if (strokePaint instanceof RotatablePaint) {
            // If the fill step already rebuilt the cache, this call finds it clean and does no
            // work.
            _update(false);
            Rectangle2D r2 = logicalBounds;
            ((RotatablePaint)strokePaint).rotatePaint(angle, anchor, r1, r2);
        }
        repaint();
    }

    public boolean isRotated() {
        return !DrawingUtilities.near(effAngle(), 0.0);
    }

    public Point2D getCenterpoint() {
        _update(false);
        // The centre of the unrotated bounds is also the rotation pivot, so the angle does not
        // move it.
        return delegate.getCenterpoint(shapeBounds, null);
    }

    /**
     * Reuses rv when one is given and fills it with the rotated logical bounds.
     */
    public Rectangle2D getShapeBounds(Rectangle2D rv) {
        _update(false);
        if (rv == null)
            rv = new Rectangle2D.Double();
        rv.setRect(logicalBounds);
        return rv;
    }

    public void paintShape(Graphics2D g) {
        _update(false);
        // The fill is drawn before the stroke so the outline lies on top; relative paints are
        // given the current bounds just before use.
        if (fillPaint != null) {
            if (fillPaint instanceof RelativePaint)
                ((RelativePaint)fillPaint).beforePaint(logicalBounds);
            g.setPaint(fillPaint);
            g.fill(cached);
        }
        // The outline is drawn only when both a stroke paint and a stroke style are set.
        if (strokePaint != null && strokeStyle != null) {
            if (strokePaint instanceof RelativePaint)
                ((RelativePaint)strokePaint).beforePaint(logicalBounds);
            g.setStroke(strokeStyle);
            g.setPaint(strokePaint);
            g.draw(cached);
        }
    }

    public Area getArea() {
        // Builds the area lazily, on first request after invalidation.
        _update(true);
        return area;
    }
    
    public Shape getShape(){
    	// Returns the shape with the effective angle already applied.
    	_update(false);
    	return cached;
    }
}
