/*
 * Swing component that draws a sparkline from a dataset whose first column holds dates and second
 * column holds numbers. setData hands the dataset to updateChart, which fills the parallel dates
 * and values lists, publishes first, last, min and max statistics as bound properties, and stores
 * the vertical chart range in oldChartMin and oldChartMax. paintComponent then maps each row's
 * time to x and its value to y through calcY and draws a desired-range band, the line and up to
 * four markers. updateChart must have run before a paint that has at least two dates, because
 * calcY reads the stored chart range.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.testing.ComponentTestHarness;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;

/**
 * Draws a sparkline chart from a dataset of timestamps and numeric values.
 */
public class SparklineChart extends AbstractVisionComponent implements DesignerInitializable {

    /**
     * Each even style is filled and the odd style after it is the outline of the same shape;
     * drawMarker relies on this layout by testing style % 2, and any negative style such as
     * MARKER_NONE draws nothing.
     */
    public static final int MARKER_NONE = -1;
    public static final int MARKER_CIRCLE = 0;
    public static final int MARKER_CIRCLE_EMPTY = 1;
    public static final int MARKER_TRIANGLE1 = 2;
    public static final int MARKER_TRIANGLE1_EMPTY = 3;
    public static final int MARKER_TRIANGLE2 = 4;
    public static final int MARKER_TRIANGLE2_EMPTY = 5;
    public static final int MARKER_SQUARE = 6;
    public static final int MARKER_SQUARE_EMPTY = 7;

    /**
     * Unit shapes spanning -1..1 on both axes, centred on the origin, indexed by marker style;
     * filled and outline styles share the same Shape instance.
     */
    private static Shape[] SHAPES = new Shape[8];

    static {
        SHAPES[MARKER_CIRCLE] = new Ellipse2D.Double(-1, -1, 2, 2);
        SHAPES[MARKER_CIRCLE_EMPTY] = SHAPES[0];

        Path2D tri1 = new Path2D.Double();
        tri1.moveTo(0, -1);
        tri1.lineTo(1, 1);
        tri1.lineTo(-1, 1);
        tri1.closePath();

        SHAPES[MARKER_TRIANGLE1] = tri1;
        SHAPES[MARKER_TRIANGLE1_EMPTY] = tri1;

        Path2D tri2 = new Path2D.Double();
        tri2.moveTo(0, 1);
        tri2.lineTo(-1, -1);
        tri2.lineTo(1, -1);
        tri2.closePath();

        SHAPES[MARKER_TRIANGLE2] = tri2;
        SHAPES[MARKER_TRIANGLE2_EMPTY] = tri2;

        SHAPES[MARKER_SQUARE] = new Rectangle2D.Double(-1, -1, 2, 2);
        SHAPES[MARKER_SQUARE_EMPTY] = SHAPES[6];
    }

    /**
     * Applied after the marker scale, so its on-screen width grows with the marker: size 3 gives
     * scale 1.5 and a 0.75 pixel outline.
     */
    private static final BasicStroke MARKER_STROKE = new BasicStroke(0.5f);

    private Dataset data;
    private float lineWidth = 1f;
    private double borderInset = 3.0;
    /**
     * When set, these replace the computed chart minimum and maximum outright, overriding both the
     * data and the desired range.
     */
    private Double rangeLo = null;
    private Double rangeHi = null;
    /**
     * Both bounds must be non-null for the band to be drawn, but either one alone still widens the
     * chart range in updateChart.
     */
    private Double desiredHi = null;
    private Double desiredLo = null;
    private Color desiredRangeColor = TypeUtilities.toColor("#B8DAFFAA");
    private Color firstMarkerColor = Color.GRAY;
    private int firstMarkerStyle = MARKER_NONE;
    private double firstMarkerSize = 3;
    private Color lastMarkerColor = Color.RED;
    private int lastMarkerStyle = MARKER_CIRCLE;
    private double lastMarkerSize = 3;
    private Color loMarkerColor = Color.BLUE;
    private int loMarkerStyle = MARKER_NONE;
    private double loMarkerSize = 3;
    private Color hiMarkerColor = Color.ORANGE;
    private int hiMarkerStyle = MARKER_NONE;
    private double hiMarkerSize = 3;
    /**
     * Statistics over the valid values only, recomputed by updateChart and exposed as bound
     * properties.
     */
    private Double firstValue = null;
    private Double lastValue = null;
    private Double minValue = null;
    private Double maxValue = null;

