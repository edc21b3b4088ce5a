package com.garvozo.factorypmi.application.components.chart;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.needle.ArrowNeedle;
import org.jfree.chart.needle.MeterNeedle;
import org.jfree.chart.plot.CompassPlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.general.ValueDataset;
import org.jfree.ui.RectangleInsets;

/**
 * A compass plot that writes the four cardinal points with the strings it is given (so they can be
 * translated) in the plot's label font, centered on their positions. The rose, ticks and needles are
 * drawn as by {@link CompassPlot}.
 */
public class CustomCompassPlot extends CompassPlot {

    private String north = "N";
    private String south = "S";
    private String east = "E";
    private String west = "W";

    /**
     * The needle of each series. Filled from setSeriesNeedle, which the super constructor already
     * calls, so the map is created on first use rather than by an initializer.
     */
    private Map<Integer, MeterNeedle> needles;

    public CustomCompassPlot() {
        super();
    }

    public void updateCardinalStrings(String north, String south, String east, String west) {
        this.north = north;
        this.south = south;
        this.east = east;
        this.west = west;
        fireChangeEvent();
    }

    public String getNorth() {
        return north;
    }

    public String getSouth() {
        return south;
    }

    public String getEast() {
        return east;
    }

    public String getWest() {
        return west;
    }

    @Override
    public void setSeriesNeedle(int index, MeterNeedle needle) {
        // A null needle, or one for an index past the current datasets, is not recorded here but
        // still goes to the super class.
        if (needle != null && index < getDatasets().length) {
            if (needles == null) {
                needles = new HashMap<Integer, MeterNeedle>();
            }
            needles.put(index, needle);
        }
        super.setSeriesNeedle(index, needle);
    }

    /**
     * The needle a series is drawn with: its own, else (as when a dataset is added without one)
     * that of the nearest series before it.
     */
    protected MeterNeedle getNeedle(int series) {
        // Walks down to series 0; if none has a needle, a new arrow needle is made on each call.
        for (int i = series; i >= 0; i--) {
            MeterNeedle n = needles == null ? null : needles.get(i);
            if (n != null) {
                return n;
            }
        }
        return new ArrowNeedle(true);
    }

