package com.garvozo.vision.api.client.components.shapes;

import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.common.xmlserialization.Transient;
import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;
import com.garvozo.vision.api.client.components.model.Bounds2DComponent;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.border.Border;

public abstract class AbstractVisionShape extends AbstractVisionComponent implements Bounds2DComponent {
    public static final String SCALE_STROKE_HINT = "scale_strokes";

    //Position of the shape relative to the parent component
    
    //To deal with drift in the relative position of a shape, we need to store
    //the relative position it was given when it was created since it will
    //change as it is resized.  The origBounds will be null for shapes that are
    //created dynamically, but set for shapes that come from a component's properties
    protected Rectangle2D origBounds;
    protected Rectangle2D relPos = new Rectangle2D.Double();

    protected Rectangle2D rect;
    protected Rectangle2D lastSize = new Rectangle2D.Double();

    //Allows us to swap out Graphics2D.getTransform() temporarily 
    protected AffineTransform tempTransform;

    //Angle component was rotated (in radians)
    protected double angle = 0.0;

    //The location of the component's centerpoint as a % of the total size
    //of the component.  A value of new Point2D.Float(0.5F,0.5F) would be the center of
    //the shape, while (0,0) would be in the upper-left
    protected Point2D rotationAnchor = new Point2D.Float(0.5F, 0.5F);

    private Rectangle clip = new Rectangle();
    private Rectangle2D clipTest = new Rectangle2D.Double();

    protected AbstractVisionShape() {
        setOpaque(false);
    }

    public boolean contains(int x, int y) {
        return this.getArea().contains(x, y);
    }

    public Rectangle2D getOriginalBounds() {
        return origBounds;
    }

    public void setOriginalBounds(Rectangle2D rect) {
        origBounds = rect;
        firePositionChange();
    }

    protected abstract Point2D getCenterpoint();

    protected void _setAngle(double newAngle) {
        double oldAngle = angle;
        angle = newAngle;
        this.firePropertyChange("angleRadians", oldAngle, newAngle);
        this.firePropertyChange("angleDegrees", Math.toDegrees(oldAngle), Math.toDegrees(newAngle));
    }

    @Transient
    public double getAngleRadians() {
        return angle;
    }

    @Transient
    public void setAngleRadians(double newAngle) {
        // Near-zero changes are ignored. This prevents a rotation, position events and anchor
        // rewrites when the angle is set to its current value.
        double diff = newAngle - angle;
        if (!DrawingUtilities.near(diff, 0.0)) {

            Rectangle2D rect = getBoundingRect();
            Point2D anchorRel = getRotationAnchor();
            Point2D anchorActual = new Point2D.Double(
                rect.getX() + anchorRel.getX() * rect.getWidth(),
                rect.getY() + anchorRel.getY() * rect.getHeight()
            );
            rotate(diff, anchorActual);
            firePositionChange();

            //New rotation center should be the same relative the component's new getBounds2D
            rect = getBoundingRect(rect);
            // anchorRel is the stored rotationAnchor object, so this mutates the shared point in
            // place before it is set back.
            anchorRel.setLocation(
                rect.getWidth() > 0.0 ? (anchorActual.getX() - rect.getX()) / rect.getWidth() : anchorRel.getX(),
                rect.getHeight() > 0.0 ? (anchorActual.getY() - rect.getY()) / rect.getHeight() : anchorRel.getY()
            );
            setRotationAnchor(anchorRel);
        }
    }

    @Transient
    public double getAngleDegrees() {
        return Math.toDegrees(angle);
    }

    @Transient
    public void setAngleDegrees(double newAngle) {
        setAngleRadians(Math.toRadians(newAngle));
    }

    public Point2D getRotationAnchor() {
        return rotationAnchor;
    }

    public void setRotationAnchor(Point2D rotationCenter) {
        this.rotationAnchor = rotationCenter;
    }

