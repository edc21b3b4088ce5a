/*
 * Draws a needle gauge as a JFreeChart chart inside a Vision chart component, with the dial, label
 * and needle painted by the nested plot subclass. createChart builds a new plot and chart and then
 * runs the configureChart extension function; the constructor calls it, and so does every change
 * of the extension functions. Most setters store a field and then either push it onto the plot or
 * call refresh, which reapplies every field and rebuilds the intervals on the existing plot.
 * setValue instead tells the dataset to fire a change, and the plot reads the value back from the
 * dataset while it draws. Setters use the plot field, so it has to exist before any of them run.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionChartComponent;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.Range;
import org.jfree.data.general.AbstractDataset;
import org.jfree.data.general.ValueDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

/**
 * A needle gauge. The dial spans the overall low to high bound across the meter angle extent,
 * centered on the meter angle; up to five intervals color a part of the dial (an interval is shown
 * when its low bound is below its high bound). The needle points at the value, pinned to the end of
 * the dial when the value lies outside the overall bounds; the value label shows the value itself.
 */
public class PMIMeter extends AbstractVisionChartComponent implements ExtensibleComponent {

    /**
     * Only passed to the superclass constructor; createChart replaces it with the meter chart
     * right afterwards through setChart.
     */
    private static final JFreeChart DEFAULT_CHART = ChartFactory.createPieChart("Chart", null, true, true, false);

    /**
     * configurePlot maps these to JFreeChart dial shapes, and any other number falls back to a
     * circle.
     */
    public static final int DIAL_CIRCLE = 0;
    public static final int DIAL_CHORD = 1;
    public static final int DIAL_PIE = 2;

    /**
     * updateIntervals loops this many times over the four interval arrays, so each array needs at
     * least five entries.
     */
    private static final int NUM_INTERVALS = 5;

    private final LoggerEx log = VisionModule.getLogger("Meter");

    /**
     * MeterDataset reads this field on every draw, and because it boxes a primitive, the plot
     * never sees a null value.
     */
    double value = 0;
    String units = "";
    Color dialBackground = new Color(64, 64, 64);
    Color needleColor = Color.WHITE;
    int needleSize = 8;
    Color needleStrokeColor = Color.BLACK;
    float needleStrokeSize = 1f;
    Color valueColor = Color.WHITE;
    Color tickLabelColor = Color.WHITE;
    Color tickColor = Color.WHITE;
    double tickSize = 10;
    boolean ticks = true;
    Font valueFont = new Font(Font.DIALOG, Font.BOLD, 14);
    Font labelFont = new Font(Font.DIALOG, Font.PLAIN, 10);
    String valueLabelFormat = "#,##0.##";
    String tickLabelFormat = "#,##0";
    float arcWidth = 4f;
    /**
     * Degrees swept by the dial, passed to MeterPlot as its meter angle and used by valueToAngle
     * as the extent.
     */
    int meterAngleExtent = 270;
    /**
     * Center of the sweep in degrees counterclockwise from the positive x axis (the needle tip
     * subtracts the sine from y), so 90 is straight up; with extent 270, low sits at 225 and high
     * at -45.
     */
    int meterAngle = 90;
    int dialType = DIAL_CIRCLE;
    /**
     * Either order is accepted, because configurePlot sorts the two bounds before building the
     * range.
     */
    double overallLow = 0;
    double overallHigh = 100;
    boolean reverseRange = false;

    /**
     * The defaults show three intervals (0-60, 60-80 and 80-100); the fourth and fifth have equal
     * bounds, so updateIntervals skips them.
     */
    double[] intervalLows = {0, 60, 80, 0, 0};
    double[] intervalHighs = {60, 80, 100, 0, 0};
    Color[] intervalOutlines = {Color.GREEN, Color.YELLOW, Color.RED, Color.BLUE, Color.CYAN};
    Color[] intervalBackgrounds = {new Color(0, 255, 0, 64), new Color(255, 255, 0, 64), new Color(255, 0, 0, 64),
            new Color(0, 0, 255, 64), new Color(0, 255, 255, 64)};

    /**
     * The dataset outlives any plot: createChart wraps each new plot around this same instance, so
     * value updates reach whichever plot is current.
     */
    private final MeterDataset dataset = new MeterDataset();
    private DialPlot plot;
    private Map<String, ExtensionFunction> extensionFunctions;

