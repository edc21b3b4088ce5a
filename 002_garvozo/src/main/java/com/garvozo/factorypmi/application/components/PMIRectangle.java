/*
 * Paints a rectangle with its own line width on each side, an optional flat or two-color gradient
 * fill, optional rounded corners and optional rotation about the component's center.
 * paintComponent first picks the drawing box (the inset area, or an override size centered in it)
 * and builds the fill paint. It then takes one of two paths: a stroked RoundRectangle2D when all
 * four sides share one width and the radius is positive, or a filled rectangle plus the side bars
 * merged into one Area. Setters store a value and request a repaint, and those that change
 * gradient colors, type or style also drop gradientCache so the next paint rebuilds it.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

/*
 *General note---getWidth and getHeight are ultimately the same as getSize().getWidth()....
 * width is the shape area + the insets.  so the shape itself will be smaller than width.  we always want to draw the shape
 * within these two
 */
@PropertyAmendments(removals = @PropRemoved("antialias"), renames = {})
public class PMIRectangle extends AbstractVisionComponent {
	public static final int GRADIENT_OFF = 0;

    public static final int GRADIENT_NORTH_SOUTH = 1;

    public static final int GRADIENT_EAST_WEST = 2;

    // Values for gradientStyle, which is compared only against these two constants, so sharing
    // numbers with the gradientType constants does not mix the two properties up.
    public static final int GRADIENT_SLOPE = 0;

    public static final int GRADIENT_ROUND = 1;

    boolean drawFill = false;

    int northLineWidth = 1;

    int southLineWidth = 1;

    int eastLineWidth = 1;

    int westLineWidth = 1;

    float roundingRadius = 0F;

    boolean overrideSize = false;

    int overrideHeight = 100;

    int overrideWidth = 100;

    int gradientType = GRADIENT_OFF;

    int gradientStyle = GRADIENT_ROUND;

    Color gradientColor = Color.black;

    int rotation = 0;

    // Used only on the rounded-rectangle path; setNorthLineWidth rebuilds it at the north width
    // and sets it to null at width 0, where paintComponent skips the outline.
    private Stroke stroke = new BasicStroke(1.0f);

    // A 1-pixel-wide or 1-pixel-tall strip of the current gradient that is stretched over the fill
    // box on each paint; it is rebuilt when its length stops matching the box, and set to null by
    // every setter that changes the gradient's colors, type or style.
    private BufferedImage gradientCache = null;