    /**
     * Property events fire only for coordinates that moved by more than the near tolerance. relPos
     * is then updated, so the next call compares against what was last reported.
     */
    protected void firePositionChange() {
        Rectangle2D rect = relBounds();

        if (!DrawingUtilities.near(relPos.getX(), rect.getX()))
            firePropertyChange("relX", relPos.getX(), rect.getX());
        if (!DrawingUtilities.near(relPos.getY(), rect.getY()))
            firePropertyChange("relY", relPos.getY(), rect.getY());
        if (!DrawingUtilities.near(relPos.getWidth(), rect.getWidth()))
            firePropertyChange("relWidth", relPos.getWidth(), rect.getWidth());
        if (!DrawingUtilities.near(relPos.getHeight(), rect.getHeight()))
            firePropertyChange("relHeight", relPos.getHeight(), rect.getHeight());

        relPos.setRect(rect);
    }

    /**
     * Return origBounds as long as it isn't null.  If it is null, return the bounding rect.
     */
    private Rectangle2D relBounds() {
        Rectangle2D relBounds = origBounds;
        if (relBounds == null) {
            relBounds = getBoundingRect();
        }
        return relBounds;
    }

    /**
     * Writing origBounds after setBoundingRect makes later relX/relY/relWidth/relHeight reads
     * return these exact values rather than the recomputed bounding rect.
     */
    protected void updateRelBounds(double x, double y, double w, double h) {
        Rectangle2D.Double relBounds = new Rectangle2D.Double(x, y, w, h);
        setBoundingRect(relBounds);
        origBounds = relBounds;
        firePositionChange();

        if (getParent() != null) {
            getParent().doLayout();
        }
    }

    private static boolean isNormalNumber(double value) {
        return (!Double.isNaN(value) && !Double.isInfinite(value));
    }

    @Transient
    public double getRelX() {
        return relBounds().getX();
    }

    @Transient
    public void setRelX(double newX) {
        // NaN and infinite values are silently dropped, leaving the bounds unchanged.
        if (isNormalNumber(newX)) {
            Rectangle2D bounds = relBounds();
            updateRelBounds(newX, bounds.getY(), bounds.getWidth(), bounds.getHeight());
        }
    }

    @Transient
    public double getRelY() {
        return relBounds().getY();
    }

    @Transient
    public void setRelY(double newY) {
        if (isNormalNumber(newY)) {
            Rectangle2D bounds = relBounds();
            updateRelBounds(bounds.getX(), newY, bounds.getWidth(), bounds.getHeight());
        }
    }

    @Transient
    public double getRelWidth() {
        return relBounds().getWidth();
    }

    @Transient
    public void setRelWidth(double newWidth) {
        if (isNormalNumber(newWidth)) {
            Rectangle2D bounds = relBounds();
            // Width is clamped to at least 0.001, so zero or negative input never yields an empty
            // shape. For example, -5 becomes 0.001.
            updateRelBounds(bounds.getX(), bounds.getY(), Math.max(0.001, newWidth), bounds.getHeight());
        }
    }

    @Transient
    public double getRelHeight() {
        return relBounds().getHeight();
    }

    @Transient
    public void setRelHeight(double newHeight) {
        if (isNormalNumber(newHeight)) {
            Rectangle2D bounds = relBounds();
            // Height has the same 0.001 minimum as width.
            updateRelBounds(bounds.getX(), bounds.getY(), bounds.getWidth(), Math.max(0.001, newHeight));
        }
    }

    public AffineTransform getTempTransform() {
        return tempTransform;
    }

    public void setTempTransform(AffineTransform tempTransform) {
        this.tempTransform = tempTransform;
        repaint();
    }

    /**
     * Clearing the transform also triggers a repaint.
     */
    public void clearTempTransmform() {
        setTempTransform(null);
    }

    /**
     * Borders are always ignored, so a shape never paints a border.
     */
    public final void setBorder(Border b) { }