    /**
     * Parallel lists with one entry per row that has a non-null date; a null in values marks a
     * point that breaks the line.
     */
    private List<Date> dates = new ArrayList<>();
    private List<Double> values = new ArrayList<>();
    private Stroke stroke = DrawingUtilities.THIN_LINE;
    /**
     * Reused between paints; it holds the inner area shrunk by borderInset, which calcY uses for
     * its vertical mapping.
     */
    private Rectangle area;
    /**
     * Vertical range from the last updateChart that got past its type checks; calcY maps chart max
     * to the top of the area and chart min to the bottom.
     */
    private Double oldChartMax;
    private Double oldChartMin;

    public SparklineChart() {
        setPreferredSize(new Dimension(150, 40));
        setOpaque(false);
        setForeground(Color.DARK_GRAY);
        setBackground(new Color(255, 255, 255, 0));
    }

    public static void main(String[] args) {
        SparklineChart sparkline = new SparklineChart();
        sparkline.initialize();
        ComponentTestHarness.test(sparkline);
    }

    @Override
    public boolean isOpaque() {
        // Reports opaque only for a fully opaque background, so Swing still paints whatever lies
        // behind the default transparent background.
        return getBackground() != null && getBackground().getAlpha() == 255;
    }

    private Double calcY(Double value) {
        if(value == null) {
            return null;
        }

        // Worked example: chart range 0..100, area.y 3, height 34, value 25 gives 1 - 0.25 = 0.75,
        // then 25.5 + 3 = 28.5 pixels; larger values end up nearer the top.
        double valueSpan = oldChartMax - oldChartMin;

        // draw a straight line through the middle when all values are the same
        double y = 0.5;
        if(valueSpan != 0) {
            y = 1.0 - (value - oldChartMin) / valueSpan;
        }

        y *= area.height;
        y += area.y;
        return y;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // calculate the area
        area = SwingUtilities.calculateInnerArea(this, area);

        // background
        if(getBackground() != null) {
            // The background fills the inner area before the two-point check, so an empty chart
            // still shows its background.
            graphics.setColor(getBackground());
            graphics.fillRect(area.x, area.y, area.width, area.height);
        }

        // need at least two points to draw a line
        if(dates.size() < 2) {
            return;
        }

        // Applied after the background fill, so the line and markers use the inset area while the
        // background covers the full inner area.
        DrawingUtilities.inset(area, borderInset);

        // The first and last dates set the horizontal scale.
        long start = dates.get(0).getTime();
        long end = dates.get(dates.size() - 1).getTime();
        double timeSpan = end - start;


        // create line path
        Path2D.Double path = new Path2D.Double();
        // Kept outside the loop so that after it they hold the final row's point, which the last
        // marker uses.
        double x = 0;
        Double y = null;
        // 'M' starts a new segment and 'L' continues the current one; a null value resets it to
        // 'M', leaving a gap in the line.
        char nextop = 'M';

        // Captured from the very first row even when its value is null, in which case firstY is
        // null and no first marker is drawn.
        Double firstX = null;
        Double firstY = null;
        Double minX = null;
        Double minY = null;
        Double maxX = null;
        Double maxY = null;

        for(int row=0; row<dates.size(); row++) {
            // With a one-hour span, a row 30 minutes in gives 0.5, then 0.5 * width + area.x.
            x = (dates.get(row).getTime() - start) / timeSpan;
            x *= area.width;
            x += area.x;

            y = calcY(values.get(row));

            if(y != null) {
                // add to path
                if(nextop == 'M') {
                    path.moveTo(x, y);
                } else if(nextop == 'L') {
                    path.lineTo(x, y);
                }

                nextop = 'L';
            } else {
                nextop = 'M';
            }

            if(firstX == null) {
                firstX = x;
                firstY = y;
            }

            // check if min or max
            if(y != null) {
                // Screen y grows downward, so the largest y is the lowest value; minX and minY
                // therefore track the low point, and ties keep the earliest row.
                if(minY == null || minY < y) {
                    minX = x;
                    minY = y;
                }

                // The smallest y is the highest value, so this tracks the high point.
                if(maxY == null || maxY > y) {
                    maxX = x;
                    maxY = y;
                }
            }
        }

        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // desired range band
        if(desiredHi != null && desiredLo != null && desiredRangeColor != null) {
            // The band runs from the desired high edge down to the desired low edge, in the same
            // scale as the line.
            double dy1 = calcY(desiredHi);
            double dy2 = calcY(desiredLo);
            g.setColor(desiredRangeColor);
            Rectangle2D desiredRect = new Rectangle2D.Double(area.x, dy1, area.width, dy2 - dy1);
            g.fill(desiredRect);
        }

        // line
        g.setColor(getForeground());
        // Default is THIN_LINE until setLineWidth builds a stroke from lineWidth.
        g.setStroke(stroke);
        g.draw(path);

        // markers
        drawMarker(g, minX, minY, loMarkerStyle, loMarkerColor, loMarkerSize);
        drawMarker(g, maxX, maxY, hiMarkerStyle, hiMarkerColor, hiMarkerSize);
        drawMarker(g, firstX, firstY, firstMarkerStyle, firstMarkerColor, firstMarkerSize);
        // Markers are drawn low, high, first, last, so the last marker sits on top; it uses the
        // final row's point and is skipped when that row's value is null.
        drawMarker(g, x, y, lastMarkerStyle, lastMarkerColor, lastMarkerSize);
    }