    public PMIMeter() {
        super(DEFAULT_CHART, 680, 420, 50, 50, 9000, 9000, false, false, false, false, false, true);
        setPreferredSize(new Dimension(250, 250));
        createChart();
    }

    /**
     * Builds a fresh plot from the properties and lets the configureChart extension function adjust
     * the chart.
     */
    private void createChart() {
        // Every call makes a new plot and chart, so any change an earlier configureChart made to
        // the old chart is dropped.
        plot = new DialPlot(dataset);
        plot.setBackgroundPaint(null);
        plot.setOutlinePaint(null);
        plot.setInsets(new RectangleInsets(4, 4, 4, 4));
        configurePlot();
        updateIntervals();

        JFreeChart chart = new JFreeChart(plot);
        chart.removeLegend();
        chart.setBackgroundPaint(null);
        setChart(chart);
        // Runs after setChart, so the extension function adjusts the chart that is actually
        // displayed.
        ExtensionFunction.invoke(this, log, "configureChart", Void.class, null, chart);
    }

    private void configurePlot() {
        // Sorting the bounds keeps the Range valid when low is larger than high; for example, low
        // 100 and high 0 give Range(0, 100). Drawing direction is decided by reverseRange, not by
        // the order of the bounds.
        plot.setRange(new Range(Math.min(overallLow, overallHigh), Math.max(overallLow, overallHigh)));
        plot.setUnits(units);
        plot.setDialBackgroundPaint(dialBackground);
        plot.setNeedlePaint(needleColor);
        plot.setValuePaint(valueColor);
        plot.setValueFont(valueFont);
        plot.setTickLabelPaint(tickLabelColor);
        plot.setTickLabelFont(labelFont);
        plot.setTickPaint(tickColor);
        plot.setTickSize(tickSize);
        plot.setTickLabelsVisible(ticks);
        plot.setTickLabelFormat(createFormat(tickLabelFormat, "#,##0"));
        plot.setMeterAngle(meterAngleExtent);
        plot.setDialShape(dialType == DIAL_CHORD ? DialShape.CHORD : dialType == DIAL_PIE ? DialShape.PIE : DialShape.CIRCLE);
        // MeterPlot has no properties for these, so the fields of the subclass are set directly
        // and read at draw time.
        plot.centerAngle = meterAngle;
        plot.reverse = reverseRange;
        plot.needleSize = needleSize;
        plot.needleStrokePaint = needleStrokeColor;
        plot.needleStroke = new BasicStroke(needleStrokeSize);
        plot.valueFormat = createFormat(valueLabelFormat, "#,##0.##");
    }

    /**
     * DecimalFormat throws IllegalArgumentException for a bad pattern; the warning names the
     * component, and the fixed fallback pattern takes its place.
     */
    private NumberFormat createFormat(String pattern, String fallback) {
        try {
            return new DecimalFormat(pattern);
        } catch (IllegalArgumentException e) {
            log.warn("Invalid number format \"" + pattern + "\" on meter \"" + getName() + "\".");
            return new DecimalFormat(fallback);
        }
    }

    /**
     * Puts the intervals whose low bound is below their high bound on the dial, in order.
     */
    protected void updateIntervals() {
        // Clearing first keeps repeated calls from piling up duplicate intervals on the plot.
        plot.clearIntervals();
        for (int i = 0; i < NUM_INTERVALS; i++) {
            // The strict comparison hides an interval whose bounds are equal or inverted, so
            // setting low equal to high is how an interval is turned off.
            if (intervalLows[i] < intervalHighs[i]) {
                // The arc width is baked into each interval's stroke here, which is why
                // setArcWidth only needs to rebuild the intervals.
                plot.addInterval(new MeterInterval("Interval " + (i + 1), new Range(intervalLows[i], intervalHighs[i]),
                        intervalOutlines[i], new BasicStroke(arcWidth), intervalBackgrounds[i]));
            }
        }
    }

    /**
     * Reapplies every property to the current plot without building a new chart, so configureChart
     * is not run again.
     */
    private void refresh() {
        configurePlot();
        updateIntervals();
    }

