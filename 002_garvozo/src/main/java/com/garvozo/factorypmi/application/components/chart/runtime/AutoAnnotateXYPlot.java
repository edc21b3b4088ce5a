/*
 * Annotates the plot at the anchor point. The overridden draw stores the anchor only while the
 * superclass draws. During that call the superclass calls drawAnnotations, which turns the anchor
 * into a domain value and publishes it as "xAnchor". It then hands off to drawMark or drawXTrace,
 * depending on the mode. A drawAnnotations call made outside draw sees no anchor and adds nothing
 * beyond the superclass annotations.
 */
package com.garvozo.factorypmi.application.components.chart.runtime;

import com.garvozo.vision.api.client.components.model.XTraceAction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.DomainOrder;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * An XY plot that annotates its data at the chart's anchor point (where the user last clicked or
 * dragged).
 * <ul>
 * <li>Mark mode (0): the data point nearest the anchor is circled and labelled with its series, x
 * and y value.</li>
 * <li>No annotation (1): used while zooming and panning.</li>
 * <li>X-trace mode (2): a vertical line is drawn at the anchor's x value and every series is
 * labelled with its value at that x; the first plot of a combined chart also shows the x value
 * itself.</li>
 * </ul>
 * The x value of the anchor is published as the bound property "xAnchor" (a Date on a date axis, a
 * Double otherwise).
 */
public class AutoAnnotateXYPlot extends XYPlot {

    /**
     * Plots start in MODE_NONE (see annotationMode).
     */
    public static final int MODE_MARK = 0;
    public static final int MODE_NONE = 1;
    public static final int MODE_XTRACE = 2;

    private static final Stroke TRACE_STROKE = new BasicStroke(1.0f);
    /**
     * Radius of the circle around a marked point, in Java2D units.
     */
    private static final double MARK_RADIUS = 4;

    /** Position of this plot among the subplots of its chart, and their number. */
    private final int plotIndex;
    private final int plotCount;
    /** Gives the x-trace labels a chance to be overridden by script; may be null. */
    private final XTraceAction xTraceAction;

    /**
     * Transient and so null after deserialization; every use goes through changeSupport(), which
     * recreates it.
     */
    private transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private int annotationMode = MODE_NONE;
    private Font annotationFont = new Font("Dialog", Font.PLAIN, 10);
    private NumberFormat largeNumberFormat = new DecimalFormat("#,##0.##");
    private NumberFormat smallNumberFormat = new DecimalFormat("0.###E0");
    /**
     * With the defaults, 0.005 formats as "5E-3", 0.02 as "0.02" and 1234.567 as "1,234.57".
     */
    private double smallNumberThreshold = 0.01;

    /** The anchor of the drawing in progress; kept for drawAnnotations, which is not handed it. */
    private transient Point2D currentAnchor;
    private Object xAnchor;

    public AutoAnnotateXYPlot(int plotIndex, int plotCount) {
        this(plotIndex, plotCount, null);
    }

    public AutoAnnotateXYPlot(int plotIndex, int plotCount, XTraceAction xTraceAction) {
        super();
        this.plotIndex = plotIndex;
        this.plotCount = plotCount;
        this.xTraceAction = xTraceAction;
    }

    public int getPlotIndex() {
        return plotIndex;
    }

    public int getPlotCount() {
        return plotCount;
    }

    public int getAnnotationMode() {
        return annotationMode;
    }

    /**
     * One of {@link #MODE_MARK}, {@link #MODE_NONE} or {@link #MODE_XTRACE}; other values annotate
     * nothing.
     */
    public void setAnnotationMode(int annotationMode) {
        this.annotationMode = annotationMode;
        fireChangeEvent();
    }

    public Font getAnnotationFont() {
        return annotationFont;
    }

    public void setAnnotationFont(Font annotationFont) {
        this.annotationFont = annotationFont;
        fireChangeEvent();
    }

    /**
     * The formats for annotated y values: values whose magnitude is below the threshold (and not
     * zero) use the small format, all others the large one.
     */
    public void setNumberFormats(NumberFormat largeFormat, NumberFormat smallFormat, double threshold) {
        this.largeNumberFormat = largeFormat;
        this.smallNumberFormat = smallFormat;
        this.smallNumberThreshold = threshold;
        fireChangeEvent();
    }

    /**
     * NaN is written as "NaN" without calling a format. Zero always uses the large format, because
     * the small one applies only when the magnitude is nonzero and below the threshold. With the
     * default threshold of 0.01, -0.004 uses the small format, while 0.01 itself uses the large
     * one.
     */
    public String formatValue(double value) {
        if (Double.isNaN(value)) {
            return "NaN";
        }
        double mag = Math.abs(value);
        NumberFormat f = (mag != 0 && mag < smallNumberThreshold) ? smallNumberFormat : largeNumberFormat;
        return f.format(value);
    }