    /**
     * Skips drawing for a missing point, an out-of-range style, a null colour or a non-positive
     * size; otherwise it draws the unit shape translated to the point and scaled so that
     * markerSize is the full width in pixels.
     */
    private void drawMarker(Graphics2D g, Double x, Double y, int markerStyle, Color markerColor, double markerSize) {
        if(x == null || y == null) {
            return;
        }

        if(markerStyle < 0 || markerStyle >= SHAPES.length) {
            return;
        }

        if(markerColor == null || markerSize <= 0) {
            return;
        }

        Shape shape = SHAPES[markerStyle];
        double scale = markerSize / 2.0;

        // transform and draw shape
        AffineTransform tx = g.getTransform();
        g.translate(x, y);
        g.scale(scale, scale);

        boolean empty = (markerStyle % 2) == 1;

        g.setColor(markerColor);
        if(empty) {
            g.setStroke(MARKER_STROKE);
            g.draw(shape);
        } else {
            g.fill(shape);
        }

        // Restoring the saved transform keeps the translate and scale from carrying over to the
        // next marker; the stroke is not restored.
        g.setTransform(tx);
    }

    /**
     * Requires at least two columns, a Date-compatible first column and a numeric second column;
     * data must be non-null, which updateChart checks first.
     */
    private boolean isValidData() {
        if(data.getColumnCount() < 2) {
            return false;
        }

        // first column date
        if(!Date.class.isAssignableFrom(data.getColumnType(0))) {
            return false;
        }

        // second column number
        if(!TypeUtilities.isNumber(data.getColumnType(1))) {
            return false;
        }

        return true;
    }

    @Override
    public void initialize() {
        // Sample data for the designer: 60 rows one minute apart, starting 60 minutes before now.
        int rows = 60;

        DatasetBuilder builder = DatasetBuilder.newBuilder();
        builder.colNames("t_stamp", "value");
        builder.colTypes(Date.class, Integer.class);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -rows);

        Random rand = new Random();
        int c1Val = 60;
        for(int i=0; i<rows; i++) {
            // random walk
            c1Val = Math.abs(c1Val + rand.nextInt(11) - 5);
            builder.addRow(calendar.getTime(), c1Val);

            // calculate next timestamp
            calendar.add(Calendar.MINUTE, 1);
        }

