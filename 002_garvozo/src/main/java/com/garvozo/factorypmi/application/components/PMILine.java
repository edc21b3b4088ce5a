/*
 * Draws a single line inside a non-opaque Swing component: a straight line (optionally with filled
 * arrowheads at either end), a repeating wave, or a row of loops. Setters store the style, width,
 * dash pattern, wave size, direction mode and arrow options, and request a repaint; paintComponent
 * then builds a Shape from the current fields inside the component's inner area and strokes it in
 * the foreground colour. The stroke is cached and refreshed only by updateStroke, so changes to
 * style, width or pattern must go through their setters for painting to reflect them.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

@PropertyAmendments(
        removals = @PropRemoved("antialias"),
        renames = {}
)
public class PMILine extends AbstractVisionComponent {
    // Line style codes accepted by setLineStyle; the odd codes are the dashed variants, which
    // isDashed picks out.
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_DASHED = 1;
    public static final int STYLE_SINE = 2;
    public static final int STYLE_SINE_DASHED = 3;
    public static final int STYLE_LOOP = 4;
    public static final int STYLE_LOOP_DASHED = 5;

    // Direction codes for straight lines: horizontal/vertical runs along the centre of the longer
    // side, uphill goes from bottom-left to top-right, and downhill goes from top-left to
    // bottom-right.
    public static final int MODE_HORIZ_VERT = 0;
    public static final int MODE_UPHILL = 1;
    public static final int MODE_DOWNHILL = 2;

    boolean antiAlias = true;
    int lineWidth = 1;
    int lineStyle = STYLE_PLAIN;
    // Text form of the dash pattern; strokeValues holds its parsed numbers, and setStrokePattern
    // is the only place the two change together.
    String strokePattern = "3,3";

    // Wave and loop geometry in pixels: sineLength is the span of one repeat along the line, and
    // sineHeight sets the control-point offset rather than the drawn amplitude.
    int sineLength = 20;
    int sineHeight = 40;
    int lineMode = MODE_HORIZ_VERT;

    // Arrowhead length in pixels, measured from the tip along each of the two sides.
    int leftArrowSize = 12;
    int rightArrowSize = 12;

    boolean leftArrow = false;
    boolean rightArrow = false;

    // Reused on every paint to receive the component bounds minus the border insets, so painting
    // allocates no new Rectangle.
    private final Rectangle area = new Rectangle();

    // Cached stroke built by updateStroke; the initial one-pixel plain stroke matches the default
    // width and style.
    private Stroke stroke = new BasicStroke(1);
    private float[] strokeValues = {3, 3};


    public PMILine() {
        setPreferredSize(new Dimension(100,10));
        setForeground(Color.black);
        // Not opaque, so only the line is painted and the parent shows through the rest of the
        // bounds.
        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Fills area with the space inside the border; the translate below makes its top-left
        // corner (0,0) for all the geometry that follows.
        SwingUtilities.calculateInnerArea(this, area);


        Graphics2D g2 = (Graphics2D) g;
        AffineTransform origTx = g2.getTransform();
        g2.translate(area.x, area.y);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Orientation follows the longer side; a square area counts as vertical.
        boolean horiz = area.width > area.height;
        Shape shape;
        // Each wave is one cubic curve spanning sineLength. Both of its control points sit at the
        // same midpoint, one sineHeight below and one above the centre line. The curve therefore
        // dips, then rises, and meets the line again at each end. Its true peak is about 0.29 of
        // sineHeight, roughly 11 pixels at the default 40. Appending with connect set to true
        // joins the pieces into one continuous path.
        if(lineStyle == STYLE_SINE || lineStyle == STYLE_SINE_DASHED) {
            shape = new GeneralPath();
            if(horiz) {
                int level = area.height/2;
                // With width 100 and sineLength 20, waves start at 0, 20, 40, 60 and 80, and the
                // last one ends at 100. When the width is not a multiple of sineLength, the last
                // wave runs past the edge. sineLength is never below 1, so the loop always
                // advances.
                for(int x=0; x < area.width; x += sineLength) {
                    int halfX = x + sineLength/2;
                    ((GeneralPath)shape).append(
                            new CubicCurve2D.Float(x, level, halfX, level + sineHeight, halfX, level-sineHeight, x + sineLength, level),
                            true);
                }
            }
            else {
                int level = area.width/2;
                for(int y=0; y < area.height; y += sineLength) {
                    int halfY = y + sineLength/2;
                    ((GeneralPath)shape).append(
                            new CubicCurve2D.Float(level, y, level + sineHeight, halfY, level-sineHeight, halfY, level, y + sineLength),
                            true);
                }
            }
        }
        else if(lineStyle == STYLE_LOOP || lineStyle == STYLE_LOOP_DASHED) {
            shape = new GeneralPath();
            if(horiz) {
                int middle = (area.y + area.height)/2 + (sineHeight - 2);
                int top = middle - (sineHeight*2);
                int bottom = middle + (sineHeight/4);
                int bottomCurveLength = sineLength / 2;

                // The step is sineLength plus half of it. At the default of 20, a loop covers 20
                // pixels, the dip covers 10, and the next loop starts 30 pixels on; top is 80
                // above middle and bottom is 10 below it.
                for(int x=area.x; x < area.x + area.width; x += sineLength + bottomCurveLength) {
                    ((GeneralPath)shape).append(
                            new CubicCurve2D.Float(
                                    x, middle,
                                    x + (2 * sineLength), top,
                                    x - sineLength, top,
                                    x + sineLength, middle),
                            true);

                    ((GeneralPath)shape).append(
                            new QuadCurve2D.Float(
                                    x + sineLength, middle,
                                    x + sineLength + bottomCurveLength/2, bottom,
                                    x + sineLength + bottomCurveLength, middle),
                            true);
                }
            }
            else {
                // Mirrors the horizontal case turned on its side: loops bulge toward larger x and
                // dips bend toward smaller x.
                int middle = (area.x + area.width)/2 - (sineHeight - 2);
                int top = middle + (sineHeight*2);
                int bottom = middle - (sineHeight/4);
                int bottomCurveLength = sineLength / 2;

                for(int y=area.y; y < area.y + area.height; y += sineLength + bottomCurveLength) {
                    ((GeneralPath)shape).append(
                            new CubicCurve2D.Float(
                                    middle, y,
                                    top, y + (2*sineLength),
                                    top, y - sineLength,
                                    middle, y + sineLength),
                            true);

                    ((GeneralPath)shape).append(
                            new QuadCurve2D.Float(
                                    middle, y + sineLength,
                                    bottom, y + sineLength + bottomCurveLength/2,
                                    middle, y + sineLength + bottomCurveLength),
                            true);
                }
            }
        }
        else {
            // When a diagonal end has an arrow, half the arrow size pulls that endpoint in from
            // the corner, keeping the arrowhead inside the area; horizontal and vertical lines get
            // no inset.
            int rightArrOffs = rightArrowSize / 2;
            int leftArrOffs = leftArrowSize / 2;
            Point2D.Float start, end;
            if (lineMode == MODE_HORIZ_VERT) {
                if (horiz) {
                    start = new Point2D.Float(0, area.height / 2);
                    end = new Point2D.Float(area.width, area.height / 2);
                }
                else {
                    start = new Point2D.Float(area.width / 2, 0);
                    end = new Point2D.Float(area.width / 2, area.height);
                }
            }
            else if(lineMode == MODE_UPHILL) { //uphill
                if(leftArrow) {
                    start = new Point2D.Float(leftArrOffs, area.height - leftArrOffs);
                }
                else {
                    start = new Point2D.Float( 0, area.height);
                }
                if(rightArrow) {
                    end = new Point2D.Float(area.width - rightArrOffs, rightArrOffs);
                }
                else {
                    end = new Point2D.Float(area.width, 0);
                }
            }
            else { //downhill
                if(leftArrow) {
                    start = new Point2D.Float(leftArrOffs, leftArrOffs);
                }
                else {
                    start = new Point2D.Float( 0, 0);
                }
                if(rightArrow) {
                    end = new Point2D.Float(area.width - rightArrOffs, area.height - rightArrOffs);
                }
                else {
                    end = new Point2D.Float(area.width, area.height);
                }
            }

            Point2D.Float startPt = start;
            Point2D.Float endPt = end;

            // Arrowheads are filled first, with the tip on the original endpoint. The line is then
            // shortened to the midpoint of each arrow's base, so a wide stroke does not poke
            // through the tip.
            if(rightArrow) {
                Point arr = drawArrow(g2, start, end, getForeground(), rightArrowSize);
                endPt = new Point2D.Float(arr.x, arr.y);
            }
            if(leftArrow) {
                // The arguments are reversed so the tip lands on start and the head points away
                // from end.
                Point arr = drawArrow(g2, end, start, getForeground(), leftArrowSize);
                startPt = new Point2D.Float(arr.x, arr.y);
            }

            shape = new Line2D.Float(startPt, endPt);
        }

        g2.setStroke(stroke);
        g2.setPaint(getForeground());
        g2.draw(shape);

        // Restores the caller's transform, undoing the inner-area translation.
        g2.setTransform(origTx);
    }


    private boolean isDashed() {
        return lineStyle == STYLE_DASHED || lineStyle == STYLE_SINE_DASHED || lineStyle == STYLE_LOOP_DASHED;
    }

    public boolean isAntiAlias() {
        return true;
    }

    public void setAntiAlias(boolean antiAlias) {
    }

    public void setForeground(Color foreground) {
        Color old = getForeground();
        super.setForeground(foreground);
        firePropertyChange("foreground", old, foreground);
    }

    public int getLineStyle() {
        return lineStyle;
    }

    // Values outside the six style codes are ignored, with no change and no event. Valid ones
    // rebuild the stroke, because dashing depends on the style.
    public void setLineStyle(int lineStyle) {
        if(lineStyle == STYLE_PLAIN || lineStyle == STYLE_DASHED || lineStyle == STYLE_SINE || lineStyle == STYLE_SINE_DASHED ||
                lineStyle == STYLE_LOOP || lineStyle == STYLE_LOOP_DASHED)
        {
            int oldStyle = this.lineStyle;
            this.lineStyle = lineStyle;
            updateStroke();
            repaint();
            firePropertyChange("lineStyle", oldStyle, lineStyle);
        }
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        // Zero or negative widths are ignored.
        if(lineWidth > 0)  {
            int oldWidth = this.lineWidth;
            this.lineWidth = lineWidth;
            updateStroke();
            repaint();
            firePropertyChange("lineWidth", oldWidth, lineWidth);
        }
    }

    public String getStrokePattern() {
        return strokePattern;
    }

    // Splits on commas, spaces and hyphens, so "3,3", "3 3" and "5-2" all parse, and a leading
    // minus is dropped ("-4" reads as 4). Every token is parsed before anything is stored, so a
    // bad token shows an error and keeps the previous pattern and stroke.
    public void setStrokePattern(String strokePattern) {
        StringTokenizer tok = new StringTokenizer(strokePattern, ", -", false);
        ArrayList<Float> list = new ArrayList<Float>(5);
        try {
            while(tok.hasMoreTokens()) {
                String nextNum = tok.nextToken();
                Float nextVal = new Float(nextNum);
                list.add(nextVal);
            }
        }
        catch(NumberFormatException e) {
            ErrorUtil.showError("Error setting line stroke pattern. " +
                    "Pattern '" + strokePattern + "' contains non-numbers.");
            return;
        }

        // A pattern made only of separators yields no values and is rejected with an error.
        if(list.size() > 0) {
            // Copied into a primitive array because BasicStroke takes its dash array as float[].
            float vals[] = new float[list.size()];
            for(int i=0; i < list.size(); i++) {
                vals[i] = list.get(i);
            }
            this.strokePattern = strokePattern;
            this.strokeValues = vals;
            updateStroke();
            repaint();
        }
        else {
            ErrorUtil.showError("Error setting line stroke pattern. " +
                    "Pattern '" + strokePattern + "' contains no strokes.");
        }
    }

    // Dashed styles use strokeValues as alternating on/off lengths starting with a dash, with butt
    // caps so each dash ends exactly at its length. Plain styles use a solid stroke of the same
    // width.
    private void updateStroke() {
        if(isDashed()) {
            stroke = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, strokeValues, 0.0f);
        }
        else {
            stroke = new BasicStroke(lineWidth);
        }
    }

    public int getSineHeight() {
        return sineHeight;
    }

    public void setSineHeight(int sineHeight) {
        // Negative heights become 0, which flattens sine waves into a straight path.
        this.sineHeight = sineHeight > 0 ? sineHeight : 0;
        repaint();
    }

    public int getSineLength() {
        return sineLength;
    }

    public void setSineLength(int sineLength) {
        // Kept at 1 or more because the wave and loop loops in paintComponent advance by
        // sineLength; a value of 0 would never let them finish.
        this.sineLength = sineLength > 0 ? sineLength : 1;
        repaint();
    }

    public int getLineMode() {
        return lineMode;
    }

    public void setLineMode(int lineMode) {
        this.lineMode = lineMode;
        repaint();
    }

    // Fills a triangular head with its tip at point2, pointing away from point1, and returns the
    // midpoint of its base so the caller can end the line there. The two base corners lie
    // arrowSize pixels from the tip, at 25 degrees on either side of the direction back toward
    // point1.
    protected static Point drawArrow(Graphics g, Point2D point1, Point2D point2, Color color, int arrowSize) {
        double arrowDeg = Math.toRadians(25);

        Point pt1 = new Point((int)point1.getX(), (int)point1.getY());
        Point pt2 = new Point((int)point2.getX(), (int)point2.getY());

        int x = pt2.x-pt1.x;
        // Screen y grows downward, so y is negated to work in ordinary math orientation.
        int y = -pt2.y+pt1.y;
        double a;
        // atan cannot divide by x = 0, so straight up and straight down get ±90 degrees directly,
        // and coincident points get 0.
        if(x==0)   {
            if(y==0) {
                a = 0.0;
            }
            else if(y>0) {
                a = Math.PI/2;
            }
            else {
                a = -Math.PI/2;
            }
        }
        else {
            a = Math.atan((double) y/x);
        }
        // The quadrant code and the adjustments below turn atan's half-range result into the angle
        // pointing from point2 back to point1. For x ≥ 0 the net result is atan+π; for x < 0 it is
        // atan itself, plus 2π in code 3.
        int quadrant = x >= 0 ? ((y >= 0) ? 2 : 1) : (y > 0 ? 3 : 0);

        if(quadrant == 1 || quadrant == 3) { //flip out of negative ranges
            a = (Math.PI/2) + a;
        }
        a += (Math.PI/2) * quadrant;

        // Worked example with size 12 and a line from (0,5) to (100,5): x=100 and y=0, so a=π.
        // After int truncation the corner offsets are (-10,5) and (-10,-5), giving a head at
        // (100,5), (90,0), (90,10) and a returned base midpoint of (90,5).
        int y1 = (int)(arrowSize*Math.sin(a-arrowDeg));
        int x1 = (int)(arrowSize*Math.cos(a-arrowDeg));
        int y2 = (int)(arrowSize*Math.sin(a+arrowDeg));
        int x2 = (int)(arrowSize*Math.cos(a+arrowDeg));


        // The corner offsets are moved to the tip, and their y values are subtracted to convert
        // back to screen orientation.
        x1 += pt2.x;
        x2 += pt2.x;
        y1 = pt2.y-y1;
        y2 = pt2.y-y2;

        Graphics2D g2 = (Graphics2D) g;
        // The previous colour is put back so the caller's paint state is unchanged.
        Color oldColor = g.getColor();
        Polygon arrow = new Polygon();
        arrow.addPoint(pt2.x, pt2.y );
        arrow.addPoint(x1, y1 );
        arrow.addPoint(x2, y2 );
        g2.setColor(color);
        g2.fill(arrow);
        g2.setColor(oldColor);

        int midX = (x1 + x2)/2;
        int midY = (y1 + y2)/2;

        return new Point(midX, midY);
    }


    public boolean isLeftArrow() {
        return leftArrow;
    }

    public void setLeftArrow(boolean leftArrow) {
        this.leftArrow = leftArrow;
        repaint();
    }

    public int getLeftArrowSize() {
        return leftArrowSize;
    }

    public void setLeftArrowSize(int leftArrowSize) {
        this.leftArrowSize = leftArrowSize;
        repaint();
    }

    public boolean isRightArrow() {
        return rightArrow;
    }

    public void setRightArrow(boolean rightArrow) {
        this.rightArrow = rightArrow;
        repaint();
    }

    public int getRightArrowSize() {
        return rightArrowSize;
    }

    public void setRightArrowSize(int rightArrowSize) {
        this.rightArrowSize = rightArrowSize;
        repaint();
    }
}