    @Override
    public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState,
                     PlotRenderingInfo info) {
        if (info != null) {
            info.setPlotArea(area);
        }
        RectangleInsets insets = getInsets();
        // Trims the area in place, so everything below draws inside the insets.
        insets.trim(area);
        if (getDrawBorder()) {
            // The background and the outline are both drawn only when the border is on.
            drawBackground(g2, area);
        }

        int midX = (int) (area.getWidth() / 2);
        int midY = (int) (area.getHeight() / 2);
        // Half the shorter side, less one pixel so the outer circle stays inside the area; e.g. a
        // 200 x 150 area gives radius 74.
        int radius = Math.min(midX, midY) - 1;
        int diameter = 2 * radius;
        midX += (int) area.getMinX();
        midY += (int) area.getMinY();

        // the rose: an outer ring around the center disc
        Area ring = new Area(new Ellipse2D.Double(midX - radius, midY - radius, diameter, diameter));
        // The ring is 15 pixels wide; the center disc has radius radius - 15.
        ring.subtract(new Area(new Ellipse2D.Double(midX - radius + 15, midY - radius + 15, diameter - 30,
                diameter - 30)));
        g2.setPaint(getRosePaint());
        g2.fill(ring);
        g2.setPaint(getRoseCenterPaint());
        g2.fillOval(midX - radius + 15, midY - radius + 15, diameter - 30, diameter - 30);
        g2.setPaint(getRoseHighlightPaint());
        g2.drawOval(midX - radius, midY - radius, diameter, diameter);
        g2.drawOval(midX - radius + 10, midY - radius + 10, diameter - 20, diameter - 20);
        g2.drawOval(midX - radius + 15, midY - radius + 15, diameter - 30, diameter - 30);
        g2.drawOval(midX - radius + 40, midY - radius + 40, diameter - 80, diameter - 80);

        // a tick every 15 degrees
        int outerRadius = radius - 20;
        int innerRadius = radius - 32;
        // Angle 0 points up (north); subtracting both sin and cos makes angles grow
        // counterclockwise, so 90 lies to the west.
        for (int w = 0; w < 360; w += 15) {
            double a = Math.toRadians(w);
            g2.drawLine(midX - (int) (Math.sin(a) * innerRadius), midY - (int) (Math.cos(a) * innerRadius),
                    midX - (int) (Math.sin(a) * outerRadius), midY - (int) (Math.cos(a) * outerRadius));
        }

        // dots between the cardinal points, diamonds on them
        innerRadius = radius - 26;
        int mark = 7;
        for (int w = 45; w < 360; w += 90) {
            double a = Math.toRadians(w);
            int x = midX - (int) (Math.sin(a) * innerRadius);
            int y = midY - (int) (Math.cos(a) * innerRadius);
            g2.fillOval(x - mark, y - mark, 2 * mark, 2 * mark);
        }
        for (int w = 0; w < 360; w += 90) {
            double a = Math.toRadians(w);
            int x = midX - (int) (Math.sin(a) * innerRadius);
            int y = midY - (int) (Math.cos(a) * innerRadius);
            Polygon p = new Polygon();
            p.addPoint(x - mark, y);
            p.addPoint(x, y + mark);
            p.addPoint(x + mark, y);
            p.addPoint(x, y - mark);
            g2.fillPolygon(p);
        }

        // the cardinal points, each centered on its spot inside the rose
        int textRadius = radius - 42;
        // Without a label font, the compass font sized from the radius is used.
        Font font = getLabelFont() != null ? getLabelFont() : getCompassFont(radius);
        g2.setFont(font);
        FontMetrics fm = g2.getFontMetrics();
        // The half-ascent and half-width offsets move each label inward, so its outer edge rather
        // than its center lies at textRadius.
        drawCentered(g2, fm, north, midX, midY - textRadius + fm.getAscent() / 2);
        drawCentered(g2, fm, south, midX, midY + textRadius - fm.getAscent() / 2);
        drawCentered(g2, fm, west, midX - textRadius + fm.stringWidth(west) / 2, midY);
        drawCentered(g2, fm, east, midX + textRadius - fm.stringWidth(east) / 2, midY);

        // the needles, last series first so the first one ends on top
        int halfHeight = radius / 2;
        // The needle box is the radius tall and a third of it wide; e.g. radius 74 gives 24 by 74.
        int halfWidth = radius / 6;
        Rectangle2D needleArea = new Rectangle2D.Double(midX - halfWidth, midY - halfHeight, 2 * halfWidth,
                2 * halfHeight);
        ValueDataset[] datasets = getDatasets();
        for (int i = datasets.length - 1; i >= 0; i--) {
            ValueDataset data = datasets[i];
            if (data != null && data.getValue() != null) {
                // Wrapped into one revolution and scaled to degrees; e.g. with a revolution
                // distance of 360, a value of 450 points to 90.
                double value = data.getValue().doubleValue() % getRevolutionDistance();
                value = value / getRevolutionDistance() * 360;
                getNeedle(i).draw(g2, needleArea, value);
            }
        }

        if (getDrawBorder()) {
            drawOutline(g2, area);
        }
    }

    private static void drawCentered(Graphics2D g2, FontMetrics fm, String s, int centerX, int centerY) {
        // A null cardinal string leaves that point blank.
        if (s == null) {
            return;
        }
        // The baseline is lowered by half of (ascent - descent), so the middle of the glyphs sits
        // on centerY.
        g2.drawString(s, centerX - fm.stringWidth(s) / 2, centerY + (fm.getAscent() - fm.getDescent()) / 2);
    }
}