        setData(builder.build());
    }

    public Dataset getData() {
        return data;
    }

    public void setData(Dataset data) {
        Dataset old = this.data;
        this.data = data;
        // The event fires before updateChart, so listeners see the new dataset while the
        // statistics still hold their old values.
        firePropertyChange("data", old, data);
        updateChart();
    }

    protected void updateChart() {
        // Clearing first means null or invalid data leaves fewer than two dates, so paintComponent
        // draws only the background.
        dates.clear();
        values.clear();

        if (data == null) {
            return;
        }

        if(!isValidData()) {
            updateQuality("data$CONFIG", QualityCode.Error_Configuration);
            return;
        }

        try {
            int rows = data.getRowCount();

            // Infinite seeds let the first valid value replace both bounds; with no valid values
            // they stay infinite.
            Double maxV = Double.NEGATIVE_INFINITY;
            Double minV = Double.POSITIVE_INFINITY;

            Double first = null;
            Double last = null;

            for (int r = 0; r < rows; r++) {
                Date date = (Date) data.getValueAt(r, 0);
                Double val = (Double) TypeUtilities.coerceNullSafe(data.getValueAt(r, 1), Double.class);

                // Rows with a null date go into neither list, which keeps the two lists aligned
                // index by index.
                if(date != null) {
                    dates.add(date);

                    // Bad-quality, null, NaN and infinite values are stored as null so they show
                    // as gaps and are left out of the statistics.
                    if(data.getQualityAt(r, 1).isGood() && val != null && !val.isNaN() && !val.isInfinite()) {
                        values.add(val);

                        if(val > maxV) {
                            maxV = val;
                        }

                        if(val < minV) {
                            minV = val;
                        }

                        if(first == null) {
                            first = val;
                        }
                        last = val;
                    } else {
                        values.add(null);
                    }
                }
            }

            // With no valid values the statistics are cleared rather than reporting the infinite
            // seed values.
            if(first == null) {
                setMinValue(null);
                setMaxValue(null);
                setFirstValue(null);
                setLastValue(null);
            } else {
                setMinValue(minV);
                setMaxValue(maxV);
                setFirstValue(first);
                setLastValue(last);
            }

            // widen chart min and max to include the desired range
            if(desiredHi != null && desiredHi > maxV) {
                maxV = desiredHi;
            }
            if(desiredLo != null && desiredLo < minV) {
                minV = desiredLo;
            }

            // apply custom range
            if(rangeLo != null) {
                minV = rangeLo;
            }
            if(rangeHi != null) {
                maxV = rangeHi;
            }

            // The stored fields still hold the previous range here, so listeners receive the old
            // and new values.
            firePropertyChange("chartMin", oldChartMin, minV);
            firePropertyChange("chartMax", oldChartMax, maxV);

            oldChartMin = minV;
            oldChartMax = maxV;

            updateQuality("data$CONFIG", QualityCode.Good);
        } catch (ClassCastException ex) {
            // A cast failure on either column can leave the lists partly filled, and the previous
            // chart range is kept.
            updateQuality("data$CONFIG", QualityCode.Error_TypeConversion);
        }

        repaint();
    }

    /**
     * Use {@link #setLastMarkerColor(Color)}.
     */
    @Deprecated()
    public void setSparkColor(Color sparkColor) {
        setLastMarkerColor(sparkColor);
    }

    /**
     * Use {@link #setLastMarkerSize(double)}.
     */
    @Deprecated()
    public void setSparkSize(double sparkSize) {
        setLastMarkerSize(sparkSize);
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        // Rebuilt here because paintComponent uses the stroke field, not lineWidth.
        this.stroke = new BasicStroke(lineWidth);
        repaint();
    }

    public double getBorderInset() {
        return borderInset;
    }

    public void setBorderInset(double borderInset) {
        // Negative insets are clamped to 0.
        this.borderInset = Math.max(0, borderInset);
        repaint();
    }

    public Double getDesiredHi() {
        return desiredHi;
    }

    public void setDesiredHi(Double desiredHi) {
        Double old = this.desiredHi;
        this.desiredHi = desiredHi;
        // The chart range is recomputed before the change event, because the desired range can
        // widen it.
        updateChart();
        firePropertyChange("desiredHi", old, this.desiredHi);
    }

    public Double getDesiredLo() {
        return desiredLo;
    }

    public void setDesiredLo(Double desiredLo) {
        Double old = this.desiredLo;
        this.desiredLo = desiredLo;
        updateChart();
        firePropertyChange("desiredLo", old, this.desiredLo);
    }

    public Color getDesiredRangeColor() {
        return desiredRangeColor;
    }

    public void setDesiredRangeColor(Color desiredRangeColor) {
        this.desiredRangeColor = desiredRangeColor;
        repaint();
    }

    public Double getRangeLo() {
        return rangeLo;
    }

    public void setRangeLo(Double rangeLo) {
        this.rangeLo = rangeLo;
        // Unlike the desired bounds, no property change is fired for the custom range.
        updateChart();
    }

    public Double getRangeHi() {
        return rangeHi;
    }

    public void setRangeHi(Double rangeHi) {
        this.rangeHi = rangeHi;
        updateChart();
    }

    public Double getChartMin() {
        // Returns the range stored by the last updateChart that got past its type checks.
        return oldChartMin;
    }

    public void setChartMin(Double d) {
        // read-only; the value is calculated in updateChart
    }

    public Double getChartMax() {
        return oldChartMax;
    }

    public void setChartMax(Double d) {
        // read-only; the value is calculated in updateChart
    }

    public Double getFirstValue() {
        return firstValue;
    }

    public void setFirstValue(Double firstValue) {
        Double old = this.firstValue;
        this.firstValue = firstValue;
        // Called from updateChart; the event lets bindings follow each recomputation.
        firePropertyChange("firstValue", old, firstValue);
    }

    public Double getLastValue() {
        return lastValue;
    }

    public void setLastValue(Double lastValue) {
        Double old = this.lastValue;
        this.lastValue = lastValue;
        firePropertyChange("lastValue", old, lastValue);
    }

    public Double getMinValue() {
        return minValue;
    }

    public void setMinValue(Double minValue) {
        Double old = this.minValue;
        this.minValue = minValue;
        firePropertyChange("minValue", old, minValue);
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Double maxValue) {
        Double old = this.maxValue;
        this.maxValue = maxValue;
        firePropertyChange("maxValue", old, maxValue);
    }

    public Color getFirstMarkerColor() {
        return firstMarkerColor;
    }

    public void setFirstMarkerColor(Color firstMarkerColor) {
        this.firstMarkerColor = firstMarkerColor;
        // Marker settings are read only at paint time, so a repaint is enough and the chart range
        // is not recomputed.
        repaint();
    }

    public int getFirstMarkerStyle() {
        return firstMarkerStyle;
    }

    public void setFirstMarkerStyle(int firstMarkerStyle) {
        this.firstMarkerStyle = firstMarkerStyle;
        repaint();
    }

    public double getFirstMarkerSize() {
        return firstMarkerSize;
    }

    public void setFirstMarkerSize(double firstMarkerSize) {
        this.firstMarkerSize = firstMarkerSize;
        repaint();
    }

    public Color getLastMarkerColor() {
        return lastMarkerColor;
    }

    public void setLastMarkerColor(Color lastMarkerColor) {
        this.lastMarkerColor = lastMarkerColor;
        repaint();
    }

    public int getLastMarkerStyle() {
        return lastMarkerStyle;
    }

    public void setLastMarkerStyle(int lastMarkerStyle) {
        this.lastMarkerStyle = lastMarkerStyle;
        repaint();
    }

    public double getLastMarkerSize() {
        return lastMarkerSize;
    }

    public void setLastMarkerSize(double lastMarkerSize) {
        this.lastMarkerSize = lastMarkerSize;
        repaint();
    }

    public Color getLoMarkerColor() {
        return loMarkerColor;
    }

    public void setLoMarkerColor(Color loMarkerColor) {
        this.loMarkerColor = loMarkerColor;
        repaint();
    }

    public int getLoMarkerStyle() {
        return loMarkerStyle;
    }

    public void setLoMarkerStyle(int loMarkerStyle) {
        this.loMarkerStyle = loMarkerStyle;
        repaint();
    }

    public double getLoMarkerSize() {
        return loMarkerSize;
    }

    public void setLoMarkerSize(double loMarkerSize) {
        this.loMarkerSize = loMarkerSize;
        repaint();
    }

    public Color getHiMarkerColor() {
        return hiMarkerColor;
    }

    public void setHiMarkerColor(Color hiMarkerColor) {
        this.hiMarkerColor = hiMarkerColor;
        repaint();
    }

    public int getHiMarkerStyle() {
        return hiMarkerStyle;
    }

    public void setHiMarkerStyle(int hiMarkerStyle) {
        this.hiMarkerStyle = hiMarkerStyle;
        repaint();
    }

    public double getHiMarkerSize() {
        return hiMarkerSize;
    }

    public void setHiMarkerSize(double hiMarkerSize) {
        this.hiMarkerSize = hiMarkerSize;
        repaint();
    }
}
