/*
 * Draws a pipe segment as a buffered component. drawBuffer fills the whole bounds with a gradient,
 * then strokes outline edges chosen by six end flags. The longer side sets the orientation, and
 * the shorter side is the pipe thickness. The color setters recompute the cached opacity,
 * invalidate the buffer and fire property changes. The end-flag setters only invalidate and
 * repaint.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.ShapeGradientPaint;
import com.garvozo.vision.api.client.components.model.AbstractVisionBufferedComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The simple pipe component. Draws a simple pipe with the specified end caps, etc.
 */
@SuppressWarnings("serial")
public class PMIPipe extends AbstractVisionBufferedComponent {

    // Instance variables.
    protected Color mainColor = Color.lightGray;
    protected Color secondaryColor = Color.darkGray;
    protected Color outlineColor = Color.black;

    /**
     * End 1 is the left end when horizontal and the top end when vertical. Top and Bottom turn the
     * side edges at that end on or off. Cap turns the closing line across the end on or off.
     */
    protected boolean end1Top = true;
    protected boolean end1Cap = true;
    protected boolean end1Bottom = true;
    protected boolean end2Top = true;
    protected boolean end2Cap = true;
    protected boolean end2Bottom = true;

    // Transient instance variables.
    private transient boolean opaque = true;

    /**
     * Creates a new <code>PMIPipe</code> object.
     */
    public PMIPipe() {
        // A 70x10 preferred size makes the default pipe horizontal, with a thickness of 10.
        setPreferredSize(new Dimension(70, 10));
        putClientProperty("FPMILayout.disableFontScale", true);
    }

    @Override
    public boolean isOpaque() {
        return opaque;
    }

    /**
     * The result is true only when all three colors have full alpha, since drawBuffer paints every
     * pixel of the bounds with them. isOpaque returns this cached value, so it stays current only
     * when colors change through the setters.
     */
    protected void evaluateOpaque() {
        opaque = (outlineColor.getAlpha() == 255 &&
                mainColor.getAlpha() == 255 &&
                secondaryColor.getAlpha() == 255);
    }

