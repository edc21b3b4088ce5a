package com.garvozo.factorypmi.application.components.chart.runtime;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.text.TextBlock;
import org.jfree.text.TextBlockAnchor;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleEdge;

/**
 * A text annotation that has a background fill and an outline. Also provides a Comparator to handle sorting of
 * {@link OpaqueXYTextAnnotation}s.
 * <p/>
 * This class will also smart-anchor the text found in the box depending on the quadrant of the plot it falls in,
 * and shifts the box so that it stays inside the data area.
 */
public class OpaqueXYTextAnnotation extends XYTextAnnotation
{
    // "Quadrants" of the plot we manage values for
    private static final int Q_TL = 0;
    private static final int Q_TR = 1;
    private static final int Q_BL = 2;
    private static final int Q_BR = 3;

    private static final TextBlockAnchor[] ANCHORS = new TextBlockAnchor[]{
            TextBlockAnchor.TOP_LEFT,
            TextBlockAnchor.TOP_RIGHT,
            TextBlockAnchor.BOTTOM_LEFT,
            TextBlockAnchor.BOTTOM_RIGHT
    };

    /**
     * A convenience method to pick the right float based on the given orientation.
     * This class is pretty sensitive to orientation because we have to decide when to
     * flop the text around based on orientation
     * @param orientation The orientation in use
     * @param verticalValue The value to use in the vertical direction
     * @param horizontalValue The value to use in the horizontal direction
     * @return Whichever float value is appropriate for use in the given orientation
     */
    public static float pickFloat(PlotOrientation orientation, float verticalValue, float horizontalValue)
    {
        return orientation == PlotOrientation.VERTICAL ? verticalValue : horizontalValue;
    }

    /**
     * A convenience method to pick the right double based on the given orientation.
     * This class is pretty sensitive to orientation because we have to decide when to
     * flop the text around based on orientation
     * @param orientation The orientation in use
     * @param verticalValue The value to use in the vertical direction
     * @param horizontalValue The value to use in the horizontal direction
     * @return Whichever double value is appropriate for use in the given orientation
     */
    public static double pickDouble(PlotOrientation orientation, double verticalValue, double horizontalValue)
    {
        return orientation == PlotOrientation.VERTICAL ? verticalValue : horizontalValue;
    }

    Color background;
    Rectangle2D bounds;   // final bounds after adjusting for clipping
    TextBlock textBlock;
    float anchorX;         // x java2d value for where we "point" to
    float anchorY;         // y java2d value for where we "point" to
    float dX;              // offset of the text anchor x from bounds.x, before clipping adjustment
    float dY;              // offset of the text anchor y from bounds.y, before clipping adjustment

    private TextBlockAnchor textAnchorForQuadrant;

    public OpaqueXYTextAnnotation(String label, double x, double y)
    {
        super(label, x, y);
    }

    private int getQuadrant(Rectangle2D dataArea)
    {
        // Screen y grows downward, so a smaller anchorY is the top half; points exactly on a
        // center line count as top or left.
        if (anchorY <= dataArea.getFrame().getCenterY())
        { // top half
            return anchorX <= dataArea.getFrame().getCenterX() ? Q_TL : Q_TR;
        }
        else
        { // bottom half
            return anchorX <= dataArea.getFrame().getCenterX() ? Q_BL : Q_BR;
        }
    }