    public PMIRectangle() {
        setPreferredSize(new Dimension(100, 100));
        putClientProperty("FPMILayout.disableFontScale", true);
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g2 = (Graphics2D)graphics;
        AffineTransform oldTransform = g2.getTransform();

        // The stroked rounded path can only draw one uniform line width, so it is chosen only when
        // all four sides match and the radius is positive; any other mix falls to the per-side
        // Area path below.
        boolean roundRect = (northLineWidth == southLineWidth && northLineWidth == eastLineWidth && northLineWidth == westLineWidth && roundingRadius > 0F);

        int x, y, h, w;

        // If rotation is set, rotate the Graphics object around the center of the Rectangle.
        if (rotation != 0) {
            // Rotating about the center is translate there, rotate, translate back; a 100x60
            // component with rotation 90 pivots about (50, 30). The saved transform is restored at
            // the end so later painting is unaffected.
            int halfW = (int)Math.floor(getSize().getWidth() / 2);
            int halfH = (int)Math.floor(getSize().getHeight() / 2);
            g2.translate(halfW, halfH);
            g2.rotate(Math.toRadians(rotation));
            g2.translate(-halfW, -halfH);
        }

        // Normally the shape fills the component minus its insets; width 120 with left and right
        // insets of 10 gives x = 10 and w = 100.
        if (!isOverrideSize()) { // not overrideSize
            x = getInsets().left ;
            y = getInsets().top;
            h = getHeight() - (getInsets().bottom + y);
            w = getWidth() - (getInsets().right + x);
        } else {
            // The fixed size is centered on the inset area's size: width 200, no insets and
            // overrideWidth 100 give x = 100 - 50 = 50, and an override larger than the component
            // gives a negative x.
            h = getOverrideHeight();
            w = getOverrideWidth();

            x = ((getWidth() - (getInsets().left + getInsets().right)) / 2) - (w / 2);
            y = ((getHeight() - (getInsets().bottom + getInsets().top)) / 2) - (h / 2);
        }

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Paint fillPaint = null;
        if (isDrawFill()) {
            if (gradientType == GRADIENT_OFF) {
                fillPaint = getBackground();
            } else {
                // The unused coordinate is pinned to one value for both end points so the color
                // changes along one axis only.
                boolean eastWest = (gradientType == GRADIENT_EAST_WEST);
                boolean round = (gradientStyle == GRADIENT_ROUND);

                float x1, x2, y1, y2;

                if (eastWest) { // EAST/WEST gradient
                    if (round) { // draw the gradient with center at the center of the shape, blending to the west and east edges.
                        // start point
                        y1 = y2 = y;
                        // The cyclic GradientPaint below mirrors the ramp past its end points, so
                        // running from the center to the east edge also shades the west half; with
                        // x = 0 and w = 100 the background sits at x 50 and the gradient color at
                        // both x 0 and x 100.
                        x1 = x + (w / 2);
                        // end point
                        x2 = x + w;
                    } else {
                        // start point
                        y1 = y2 = y;
                        // The slope style ramps once across the whole width, background at x and
                        // gradient color at x + w.
                        x1 = x;
                        // end point
                        x2 = (x + w);
                    }
                } else {
                    if (round) { // draw the gradient with center at the center of the shape, blending to the north and south edges.
                        // start point
                        x1 = x2 = x;
                        // Same mirroring as the east/west round case along y: background on the
                        // middle row, gradient color on the top and bottom edges.
                        y1 = (y + (h / 2));
                        // end point
                        y2 = y + h;
                    } else {
                        // start point
                        x1 = x2 = x;
                        y1 = y;
                        // end point
                        y2 = (y + h);
                    }
                }

                // The true flag makes the paint cycle back and forth beyond its end points instead
                // of holding the end colors, which the round style depends on.
                fillPaint = new GradientPaint(x1, y1, getBackground(), x2, y2, getGradientColor(), true);
            }
        }

        if (roundRect) { // rounded rectangle
            // Java strokes straddle the shape's edge, so the rectangle is inset by half the line
            // width to keep the whole line inside the box.
            float lineWidthOffset = (float)northLineWidth / 2;
            boolean evenWidth = (northLineWidth % 2 == 0);

            float rX = (float)(x + lineWidthOffset);
            float rY = (float)(y + lineWidthOffset);
            // Shrinking by the full line width keeps the far edges inside as well, and even widths
            // lose one more pixel; with w = 100, width 3 gives offset 1.5 and rW = 97, width 4
            // gives offset 2 and rW = 95.
            float rW = (float)(w - (northLineWidth) - (evenWidth ? 1 : 0));
            float rH = (float)(h - (northLineWidth) - (evenWidth ? 1 : 0));

            RoundRectangle2D.Float rect = new RoundRectangle2D.Float(rX, rY, rW, rH, roundingRadius, roundingRadius);

            if (isDrawFill()) {
                g2.setPaint(fillPaint);
                g2.fill(rect);
            }
            // A width of 0 leaves stroke null, so the outline is drawn only for a positive north
            // width.
            if (northLineWidth > 0) {
                g2.setColor(getForeground());
                g2.setStroke(stroke);
                g2.draw(rect);
            }

        } else { // all other shapes....
            if (isDrawFill()){
                if (gradientType == GRADIENT_OFF) { // no gradient.  Just fill.
                    g2.setPaint(fillPaint);
                    g2.fillRect(x, y, w, h);
                } else if (w > 0 && h > 0) { // fill with a gradient

                    // if we haven't made a gradient render cache, or the existing gradient render cache is not valid for the current shape size or gradient type, make a new one.
                    if (gradientType == GRADIENT_NORTH_SOUTH && (gradientCache == null || gradientCache.getHeight() != h)) {
                        // make a new gradient from getBackground() to gradientColor
                        int colorModel = (getBackground().getAlpha() == 255 && getGradientColor().getAlpha() == 255) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
                        // A north/south gradient is the same along every row, so a 1 x h strip
                        // holds all of it and is reused while h is unchanged; the opaque
                        // TYPE_INT_RGB model is picked only when both colors have full alpha,
                        // otherwise ARGB keeps transparency.
                        gradientCache = new BufferedImage(1, h, colorModel);
                        Graphics2D gradientGraphics = gradientCache.createGraphics();
                        gradientGraphics.setPaint(fillPaint);
                        // The paint is anchored in component coordinates, so shifting by -x,-y
                        // maps the span starting at x onto the image's first pixel.
                        gradientGraphics.translate(-x,-y);
                        gradientGraphics.fillRect(x, y, 1, h);
                        gradientGraphics.dispose();
                    } else if (gradientType == GRADIENT_EAST_WEST && (gradientCache == null || gradientCache.getWidth() != w)) {
                        // make a new gradient from getBackground() to gradientColor
                        int colorModel = (getBackground().getAlpha() == 255 && getGradientColor().getAlpha() == 255) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
                        // The east/west case keeps a w x 1 strip instead, reused while w is
                        // unchanged.
                        gradientCache = new BufferedImage(w, 1, colorModel);
                        Graphics2D gradientGraphics = gradientCache.createGraphics();
                        gradientGraphics.setPaint(fillPaint);
                        gradientGraphics.translate(-x,-y);
                        gradientGraphics.fillRect(x, y, w, 1);
                        gradientGraphics.dispose();
                    }

                    // drawImage scales the strip to w x h, stretching its single column or row
                    // across the whole box.
                    g2.drawImage(gradientCache, x, y, w, h, null);
                }
            }

            // check if we have a line to draw, or multiple lines to draw
            boolean drawNorth = (getNorthLineWidth() > 0);
            boolean drawSouth = (getSouthLineWidth() > 0);
            boolean drawEast = (getEastLineWidth() > 0);
            boolean drawWest = (getWestLineWidth() > 0);

            // glue the lines together into one combined Area
            if (drawNorth || drawSouth || drawEast || drawWest) {
                // The side bars overlap at the corners; uniting them into one Area fills each
                // corner pixel once, so a translucent foreground does not come out darker there.
                Area outline = new Area();

                if (drawNorth) {
                    outline.add(new Area(new Rectangle2D.Float(x, y, w, northLineWidth)));
                }
                if (drawSouth) {
                    // Each bar sits inside the box flush with its own edge; for y = 0, h = 100 and
                    // a south width of 3 it covers rows 97 to 99.
                    outline.add(new Area(new Rectangle2D.Float(x, y + (h - southLineWidth), w, southLineWidth)));
                }
                if (drawEast) {
                    outline.add(new Area(new Rectangle2D.Float(x + (w - eastLineWidth), y, eastLineWidth, h)));
                }
                if (drawWest) {
                    outline.add(new Area(new Rectangle2D.Float(x, y, westLineWidth, h)));
                }

                // draw the combined Area
                g2.setColor(getForeground());

                g2.fill(outline);
            }
        }

        // Undoes the rotation before the Graphics goes back to Swing.
        g2.setTransform(oldTransform);
    }