    /**
     * The x value of the last anchor: a Date on a date axis, a Double otherwise; null before any.
     */
    public Object getXAnchor() {
        return xAnchor;
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changeSupport().addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        changeSupport().removePropertyChangeListener(property, listener);
    }

    private PropertyChangeSupport changeSupport() {
        // transient, so a deserialized plot gets a fresh one
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        return changeSupport;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        AutoAnnotateXYPlot clone = (AutoAnnotateXYPlot) super.clone();
        // super.clone copies the field, so the clone would otherwise notify the original's
        // listeners. The fresh support starts with none.
        clone.changeSupport = new PropertyChangeSupport(clone);
        return clone;
    }

    @Override
    public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState,
                     PlotRenderingInfo info) {
        // XYPlot.draw calls drawAnnotations without the anchor, so the anchor is parked here. The
        // finally block clears it even if drawing throws, so no stale anchor carries over.
        currentAnchor = anchor;
        try {
            super.draw(g2, area, anchor, parentState, info);
        } finally {
            currentAnchor = null;
        }
    }

    @Override
    public void drawAnnotations(Graphics2D g2, Rectangle2D dataArea, PlotRenderingInfo info) {
        super.drawAnnotations(g2, dataArea, info);

        // Nothing more is drawn or published when the chart draws without an anchor or the plot
        // has no domain axis.
        Point2D anchor = currentAnchor;
        ValueAxis domainAxis = getDomainAxis();
        if (anchor == null || domainAxis == null) {
            return;
        }
        boolean vertical = getOrientation() == PlotOrientation.VERTICAL;
        // The domain runs along screen x on a vertical plot and along screen y on a horizontal
        // one.
        double anchorDomain = vertical ? anchor.getX() : anchor.getY();
        double min = vertical ? dataArea.getMinX() : dataArea.getMinY();
        double max = vertical ? dataArea.getMaxX() : dataArea.getMaxY();
        // An anchor outside the data area along the domain changes neither xAnchor nor the
        // drawing.
        if (anchorDomain < min || anchorDomain > max) {
            return;
        }
        double x = domainAxis.java2DToValue(anchorDomain, dataArea, getDomainAxisEdge());
        // On a date axis the value is rounded to millis, so 5000.6 gives a Date of 5001 ms. This
        // runs on every draw with an anchor in range. PropertyChangeSupport sends no event when
        // the old and new values are equal and non-null.
        setXAnchor(domainAxis instanceof DateAxis ? (Object) new Date(Math.round(x)) : (Object) x);

        if (annotationMode == MODE_XTRACE) {
            drawXTrace(g2, dataArea, x, anchorDomain, domainAxis);
        } else if (annotationMode == MODE_MARK && dataArea.contains(anchor)) {
            drawMark(g2, dataArea, anchor);
        }
    }

    private void setXAnchor(Object value) {
        Object old = xAnchor;
        xAnchor = value;
        changeSupport().firePropertyChange("xAnchor", old, value);
    }

    /**
     * Circles the item nearest to the anchor on screen and labels it.
     */
    private void drawMark(Graphics2D g2, Rectangle2D dataArea, Point2D anchor) {
        // Checks every item of every series of every dataset, comparing screen distance to the
        // anchor. Because the test is a strict "less than", a tie keeps the first item found. The
        // fields left at -1 mean nothing was found.
        double bestDist = Double.MAX_VALUE;
        double bestX = 0, bestY = 0;
        int bestDataset = -1, bestSeries = -1;
        for (int d = 0; d < getDatasetCount(); d++) {
            XYDataset ds = getDataset(d);
            if (ds == null) {
                continue;
            }
            // Datasets without both axes are skipped, since their items cannot be placed on
            // screen.
            ValueAxis xAxis = getDomainAxisForDataset(d);
            ValueAxis yAxis = getRangeAxisForDataset(d);
            if (xAxis == null || yAxis == null) {
                continue;
            }
            // Edges are looked up per axis index because a dataset can be mapped to a secondary
            // axis.
            RectangleEdge xEdge = getDomainAxisEdge(getDomainAxisIndex(xAxis));
            RectangleEdge yEdge = getRangeAxisEdge(getRangeAxisIndex(yAxis));
            for (int s = 0; s < ds.getSeriesCount(); s++) {
                for (int i = 0; i < ds.getItemCount(s); i++) {
                    double xv = ds.getXValue(s, i);
                    double yv = ds.getYValue(s, i);
                    if (Double.isNaN(xv) || Double.isNaN(yv)) {
                        continue;
                    }
                    double px = xAxis.valueToJava2D(xv, dataArea, xEdge);
                    double py = yAxis.valueToJava2D(yv, dataArea, yEdge);
                    // The axes give domain and range coordinates, which toScreen swaps into x and
                    // y on a horizontal plot.
                    Point2D p = toScreen(px, py);
                    double dist = p.distance(anchor);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestX = xv;
                        bestY = yv;
                        bestDataset = d;
                        bestSeries = s;
                    }
                }
            }
        }
        // With no plottable item (every value NaN or no datasets), nothing is drawn.
        if (bestDataset < 0) {
            return;
        }
        XYDataset ds = getDataset(bestDataset);
        ValueAxis xAxis = getDomainAxisForDataset(bestDataset);
        ValueAxis yAxis = getRangeAxisForDataset(bestDataset);
        Paint paint = seriesPaint(bestDataset, bestSeries);
        Point2D p = toScreen(xAxis.valueToJava2D(bestX, dataArea, getDomainAxisEdge(getDomainAxisIndex(xAxis))),
                yAxis.valueToJava2D(bestY, dataArea, getRangeAxisEdge(getRangeAxisIndex(yAxis))));
        g2.setPaint(paint);
        g2.setStroke(TRACE_STROKE);
        g2.draw(new Ellipse2D.Double(p.getX() - MARK_RADIUS, p.getY() - MARK_RADIUS, 2 * MARK_RADIUS,
                2 * MARK_RADIUS));

        // A series "Flow" with a point at 12.5 and 3.2 on a numeric axis gives "Flow: (12.5,
        // 3.2)".
        String label = ds.getSeriesKey(bestSeries) + ": (" + formatDomain(bestX, xAxis) + ", "
                + formatValue(bestY) + ")";
        OpaqueXYTextAnnotation a = new OpaqueXYTextAnnotation(label, bestX, bestY);
        a.setFont(annotationFont);
        a.setPaint(Color.BLACK);
        a.setBackground(new Color(255, 255, 225));
        a.calculateBounds(g2, this, dataArea, xAxis, yAxis, bestDataset, null);
        a.draw(g2);
    }

    /**
     * Draws the trace line at x and one label per series with its value at x; labels that would
     * overlap are pushed apart along the range direction.
     */
    private void drawXTrace(Graphics2D g2, Rectangle2D dataArea, double x, double anchorDomain,
                            ValueAxis domainAxis) {
        boolean vertical = getOrientation() == PlotOrientation.VERTICAL;
        g2.setPaint(Color.GRAY);
        g2.setStroke(TRACE_STROKE);
        if (vertical) {
            g2.draw(new Line2D.Double(anchorDomain, dataArea.getMinY(), anchorDomain, dataArea.getMaxY()));
        } else {
            g2.draw(new Line2D.Double(dataArea.getMinX(), anchorDomain, dataArea.getMaxX(), anchorDomain));
        }

        // Labels are collected before any is drawn so they can be sorted and spaced first.
        List<OpaqueXYTextAnnotation> labels = new ArrayList<OpaqueXYTextAnnotation>();
        for (int d = 0; d < getDatasetCount(); d++) {
            XYDataset ds = getDataset(d);
            ValueAxis yAxis = getRangeAxisForDataset(d);
            ValueAxis xAxis = getDomainAxisForDataset(d);
            if (ds == null || yAxis == null || xAxis == null) {
                continue;
            }
            for (int s = 0; s < ds.getSeriesCount(); s++) {
                // The nearest item is used even when x lies beyond the series' data, so a series
                // still gets a label from its first or last point.
                int item = nearestItem(ds, s, x);
                if (item < 0) {
                    continue;
                }
                double y = ds.getYValue(s, item);
                if (Double.isNaN(y)) {
                    continue;
                }
                String penName = String.valueOf(ds.getSeriesKey(s));
                String label = formatValue(y);
                // The action gets the pen name, the value and the default text. If it returns
                // null, that series gets no label.
                if (xTraceAction != null) {
                    label = xTraceAction.getXTraceLabel(penName, y, label);
                }
                if (label == null) {
                    continue;
                }
                OpaqueXYTextAnnotation a = new OpaqueXYTextAnnotation(label, x, y);
                a.setFont(annotationFont);
                Paint paint = seriesPaint(d, s);
                a.setPaint(Color.BLACK);
                // Color paints get a lighter tint of the series color. Any other paint, such as a
                // gradient, gets white.
                a.setBackground(paint instanceof Color ? lighter((Color) paint) : Color.WHITE);
                a.calculateBounds(g2, this, dataArea, xAxis, yAxis, d, null);
                labels.add(a);
            }
        }
        // After sorting, each label is pushed to start where the previous one ended. On a vertical
        // plot, a label at y 100 with height 12 ends at 112, so the next label at y 105 is moved
        // down by 7 to 112 and ends at 124. Only neighbours in the sorted order are compared.
        Collections.sort(labels, new OpaqueXYTextAnnotation.AnnotationSorter(getOrientation()));
        double lastEnd = Double.NEGATIVE_INFINITY;
        for (OpaqueXYTextAnnotation a : labels) {
            Rectangle2D b = a.getBounds();
            double start = vertical ? b.getY() : b.getX();
            double size = vertical ? b.getHeight() : b.getWidth();
            if (start < lastEnd) {
                double shift = lastEnd - start;
                if (vertical) {
                    b.setRect(b.getX(), b.getY() + shift, b.getWidth(), b.getHeight());
                } else {
                    b.setRect(b.getX() + shift, b.getY(), b.getWidth(), b.getHeight());
                }
                start = lastEnd;
            }
            lastEnd = start + size;
            a.draw(g2);
        }

        // Only the plot at index 0 (or a negative index) shows the x value. It is placed at the
        // range axis's upper bound, and it is left out when there is no range axis.
        if (plotIndex <= 0) {
            String xLabel = formatDomain(x, domainAxis);
            OpaqueXYTextAnnotation top = new OpaqueXYTextAnnotation(xLabel, x,
                    getRangeAxis() == null ? 0 : getRangeAxis().getUpperBound());
            top.setFont(annotationFont);
            top.setPaint(Color.BLACK);
            top.setBackground(Color.WHITE);
            if (getRangeAxis() != null) {
                top.calculateBounds(g2, this, dataArea, domainAxis, getRangeAxis(), 0, null);
                top.draw(g2);
            }
        }
    }

    /**
     * The item of the series whose x is closest to the given x; -1 for an empty series.
     */
    static int nearestItem(XYDataset ds, int series, double x) {
        // Returns -1 only for an empty series. On ascending data, a binary search finds the first
        // x that is at least the target, then checks the item before it. For xs 0, 10, 20 and a
        // target of 14, the search stops at 20, and 10 is closer (4 against 6), so item 1 is
        // returned. A tie, such as a target of 15, also goes to the earlier item.
        int count = ds.getItemCount(series);
        if (count == 0) {
            return -1;
        }
        if (ds.getDomainOrder() == DomainOrder.ASCENDING) {
            int lo = 0, hi = count - 1;
            while (lo < hi) {
                // The unsigned shift keeps the midpoint correct even if lo + hi overflows an int.
                int mid = (lo + hi) >>> 1;
                if (ds.getXValue(series, mid) < x) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            if (lo > 0 && Math.abs(ds.getXValue(series, lo - 1) - x) <= Math.abs(ds.getXValue(series, lo) - x)) {
                return lo - 1;
            }
            return lo;
        }
        // Data not marked ascending is scanned in full. On a tie the first item wins.
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            double dist = Math.abs(ds.getXValue(series, i) - x);
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    private Point2D toScreen(double domainJ2D, double rangeJ2D) {
        return getOrientation() == PlotOrientation.VERTICAL
                ? new Point2D.Double(domainJ2D, rangeJ2D)
                : new Point2D.Double(rangeJ2D, domainJ2D);
    }

    /**
     * The paint of item 0 stands for the whole series. A missing renderer or paint falls back to
     * black.
     */
    private Paint seriesPaint(int dataset, int series) {
        XYItemRenderer r = getRendererForDataset(getDataset(dataset));
        Paint p = r == null ? null : r.getItemPaint(series, 0);
        return p == null ? Color.BLACK : p;
    }

    private String formatDomain(double x, ValueAxis axis) {
        if (axis instanceof DateAxis) {
            // Dates use the JVM default locale and time zone, with a short date and a medium time.
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(Math.round(x)));
        }
        return formatValue(x);
    }

    /**
     * Each channel moves three quarters of the way toward 255. Pure red (255, 0, 0) becomes (255,
     * 191, 191).
     */
    private static Color lighter(Color c) {
        return new Color((c.getRed() + 3 * 255) / 4, (c.getGreen() + 3 * 255) / 4, (c.getBlue() + 3 * 255) / 4);
    }
}