    public void repaint() {
        //if nothing has been painted before, we need to establish the current bounds
        if (rect == null) {
            rect = getBoundingRect(null);
            DrawingUtilities.outset(rect, getStrokeSize());
            super.repaint(0, floor(rect.getX()), floor(rect.getY()), ceil(rect.getWidth()), ceil(rect.getHeight()));
        }

        //track the last bounds.  if the bound changed, then repaint the rectangular region
        //enclosing the two boxes
        else {
            // The previous outset bounds are saved before rect is reused as the output of
            // getBoundingRect.
            lastSize.setRect(rect);
            rect = getBoundingRect(rect);
            DrawingUtilities.outset(rect, getStrokeSize());

            // If the shape moved or shrank, the union of old and new boxes is repainted so the
            // stale pixels get cleared. Example: old 0..10 and new 5..20 repaint 0..20.
            if (!rect.contains(lastSize)) {
                //merge the last and current bounds into a rectangle covering the area of both
                int x1 = Math.min(floor(rect.getX()), floor(lastSize.getX()));
                int x2 = Math.max(ceil(rect.getX() + rect.getWidth()), ceil(lastSize.getX() + lastSize.getWidth()));
                int y1 = Math.min(floor(rect.getY()), floor(lastSize.getY()));
                int y2 = Math.max(ceil(rect.getY() + rect.getHeight()), ceil(lastSize.getY() + lastSize.getHeight()));

                super.repaint(0, x1, y1, x2 - x1, y2 - y1);
            } else {
                super.repaint(0, floor(rect.getX()), floor(rect.getY()), ceil(rect.getWidth()), ceil(rect.getHeight()));
            }
        }
    }

    /**
     * floor, ceil and round return ints, truncating values outside the int range.
     */
    protected static int floor(double d) {
        return (int) Math.round(Math.floor(d));
    }

    protected static int ceil(double d) {
        return (int) Math.round(Math.ceil(d));
    }

    protected static int round(double d) {
        return (int) Math.round(d);
    }

    protected void paintComponent(Graphics graphics) {
        //See if we need to repaint.  Because of how Java2D handles lines, we need
        //to make sure to increase our bounding rect by the stroke size
        clipTest = getBoundingRect(clipTest);
        DrawingUtilities.outset(clipTest, getStrokeSize());
        clip = graphics.getClipBounds(clip);
        if (!clipTest.intersects(clip)) {
            return;
        }

        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        AffineTransform origTx = g.getTransform();
        // tempTransform is applied only for painting, and the original transform is always
        // restored afterwards, so it cannot leak to sibling painting.
        if (tempTransform != null) {
            g.transform(tempTransform);
        }

        paintShape(g);

        //undo our modification, if we made one
        g.setTransform(origTx);
    }

    public Rectangle2D getBoundingRect() {
        return this.getBoundingRect(null);
    }

    /**
     * The shape is painted shifted by the tempTransform, so the bounding rect (used e.g. for the
     * selection corner boxes and outline in a designer) is transformed by the tempTransform as well.
     */
    public final Rectangle2D getBoundingRect(Rectangle2D rv) {
        // Only the two corners are transformed. This is exact for translation and scale, but not
        // for rotation or shear.
        rv = getShapeBounds(rv);
        if (tempTransform != null) {
            rd0[0] = rv.getX();
            rd0[1] = rv.getY();
            rd0[2] = rd0[0] + rv.getWidth();
            rd0[3] = rd0[1] + rv.getHeight();

            tempTransform.transform(rd0, 0, rd1, 0, 2);
            rv.setRect(rd1[0], rd1[1], rd1[2] - rd1[0], rd1[3] - rd1[1]);
        }
        return rv;
    }

    public abstract Rectangle2D getShapeBounds(Rectangle2D rv);

    public abstract float getStrokeSize();

    public abstract void setBoundingRect(Rectangle2D bounds);

    /**
     * These scratch arrays are shared per instance, so getBoundingRect is not reentrant across
     * threads.
     */
    private double[] rd0 = new double[4], rd1 = new double[4];