    public boolean isDrawFill() {
        return drawFill;
    }

    public int getRotation() {
        return rotation;
    }

    public void setDrawFill(boolean b) {
        drawFill = b;
        repaint();
    }

    public void setRotation(int i) {
        // Java's % keeps the sign, so the value stays within -359..359: 370 becomes 10 and -370
        // becomes -10.
        rotation = i % 360;
        repaint();
    }

    // AD-HOC COMPATIBILITY METHODS

    public void setAntiAlias(boolean b) {}

    public int getEastLineWidth() {
        return eastLineWidth;
    }

    public int getNorthLineWidth() {
        return northLineWidth;
    }

    public int getSouthLineWidth() {
        return southLineWidth;
    }

    public int getWestLineWidth() {
        return westLineWidth;
    }

    // Only false has an effect, zeroing that side's width; true leaves the current width as it is.
    public void setDrawEast(boolean b) {
        if (!b) {
            setEastLineWidth(0);
        }
    }

    public void setDrawNorth(boolean b) {
        if (!b) {
            setNorthLineWidth(0);
        }
    }    

    public void setDrawSouth(boolean b) {
        if (!b) {
            setSouthLineWidth(0);
        }
    }

    public void setDrawWest(boolean b) {
        if (!b) {
            setWestLineWidth(0);
        }
    }