    /**
     * w and h are the buffer size. The fill uses the paint chosen below, and the outline is then
     * drawn over it.
     */
    protected void drawBuffer(Graphics2D g2, int w, int h) {
        // h2 is the width of the pipe (the smaller dimension) in all of the calculations.
        boolean horiz = w > h;
        int h2 = horiz ? h : w;
        GeneralPath p = new GeneralPath();
        Paint grad = null;

        // A pipe 3 pixels thick or less is filled with plain secondaryColor and gets no gradient.
        if (h2 > 3) {
            if (horiz) {
                if (end1Top && end1Bottom && end2Top && end2Bottom) {   // If this is a simple 2D-esque pattern:
                    // This is a cyclic gradient with mainColor at the centre line and
                    // secondaryColor at the edges. For h2 = 10, mainColor is at y = 5 and
                    // secondaryColor is at y = 0, repeating to y = 10.
                    grad = new GradientPaint(0, h2 / 2, mainColor, 0, 0, secondaryColor, true);
                } else {
                    // When any side flag is off, a skeleton path is built instead. mod shifts the
                    // far-end lines left by one pixel when the thickness is odd. For example, h2 =
                    // 10, w = 70, end1Cap on and end1Top off gives e1 = 5 and e2 = 70. The path is
                    // then a spine from (5,5) to (70,5) plus a stub from (5,0) to (5,5).
                    int mod = (h2 % 2 == 0) ? 0 : 1;
                    int e1 = (end1Cap && end1Top && end1Bottom) ? 0 : (end1Cap) ? h2 / 2 : 0;
                    int e2 = (end2Cap && end2Top && end2Bottom) ? w : (end2Cap) ? w - mod - h2 / 2 : w;

                    int halfh = h2 / 2;

                    p.append(new Line2D.Double(e1, halfh, e2, halfh), false);
                    if (!end1Top) p.append(new Line2D.Double(halfh, 0, halfh, h2 / 2), false);
                    if (!end1Bottom) p.append(new Line2D.Double(halfh, h2, halfh, halfh), false);
                    if (!end2Top) p.append(new Line2D.Double(w - mod - halfh, 0, w - mod - halfh, halfh), false);
                    if (!end2Bottom) p.append(new Line2D.Double(w - mod - halfh, h2, w - mod - halfh, halfh), false);
                }
            } else {
                if (end1Top && end1Bottom && end2Top && end2Bottom) {   // If this is a simple 2D-esque pattern:
                    grad = new GradientPaint(h2 / 2, 0.0F, mainColor, 0.0F, 0.0F, secondaryColor, true);
                } else {
                    // This mirrors the horizontal branch with the axes swapped. The spine runs
                    // down x = halfh, and the stubs for missing sides are horizontal.
                    int mod = (h2 % 2 == 0) ? 0 : 1;
                    int e1 = (end1Cap && end1Top && end1Bottom) ? 0 : (end1Cap) ? h2 / 2 : 0;
                    int e2 = (end2Cap && end2Top && end2Bottom) ? h : (end2Cap) ? h - mod - h2 / 2 : h;

                    int halfh = h2 / 2;

                    p.append(new Line2D.Double(halfh, e1, halfh, e2), false);
                    if (!end1Top) p.append(new Line2D.Double(h2, halfh, halfh, halfh), false);
                    if (!end1Bottom) p.append(new Line2D.Double(0, halfh, halfh, halfh), false);
                    if (!end2Top) p.append(new Line2D.Double(h2, h - mod - halfh, halfh, h - mod - halfh), false);
                    if (!end2Bottom) p.append(new Line2D.Double(0, h - mod - halfh, halfh, h - mod - halfh), false);
                }
            }

            // The skeleton path goes to ShapeGradientPaint as its shape. The point (0, h2/2) is
            // passed for both orientations.
            if (grad == null) grad = new ShapeGradientPaint(p, mainColor, secondaryColor, new Point2D.Double(0, h2 / 2), false);
        } else {
            grad = secondaryColor;
        }

        Rectangle2D body = new Rectangle2D.Double(0, 0, w, h);
        g2.setPaint(grad);
        g2.fill(body);

        // Indexes 0 to 5 match the flag checks below in order: end1Top, end1Cap, end1Bottom,
        // end2Top, end2Cap, end2Bottom. Indexes 6 and 7 are the long sides, which are always
        // drawn.
        Line2D[] edges = new Line2D[8];

        // The decrement puts the outline on the last pixel inside the thickness. For h = 10, h2
        // becomes 9, so the lines fall at y = 0 and y = 9.
        h2--;
        if (horiz) {
            edges[0] = new Line2D.Double(0, 0, h2, 0);              // Top left horiz
            edges[1] = new Line2D.Double(0, 0, 0, h2);              // Top left vert
            edges[2] = new Line2D.Double(0, h2, h2, h2);            // Bottom left horiz

            edges[3] = new Line2D.Double(w - 1, 0, w - 1 - h2, 0);            // Top right horiz
            edges[4] = new Line2D.Double(w - 1, 0, w - 1, h2);            // Top right vert
            edges[5] = new Line2D.Double(w - 1, h2, w - 1 - h2, h2);          // Bottom right horiz

            edges[6] = new Line2D.Double(h2, 0, w - 1 - h2, 0);              // Top middle horiz
            edges[7] = new Line2D.Double(h2, h2, w - 1 - h2, h2);            // Bottom middle horiz
        } else {
            // In the vertical layout the flag-to-edge mapping is rotated. end1Top draws the right
            // side near the top, and end1Bottom draws the left side.
            edges[0] = new Line2D.Double(h2, 0, h2, h2);              // Top right vert
            edges[1] = new Line2D.Double(0, 0, h2, 0);              // Top cap horiz
            edges[2] = new Line2D.Double(0, 0, 0, h2);              // Top left vert

            edges[3] = new Line2D.Double(h2, h - 1, h2, h - 1 - h2);         // Bottom right vert
            edges[4] = new Line2D.Double(0, h - 1, h2, h - 1);         // Bottom cap horiz
            edges[5] = new Line2D.Double(0, h - 1, 0, h - 1 - h2);      // Bottom left vert

            edges[6] = new Line2D.Double(h2, h2, h2, h - 1 - h2);         // Right middle vert
            edges[7] = new Line2D.Double(0, h2, 0, h - 1 - h2);            // Left middle vert
        }

        g2.setColor(outlineColor);
        if (isEnd1Top()) g2.draw(edges[0]);
        if (isEnd1Cap()) g2.draw(edges[1]);
        if (isEnd1Bottom()) g2.draw(edges[2]);
        if (isEnd2Top()) g2.draw(edges[3]);
        if (isEnd2Cap()) g2.draw(edges[4]);
        if (isEnd2Bottom()) g2.draw(edges[5]);
        g2.draw(edges[6]);
        g2.draw(edges[7]);
    }