    @Override
    protected void onStartup() {
        super.onStartup();
        // Runs configureChart once more on the current chart at startup; the null check covers the
        // case where no chart has been set.
        if (getChart() != null) {
            ExtensionFunction.invoke(this, log, "configureChart", Void.class, null, getChart());
        }
    }

    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        // the number formats follow the default locale, so they are built again
        refresh();
    }

    @Override
    public boolean isOpaque() {
        // Both the chart and the plot backgrounds are null, so whatever lies behind the component
        // shows through.
        return false;
    }

    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    /**
     * Rebuilds the whole chart so that configureChart runs with the new function map.
     */
    public void setExtensionFunctions(Map<String, ExtensionFunction> extensionFunctions) {
        this.extensionFunctions = extensionFunctions;
        createChart();
    }

    /**
     * The dial, with a needle of configurable base width and outline, a value label of its own
     * format, and an angle mapping that can be centered anywhere and reversed.
     */
    private static class DialPlot extends MeterPlot {
        int centerAngle = 90;
        boolean reverse = false;
        int needleSize = 8;
        Paint needleStrokePaint = Color.BLACK;
        BasicStroke needleStroke = new BasicStroke(1f);
        NumberFormat valueFormat = new DecimalFormat("#,##0.##");

        DialPlot(ValueDataset dataset) {
            super(dataset);
        }

        /**
         * Maps a value to a fraction of the range and then to degrees, where a zero-length range
         * maps every value to fraction 0. Example with range 0-100, value 25, extent 270 and
         * center 90: the fraction is 0.25, normal direction gives 90 + 135 - 67.5 = 157.5, and
         * reversed gives 90 - 135 + 67.5 = 22.5.
         */
        @Override
        public double valueToAngle(double value) {
            Range range = getRange();
            double fraction = range.getLength() == 0 ? 0 : (value - range.getLowerBound()) / range.getLength();
            double extent = getMeterAngle();
            if (reverse) {
                return centerAngle - extent / 2 + fraction * extent;
            }
            return centerAngle + extent / 2 - fraction * extent;
        }

        @Override
        protected void drawValueLabel(Graphics2D g2, Rectangle2D area) {
            g2.setFont(getValueFont());
            g2.setPaint(getValuePaint());
            String valueStr = "No value";
            if (getDataset() != null && getDataset().getValue() != null) {
                valueStr = valueFormat.format(getDataset().getValue().doubleValue());
                if (getUnits() != null && !getUnits().isEmpty()) {
                    valueStr = valueStr + " " + getUnits();
                }
            }
            TextUtilities.drawAlignedString(valueStr, g2, (float) area.getCenterX(),
                    (float) area.getCenterY() + DEFAULT_CIRCLE_SIZE, TextAnchor.TOP_CENTER);
        }

        @Override
        public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState,
                         PlotRenderingInfo info) {
            if (info != null) {
                info.setPlotArea(area);
            }
            // After the insets are trimmed, the area shrinks by 4 more pixels on each side;
            // originalArea later adds those 4 pixels back around the dial square.
            getInsets().trim(area);
            area.setRect(area.getX() + 4, area.getY() + 4, area.getWidth() - 8, area.getHeight() - 8);
            if (getDrawBorder()) {
                drawBackground(g2, area);
            }

            double gap = 2 * DEFAULT_BORDER_SIZE;
            double meterX = area.getX() + gap / 2;
            double meterY = area.getY() + gap / 2;
            double meterW = area.getWidth() - gap;
            // a dial of at most a half circle that opens downward leaves the lower half free, so
            // it may grow taller than the area
            double meterH = area.getHeight() - gap
                    + (getMeterAngle() <= 180 && centerAngle == 90 && getDialShape() != DialShape.CIRCLE
                    ? area.getHeight() / 1.25 : 0);
            // Half the smaller side; for example, a 180 by 80 box gives 40, so the dial becomes an
            // 80 by 80 square centered in the box.
            double min = Math.min(meterW, meterH) / 2;
            meterX = (meterX + meterX + meterW) / 2 - min;
            meterY = (meterY + meterY + meterH) / 2 - min;
            Rectangle2D meterArea = new Rectangle2D.Double(meterX, meterY, 2 * min, 2 * min);
            // The clip and the dial background use this slightly larger square, so the background
            // reaches past the ticks and the arcs.
            Rectangle2D.Double originalArea = new Rectangle2D.Double(meterArea.getX() - 4, meterArea.getY() - 4,
                    meterArea.getWidth() + 8, meterArea.getHeight() + 8);

            ValueDataset data = getDataset();
            if (data != null) {
                Range range = getRange();
                Shape savedClip = g2.getClip();
                g2.clip(originalArea);
                Composite originalComposite = g2.getComposite();
                // The foreground alpha applies to everything drawn until the composite is
                // restored.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getForegroundAlpha()));

                if (getDialBackgroundPaint() != null) {
                    fillArc(g2, originalArea, range.getLowerBound(), range.getUpperBound(), getDialBackgroundPaint(),
                            true);
                }
                drawTicks(g2, meterArea, range.getLowerBound(), range.getUpperBound());
                // The full range is drawn as an interval in the dial outline paint before the
                // colored intervals, so the colored intervals paint over it.
                drawArcForInterval(g2, meterArea, new MeterInterval("", range, getDialOutlinePaint(),
                        new BasicStroke(1.0f), null));
                for (Object interval : getIntervals()) {
                    drawArcForInterval(g2, meterArea, (MeterInterval) interval);
                }

                Number n = data.getValue();
                if (n != null) {
                    drawValueLabel(g2, meterArea);
                    // The needle is clamped into the range, but the label reads the dataset
                    // directly and shows the unclamped value. The label is drawn first, so the
                    // needle covers it where they overlap.
                    drawNeedle(g2, meterArea, range.constrain(n.doubleValue()));
                }
                // Restoring the clip and composite keeps the border and the rest of the chart
                // unaffected by this drawing.
                g2.setClip(savedClip);
                g2.setComposite(originalComposite);
            }
            if (getDrawBorder()) {
                drawOutline(g2, area);
            }
        }

        private void drawNeedle(Graphics2D g2, Rectangle2D meterArea, double value) {
            double midX = meterArea.getCenterX();
            double midY = meterArea.getCenterY();
            // The needle reaches past the dial square by the border size plus 15 pixels.
            double radius = meterArea.getWidth() / 2 + DEFAULT_BORDER_SIZE + 15;
            double angle = Math.toRadians(valueToAngle(value));
            double tipX = midX + radius * Math.cos(angle);
            double tipY = midY - radius * Math.sin(angle);
            // the base is a segment of needleSize across the needle's direction
            double half = needleSize / 2.0;
            // (sin, cos) is perpendicular to the screen direction (cos, -sin). At 90 degrees bx is
            // half and by is 0, so the base lies flat under a needle pointing straight up.
            double bx = half * Math.sin(angle);
            double by = half * Math.cos(angle);

            Polygon needle = new Polygon();
            // Polygon stores integer points, so each corner is rounded to the nearest pixel.
            needle.addPoint((int) Math.round(midX - bx), (int) Math.round(midY - by));
            needle.addPoint((int) Math.round(midX + bx), (int) Math.round(midY + by));
            needle.addPoint((int) Math.round(tipX), (int) Math.round(tipY));
            g2.setPaint(getNeedlePaint());
            g2.fill(needle);
            // The hub is filled with the needle paint and centered on the dial.
            Ellipse2D hub = new Ellipse2D.Double(midX - DEFAULT_CIRCLE_SIZE / 2, midY - DEFAULT_CIRCLE_SIZE / 2,
                    DEFAULT_CIRCLE_SIZE, DEFAULT_CIRCLE_SIZE);
            g2.fill(hub);
            // A null stroke paint or a stroke size of 0 leaves the needle and hub without an
            // outline.
            if (needleStrokePaint != null && needleStroke.getLineWidth() > 0) {
                g2.setPaint(needleStrokePaint);
                g2.setStroke(needleStroke);
                g2.draw(needle);
                g2.draw(hub);
            }
        }
    }

    /**
     * An inner class so that getValue reads the component's current value field rather than
     * keeping a copy.
     */
    private class MeterDataset extends AbstractDataset implements ValueDataset {
        public Number getValue() {
            return value;
        }

        void update() {
            // Fires a dataset change so the plot, and through it the chart, redraws with the new
            // value.
            fireDatasetChanged();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Properties

    public double getValue() {
        return value;
    }

    /**
     * The dataset is notified before the property change fires, so listeners act after the plot
     * has been told to redraw.
     */
    public void setValue(double value) {
        double old = this.value;
        this.value = value;
        dataset.update();
        firePropertyChange("value", old, value);
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
        // Pushed straight to the plot; refresh is not needed because only this one plot property
        // changes.
        plot.setUnits(units);
    }

    public Color getDialBackground() {
        return dialBackground;
    }

    public void setDialBackground(Color dialBackground) {
        this.dialBackground = dialBackground;
        plot.setDialBackgroundPaint(dialBackground);
    }

    public Color getNeedleColor() {
        return needleColor;
    }

    public void setNeedleColor(Color needleColor) {
        this.needleColor = needleColor;
        plot.setNeedlePaint(needleColor);
    }

    public int getNeedleSize() {
        return needleSize;
    }

    /**
     * Needle size, stroke and value format live in fields of the plot subclass, so these setters
     * go through refresh.
     */
    public void setNeedleSize(int needleSize) {
        this.needleSize = needleSize;
        refresh();
    }

    public Color getNeedleStrokeColor() {
        return needleStrokeColor;
    }

    public void setNeedleStrokeColor(Color needleStrokeColor) {
        this.needleStrokeColor = needleStrokeColor;
        refresh();
    }

    public float getNeedleStrokeSize() {
        return needleStrokeSize;
    }

    public void setNeedleStrokeSize(float needleStrokeSize) {
        this.needleStrokeSize = needleStrokeSize;
        refresh();
    }

    public Color getValueColor() {
        return valueColor;
    }

    public void setValueColor(Color valueColor) {
        this.valueColor = valueColor;
        plot.setValuePaint(valueColor);
    }

    public Color getTickLabelColor() {
        return tickLabelColor;
    }

    public void setTickLabelColor(Color tickLabelColor) {
        this.tickLabelColor = tickLabelColor;
        plot.setTickLabelPaint(tickLabelColor);
    }

    public Color getTickColor() {
        return tickColor;
    }

    public void setTickColor(Color tickColor) {
        this.tickColor = tickColor;
        plot.setTickPaint(tickColor);
    }

    public double getTickSize() {
        return tickSize;
    }

    public void setTickSize(double tickSize) {
        this.tickSize = tickSize;
        plot.setTickSize(tickSize);
    }

    public boolean isTicks() {
        return ticks;
    }

    public void setTicks(boolean ticks) {
        this.ticks = ticks;
        plot.setTickLabelsVisible(ticks);
    }

    public Font getValueFont() {
        return valueFont;
    }

    public void setValueFont(Font valueFont) {
        this.valueFont = valueFont;
        plot.setValueFont(valueFont);
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public void setLabelFont(Font labelFont) {
        this.labelFont = labelFont;
        plot.setTickLabelFont(labelFont);
    }

    public String getValueLabelFormat() {
        return valueLabelFormat;
    }

    public void setValueLabelFormat(String valueLabelFormat) {
        this.valueLabelFormat = valueLabelFormat;
        refresh();
    }

    public String getTickLabelFormat() {
        return tickLabelFormat;
    }

    public void setTickLabelFormat(String tickLabelFormat) {
        this.tickLabelFormat = tickLabelFormat;
        refresh();
    }

    public float getArcWidth() {
        return arcWidth;
    }

    /**
     * Only the interval strokes carry the arc width, so rebuilding the intervals is enough.
     */
    public void setArcWidth(float arcWidth) {
        this.arcWidth = arcWidth;
        updateIntervals();
    }

    public int getMeterAngleExtent() {
        return meterAngleExtent;
    }

    public void setMeterAngleExtent(int meterAngleExtent) {
        this.meterAngleExtent = meterAngleExtent;
        refresh();
    }

    public int getMeterAngle() {
        return meterAngle;
    }

    public void setMeterAngle(int meterAngle) {
        this.meterAngle = meterAngle;
        refresh();
    }

    public int getDialType() {
        return dialType;
    }

    public void setDialType(int dialType) {
        this.dialType = dialType;
        refresh();
    }

    public double getOverallLow() {
        return overallLow;
    }

    public void setOverallLow(double overallLow) {
        double old = this.overallLow;
        this.overallLow = overallLow;
        // The plot is refreshed before the change fires, so listeners see a plot that already uses
        // the new bound.
        refresh();
        firePropertyChange("overallLow", old, overallLow);
    }

    public double getOverallHigh() {
        return overallHigh;
    }

    public void setOverallHigh(double overallHigh) {
        double old = this.overallHigh;
        this.overallHigh = overallHigh;
        refresh();
        firePropertyChange("overallHigh", old, overallHigh);
    }

    public boolean isReverseRange() {
        return reverseRange;
    }

    public void setReverseRange(boolean reverseRange) {
        this.reverseRange = reverseRange;
        refresh();
    }

    // --- Intervals ------------------------------------------------------------------------------

    private void setIntervalLow(int i, double v) {
        // The index is not checked; the public per-interval accessors below pass 0 to 4 only.
        intervalLows[i] = v;
        updateIntervals();
    }

    private void setIntervalHigh(int i, double v) {
        intervalHighs[i] = v;
        updateIntervals();
    }

    private void setIntervalOutline(int i, Color c) {
        intervalOutlines[i] = c;
        updateIntervals();
    }

    private void setIntervalBackground(int i, Color c) {
        intervalBackgrounds[i] = c;
        updateIntervals();
    }

    /**
     * The public interval properties are numbered 1 to 5 and map to array indices 0 to 4.
     */
    public double getInterval1Low() { return intervalLows[0]; }
    public void setInterval1Low(double v) { setIntervalLow(0, v); }
    public double getInterval1High() { return intervalHighs[0]; }
    public void setInterval1High(double v) { setIntervalHigh(0, v); }
    public Color getInterval1Outline() { return intervalOutlines[0]; }
    public void setInterval1Outline(Color c) { setIntervalOutline(0, c); }
    public Color getInterval1Background() { return intervalBackgrounds[0]; }
    public void setInterval1Background(Color c) { setIntervalBackground(0, c); }

    public double getInterval2Low() { return intervalLows[1]; }
    public void setInterval2Low(double v) { setIntervalLow(1, v); }
    public double getInterval2High() { return intervalHighs[1]; }
    public void setInterval2High(double v) { setIntervalHigh(1, v); }
    public Color getInterval2Outline() { return intervalOutlines[1]; }
    public void setInterval2Outline(Color c) { setIntervalOutline(1, c); }
    public Color getInterval2Background() { return intervalBackgrounds[1]; }
    public void setInterval2Background(Color c) { setIntervalBackground(1, c); }

    public double getInterval3Low() { return intervalLows[2]; }
    public void setInterval3Low(double v) { setIntervalLow(2, v); }
    public double getInterval3High() { return intervalHighs[2]; }
    public void setInterval3High(double v) { setIntervalHigh(2, v); }
    public Color getInterval3Outline() { return intervalOutlines[2]; }
    public void setInterval3Outline(Color c) { setIntervalOutline(2, c); }
    public Color getInterval3Background() { return intervalBackgrounds[2]; }
    public void setInterval3Background(Color c) { setIntervalBackground(2, c); }

    public double getInterval4Low() { return intervalLows[3]; }
    public void setInterval4Low(double v) { setIntervalLow(3, v); }
    public double getInterval4High() { return intervalHighs[3]; }
    public void setInterval4High(double v) { setIntervalHigh(3, v); }
    public Color getInterval4Outline() { return intervalOutlines[3]; }
    public void setInterval4Outline(Color c) { setIntervalOutline(3, c); }
    public Color getInterval4Background() { return intervalBackgrounds[3]; }
    public void setInterval4Background(Color c) { setIntervalBackground(3, c); }

    public double getInterval5Low() { return intervalLows[4]; }
    public void setInterval5Low(double v) { setIntervalLow(4, v); }
    public double getInterval5High() { return intervalHighs[4]; }
    public void setInterval5High(double v) { setIntervalHigh(4, v); }
    public Color getInterval5Outline() { return intervalOutlines[4]; }
    public void setInterval5Outline(Color c) { setIntervalOutline(4, c); }
    public Color getInterval5Background() { return intervalBackgrounds[4]; }
    public void setInterval5Background(Color c) { setIntervalBackground(4, c); }
}