    public final void rotate(double angle, Point2D center) {
        // Only shapes that have origBounds get them recomputed after rotation. Dynamically created
        // shapes have null here and skip all parent math.
        boolean recalcBounds = origBounds != null;
        Rectangle2D parentActual = null, parentPref = null;
        double correctX = 0.0, correctY = 0.0;

        if (recalcBounds) {
            JComponent offsettingParent = FPMILayout.getOffsettingParent(this);
            parentActual = FPMILayout.getBounds(offsettingParent);
            parentPref = FPMILayout.getPreferredBounds(offsettingParent);

            //Compensate for scaling due to PreferredScaling. When rotating, the parent is resized to contain the shape.
            //We need to compensate for this height/width calculation.
            int flags = FPMILayout.getLayoutConstraints(this).getFlags();
            // Only applies when bit 0x10 is set and bit 0x200 is clear, and only with a mismatched
            // aspect ratio. The actual parent box is then shrunk back to the preferred aspect
            // ratio so the rotated bounds map onto the same area that layout scaled into.
            if ((flags & 0x10) == 0x10 && (flags & 0x200) == 0) {
                double prefAspectRatio = parentPref.getWidth() / parentPref.getHeight();
                double actualAspectRatio = parentActual.getWidth() / parentActual.getHeight();

                if (actualAspectRatio < prefAspectRatio) {
                    // The actual box is too tall for the preferred ratio. Example: a preferred
                    // 200x100 box has ratio 2.0; an actual 300x300 box becomes 300x150, leaving
                    // 150 px of slack.
                    double correctedHeight = parentActual.getWidth() / prefAspectRatio;

                    // Bit 0x100 places all of the slack above the content. If both 0x100 and 0x80
                    // are clear, the slack is split evenly, so 75 px in the example. With only
                    // 0x80 set, the offset stays 0.
                    if ((flags & 0x100) == 0x100) {
                        correctY = parentActual.getHeight() - correctedHeight;
                    } else if ((flags & 0x80) == 0) {
                        correctY = (parentActual.getHeight() - correctedHeight) / 2.0;
                    }
                    DrawingUtilities.setHeight(parentActual, correctedHeight);
                } else if (actualAspectRatio > prefAspectRatio) {
                    double correctedWidth = parentActual.getHeight() * prefAspectRatio;

                    if ((flags & 0x100) == 0x100) {
                        correctX = parentActual.getWidth() - correctedWidth;
                    } else if ((flags & 0x80) == 0) {
                        correctX = (parentActual.getWidth() - correctedWidth) / 2.0;
                    }
                    DrawingUtilities.setWidth(parentActual, correctedWidth);
                }
            }
        }

        // The parent geometry has to be captured before rotateImpl runs, because rotating can
        // cause the parent to be resized to contain the shape.
        rotateImpl(angle, center);

        // The slack offset is removed first, then the bounds are expressed as a fraction of the
        // corrected parent and projected back into preferred coordinates. This keeps origBounds
        // free of drift from the current scaling.
        if (recalcBounds) {
            Rectangle2D newBounds = getBoundingRect();
            DrawingUtilities.setX(newBounds, newBounds.getX() - correctX);
            DrawingUtilities.setY(newBounds, newBounds.getY() - correctY);
            newBounds = DrawingUtilities.asPercentage(newBounds, parentActual, newBounds);
            newBounds = DrawingUtilities.project(newBounds, parentPref, newBounds);
            setOriginalBounds(newBounds);
        }
    }

    public final void rotate(double angle, double x, double y) {
        rotate(angle, new Point2D.Double(x, y));
    }

    protected abstract void rotateImpl(double angle, Point2D center);

    protected abstract void paintShape(Graphics2D g);

    public abstract Shape getArea();

    public String toString() {
        return this.getClass().getSimpleName() + "(" + getName() + ")";
    }

}