    //~ Bean properties ------------------------------------------------------------------------------------------------

    public Color getMainColor() {
        return mainColor;
    }

    public Color getOutlineColor() {
        return outlineColor;
    }

    public Color getSecondaryColor() {
        return secondaryColor;
    }

    /**
     * A null color is ignored, and then no event fires. Otherwise the opacity is recomputed before
     * the repaint, so the new buffer and isOpaque agree.
     */
    public void setMainColor(Color color) {
        if (color != null) {
            Color oldColor = mainColor;
            mainColor = color;
            evaluateOpaque();
            repaintAndInvalidateBuffer();
            firePropertyChange("mainColor", oldColor, color);
        }
    }

    public void setOutlineColor(Color color) {
        if (color != null) {
            Color oldColor = outlineColor;
            outlineColor = color;
            evaluateOpaque();
            repaintAndInvalidateBuffer();
            firePropertyChange("outlineColor", oldColor, color);
        }
    }

    public void setSecondaryColor(Color color) {
        if (color != null) {
            Color oldColor = secondaryColor;
            secondaryColor = color;
            evaluateOpaque();
            repaintAndInvalidateBuffer();
            firePropertyChange("secondaryColor", oldColor, color);
        }
    }

    /**
     * @deprecated The pipe width is the smaller of the component's width and height.
     */
    @Deprecated
    public void setPipeWidth(int w) {
        // The orientation comes from the preferred size, not the current size. A square counts as
        // vertical, so its width is the dimension replaced. For example, with a preferred size of
        // 70x10, setPipeWidth(20) gives 70x20.
        Dimension d = getPreferredSize();
        boolean horiz = d.width > d.height;
        if (horiz) {
            d.height = w;
        } else {
            d.width = w;
        }
        // A fresh Dimension is passed rather than the object returned by getPreferredSize.
        setPreferredSize(new Dimension(d));
    }
    //~ Bean status properties -----------------------------------------------------------------------------------------

    public boolean isEnd1Bottom() {
        return end1Bottom;
    }

    public boolean isEnd1Cap() {
        return end1Cap;
    }

    public boolean isEnd1Top() {
        return end1Top;
    }

    public boolean isEnd2Bottom() {
        return end2Bottom;
    }

    public boolean isEnd2Cap() {
        return end2Cap;
    }

    public boolean isEnd2Top() {
        return end2Top;
    }

    /**
     * The end-flag setters fire no property change and leave the opacity alone, because the flags
     * only change which edges and which gradient shape are drawn.
     */
    public void setEnd1Bottom(boolean b) {
        end1Bottom = b;
        repaintAndInvalidateBuffer();
    }

    public void setEnd1Cap(boolean b) {
        end1Cap = b;
        repaintAndInvalidateBuffer();
    }

    public void setEnd1Top(boolean b) {
        end1Top = b;
        repaintAndInvalidateBuffer();
    }

    public void setEnd2Bottom(boolean b) {
        end2Bottom = b;
        repaintAndInvalidateBuffer();
    }

    public void setEnd2Cap(boolean b) {
        end2Cap = b;
        repaintAndInvalidateBuffer();
    }

    public void setEnd2Top(boolean b) {
        end2Top = b;
        repaintAndInvalidateBuffer();
    }
}