    /**
     * Resolve and store the prepared arrangement for the annotation overlay. Plot orientation can affect
     * placement of the overlay.
     *
     * @param g2              the graphics device
     * @param plot            the plot in question (orientation plays a role)
     * @param dataArea        the data area
     * @param domainAxis      the X axis
     * @param rangeAxis       the Y axis
     * @param rendererIndex   (not used)
     * @param info            (not used)
     */
    public void calculateBounds(Graphics2D g2, XYPlot plot, Rectangle2D dataArea,
                                ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex,
                                PlotRenderingInfo info)
    {
        textBlock = TextUtilities.createTextBlock(this.getText(), this.getFont(), this.getPaint());
        PlotOrientation orientation = plot.getOrientation();
        RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), orientation);
        RectangleEdge rangeEdge = Plot.resolveRangeAxisLocation(plot.getRangeAxisLocation(), orientation);
        float domainJ2D = (float) domainAxis.valueToJava2D(getX(), dataArea, domainEdge);
        float rangeJ2D = (float) rangeAxis.valueToJava2D(getY(), dataArea, rangeEdge);

        // In a horizontal plot the domain runs vertically, so the screen x and y come from the
        // range and domain values respectively.
        anchorX = pickFloat(orientation, domainJ2D, rangeJ2D);
        anchorY = pickFloat(orientation, rangeJ2D, domainJ2D);

        int quadrant = getQuadrant(dataArea);
        textAnchorForQuadrant = ANCHORS[quadrant];

        final float offset = 5;
        float offX = 0;
        float offY = 0;
        // The 5 pixel nudge moves the box away from the point toward the plot center, along x for
        // vertical plots and along y for horizontal ones.
        switch (quadrant)
        {
            case Q_TL: // upper left quadrant, anchor down-right
                offX = pickFloat(orientation, offset, 0);
                offY = pickFloat(orientation, 0, offset);
                break;
            case Q_TR: // upper right quadrant, anchor down-left
                offX = pickFloat(orientation, -offset, 0);
                offY = pickFloat(orientation, 0, offset);
                break;
            case Q_BL: // lower left quadrant, anchor up-right
                offX = pickFloat(orientation, offset, 0);
                offY = pickFloat(orientation, 0, -offset);
                break;
            case Q_BR: // lower right quadrant, anchor up-left
                offX = pickFloat(orientation, -offset, 0);
                offY = pickFloat(orientation, 0, -offset);
                break;
        }

        // calculate the text block dimensions
        bounds = textBlock.calculateBounds(g2, anchorX + offX, anchorY + offY, textAnchorForQuadrant, 0, 0, 0).getBounds2D();

        // pad the box horizontally, then remember how far the text anchor is inset from the box origin
        // use this later to adjust for clipping (if any)
        bounds.setRect(bounds.getX() - 2, bounds.getY(), bounds.getWidth() + 4, bounds.getHeight());
        // dX and dY hold the anchor's inset inside the box before clamping; draw uses them to move
        // the text along with the box.
        dX = (float) (anchorX + offX - bounds.getX());
        dY = (float) (anchorY + offY - bounds.getY());

        // ensure that the text stays inside the plot area.
        double xAdjust = bounds.getX();
        // The box is first pulled back from the right and bottom edges, then the max against the
        // data origin keeps the left and top edges inside, which wins if the box is larger than
        // the area.
        if (bounds.getMaxX() > dataArea.getMaxX())
        {
            xAdjust = dataArea.getMaxX() - bounds.getWidth();
        }
        double yAdjust = bounds.getY();
        if (bounds.getMaxY() > dataArea.getMaxY())
        {
            yAdjust = dataArea.getMaxY() - bounds.getHeight();
        }
        bounds.setRect(Math.max(dataArea.getX(), xAdjust), Math.max(dataArea.getY(), yAdjust),
                bounds.getWidth(), bounds.getHeight());
    }

    public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea,
                     ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex,
                     PlotRenderingInfo info)
    {
        // Bounds are computed lazily only when not done already; callers that sort annotations
        // must compute them before comparing.
        if (textBlock == null)
        {
            calculateBounds(g2, plot, dataArea, domainAxis, rangeAxis, rendererIndex, info);
        }
        draw(g2);
    }

    public void draw(Graphics2D g2)
    {
        g2.setFont(getFont());
        g2.setColor(getBackground());
        g2.fill(bounds);

        g2.setPaint(getPaint());
        g2.draw(bounds);

        // ndX and ndY are the anchor's inset after clamping; adding dX - ndX shifts the text by
        // exactly the amount the box moved.
        float ndX = (float) (anchorX - bounds.getX());
        float ndY = (float) (anchorY - bounds.getY());
        textBlock.draw(g2, anchorX + (dX - ndX), anchorY + (dY - ndY), textAnchorForQuadrant);
    }

    public Color getBackground()
    {
        return background;
    }

    public void setBackground(Color background)
    {
        this.background = background;
    }

    public Rectangle2D getBounds()
    {
        return bounds;
    }

    public double getCenterY()
    {
        return bounds.getCenterY();
    }

    public static class AnnotationSorter implements Comparator<OpaqueXYTextAnnotation>
    {
        PlotOrientation orientation;

        public AnnotationSorter(PlotOrientation orientation)
        {
            this.orientation = orientation;
        }

        @Override
        public int compare(OpaqueXYTextAnnotation o1, OpaqueXYTextAnnotation o2)
        {
            // Sorting needs bounds from calculateBounds, so unprepared annotations fail fast.
            if (o1.bounds == null || o2.getBounds() == null)
            {
                throw new NullPointerException("Cannot compare annotations before calling calculateBounds");
            }

            // Sorts along the screen axis that runs across the domain: center y for vertical
            // plots, center x for horizontal ones.
            double myCenter = pickDouble(orientation, o1.bounds.getCenterY(), o1.bounds.getCenterX());
            double theirCenter = pickDouble(orientation, o2.bounds.getCenterY(), o2.bounds.getCenterX());

            if (myCenter == theirCenter)
            {
                // on a tie, the annotation with the higher y value comes first
                return Double.compare(o2.getY(), o1.getY());
            }
            else
            {
                return Double.compare(myCenter, theirCenter);
            }
        }
    }
}