    public void setEastLineWidth(int i) {
        // Negative widths are clamped to 0, which hides that side.
        eastLineWidth = (i < 0 ? 0 : i);
        repaint();
    }

    public void setNorthLineWidth(int i) {
        // The north width also sizes the rounded path's stroke, so it is rebuilt here along with
        // the value.
        northLineWidth = (i < 0 ? 0 : i);
        if (northLineWidth == 0) {
            stroke = null;
        } else {
            stroke =  new BasicStroke(northLineWidth);
        }
        repaint();
    }

    public void setSouthLineWidth(int i) {
        southLineWidth = (i < 0 ? 0 : i);
        repaint();
    }

    public void setWestLineWidth(int i) {
        westLineWidth = (i < 0 ? 0 : i);
        repaint();
    }

    public Color getGradientColor() {
        return gradientColor;
    }

    public int getGradientStyle() {
        return gradientStyle;
    }

    public int getGradientType() {
        return gradientType;
    }

    public void setGradientColor(Color color) {
        Color old = gradientColor;
        gradientColor = color;
        // The cached strip has the old colors baked in, so it is discarded before the repaint.
        gradientCache = null;
        repaint();
        firePropertyChange("gradientColor", old, color);
    }

    public void setGradientStyle(int i) {
        gradientCache = null;
        gradientStyle = i;
        repaint();
    }

    public void setGradientType(int i) {
        gradientCache = null;
        gradientType = i;
        repaint();
    }

    @Override
    public void setBackground(Color bg) {
        // Dropped here too because the background is the gradient's start color.
        gradientCache = null;
        Color old = getBackground();
        super.setBackground(bg);
        firePropertyChange("background", old, bg);
    }

    @Override
    public void setForeground(Color fg) {
        Color old = getForeground();
        super.setForeground(fg);
        firePropertyChange("foreground", old, fg);
    }

    public int getOverrideHeight() {
        return overrideHeight;
    }

    public void setOverrideHeight(int overrideHeight) {
        // Negative values are ignored, keeping the previous size and skipping the repaint.
        if (overrideHeight >= 0) {
            this.overrideHeight = overrideHeight;
            repaint();
        }
    }

    public boolean isOverrideSize() {
        return overrideSize;
    }

    public void setOverrideSize(boolean overrideSize) {
        this.overrideSize = overrideSize;
        repaint();
    }

    public int getOverrideWidth() {
        return overrideWidth;
    }

    public void setOverrideWidth(int overrideWidth) {
        if (overrideWidth >= 0) {
            this.overrideWidth = overrideWidth;
            repaint();
        }
    }

    public float getRoundingRadius() {
        return roundingRadius;
    }

    public void setRoundingRadius(float roundingRadius) {
        // Clamped to 0 or more; 0 turns the rounded path off.
        this.roundingRadius = Math.max(0.0f, roundingRadius);
        repaint();
    }
}
