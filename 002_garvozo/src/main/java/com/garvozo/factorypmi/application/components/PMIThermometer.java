/*
 * Shows one number as a JFreeChart thermometer with a range axis and three coloured subranges. The
 * component keeps the value, range, intervals and stroke width in its own fields and pushes them
 * into the ThermometerPlot whenever a setter runs. The plot reads the value back through an inner
 * dataset that notifies it of changes. Colours and fonts without a field of their own live only in
 * the plot, and value and range changes also fire bean property events.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.vision.api.client.components.model.AbstractVisionChartComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.Locale;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.data.general.AbstractDataset;
import org.jfree.data.general.ValueDataset;

/***
 * thermometer dial
 *
 */
public class PMIThermometer extends AbstractVisionChartComponent {
    /**
     * A shared static pie chart handed to the superclass constructor. The constructor then
     * replaces it with the thermometer chart through setChart.
     */
    private static final JFreeChart DEFAULT_CHART = ChartFactory.createPieChart("Chart", null, true, true, false);
    /**
     * Groups thousands and shows at most two decimals; for example, 1234.5 shows as 1,234.5.
     */
    private static final String FORMAT_PATTERN = "#,##0.##";

    double overallLow = 0.0;
    double overallHigh = 100.0;
    double value = 0.0;
    int units = ThermometerPlot.UNITS_CELCIUS ;
    int strokeWidth = 1;

    /**
     * The three interval arrays are parallel and must each hold NUM_INTERVALS entries, with index
     * i describing one subrange. The defaults are 0-50 green, 50-75 orange and 75-100 red.
     */
    private final static int NUM_INTERVALS = 3;
    double[] intervalLows = new double[]{0.0, 50.0, 75.0};
    double[] intervalHighs = new double[]{50.0, 75.0, 100.0};
    Color[] intervalColors = new Color[]{Color.green, Color.orange, Color.red};

    ThermometerPlot plot;
    ThermometerDataset dataset;

    public PMIThermometer() {
        super(DEFAULT_CHART, 680, 420, 90, 200, 9000, 9000, false, false, false, false, false, true);
        dataset = new ThermometerDataset();
        plot = new ThermometerPlot(dataset);
        plot.setValuePaint(Color.white);

        // Transparent chart and plot backgrounds with no legend or outline, in line with isOpaque
        // returning false.
        setChart(new JFreeChart(plot));
        getChart().removeLegend();
        getChart().setBackgroundPaint(null);
        plot.setBackgroundPaint(null);
        plot.setOutlinePaint(null);

        plot.setThermometerStroke(new BasicStroke(strokeWidth));
        plot.setValueFormat(new DecimalFormat(FORMAT_PATTERN));
        updateIntervals();

        setPreferredSize(new Dimension(300, 300));
    }

    /**
     * Reapplies all three subranges and their paints from the arrays. Each single setter therefore
     * changes one entry and calls this.
     */
    protected void updateIntervals() {
        for (int i=0; i<NUM_INTERVALS; i++) {
            plot.setSubrangeInfo(i, intervalLows[i], intervalHighs[i]);
            plot.setSubrangePaint(i, intervalColors[i]);
        }
    }

    // --- Interval setters and getters... ------------
    public double getInterval1Low() {
        return intervalLows[0];
    }

    public void setInterval1Low(double d) {
        intervalLows[0] = d;
        updateIntervals();
    }

    public double getInterval1High() {
        return intervalHighs[0];
    }

    public void setInterval1High(double d) {
        intervalHighs[0] = d;
        updateIntervals();
    }

    public double getInterval2Low() {
        return intervalLows[1];
    }

    public void setInterval2Low(double d) {
        intervalLows[1] = d;
        updateIntervals();
    }

    public double getInterval2High() {
        return intervalHighs[1];
    }

    public void setInterval2High(double d) {
        intervalHighs[1] = d;
        updateIntervals();
    }

    public double getInterval3Low() {
        return intervalLows[2];
    }

    public void setInterval3Low(double d) {
        intervalLows[2] = d;
        updateIntervals();
    }

    public double getInterval3High() {
        return intervalHighs[2];
    }

    public void setInterval3High(double d) {
        intervalHighs[2] = d;
        updateIntervals();
    }

    public Color getInterval1Color() {
        return intervalColors[0];
    }

    public void setInterval1Color(Color c) {
        intervalColors[0] = c;
        updateIntervals();
    }

    public Color getInterval2Color() {
        return intervalColors[1];
    }

    public void setInterval2Color(Color c) {
        intervalColors[1] = c;
        updateIntervals();
    }

    public Color getInterval3Color() {
        return intervalColors[2];
    }

    public void setInterval3Color(Color c) {
        intervalColors[2] = c;
        updateIntervals();
    }
    // ----------------------------------

    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        // A new DecimalFormat takes its symbols from the default format locale when it is created,
        // so rebuilding it here refreshes the separators.
        plot.setValueFormat(new DecimalFormat(FORMAT_PATTERN));
    }


    /**
     * Reads the outer value field on each call. update() only signals the plot, which then asks
     * for the value again.
     */
    private class ThermometerDataset extends AbstractDataset implements ValueDataset {
        public Number getValue() {
            return value;
        }

        public void update() {
            fireDatasetChanged();
        }
    }

    public boolean isOpaque() {
        // Always transparent, since the constructor clears the chart and plot backgrounds.
        return false;
    }


    // Getters and Setters.
    public double getOverallHigh() {
        return overallHigh;
    }

    public double getOverallLow() {
        return overallLow;
    }

    public Color getThermometerColor() {
        return (Color) plot.getThermometerPaint();
    }

    public Color getAxisColor() {
        return (Color)plot.getRangeAxis().getTickLabelPaint();
    }

    public double getValue() {
        return value;
    }

    public void setOverallHigh(double d) {
        // Each bound setter changes one end and keeps the other by going through setRange.
        setRange(overallLow, d);
    }

    public void setOverallLow(double d) {
        setRange(d, overallHigh);
    }

    private void setRange(double lo, double hi) {
        // An inverted range is rebuilt above the low end. Setting low to 150 with high 100 gives
        // 150 to 151, and setting high to 40 with low 50 gives 50 to 51.
        if (lo > hi) {
            hi = lo + 1;
        }
        if (hi < lo) {
            lo = hi - 1;
        }
        // The plot axis is set before the fields and events. The stored value is not clamped to
        // the new range.
        plot.setRange(lo, hi);
        double oldLo = overallLow;
        double oldHi = overallHigh;
        overallLow = lo;
        overallHigh = hi;
        firePropertyChange("overallLow", oldLo, lo);
        firePropertyChange("overallHigh", oldHi, hi);
    }

    public void setThermometerColor(Color color) {
        plot.setThermometerPaint(color);
    }

    public void setAxisColor(Color color) {
        ValueAxis axis = plot.getRangeAxis();
        // Labels and tick marks share one colour; getAxisColor reads back only the label paint.
        axis.setTickLabelPaint(color);
        axis.setTickMarkPaint(color);
    }

    public void setValue(double d) {
        double old = value;
        value = d;
        // Notifies the plot through the dataset, then fires a bean event with the old and new
        // value.
        dataset.update();
        firePropertyChange("value", old, value);
    }

    public Font getValueFont() {
        return plot.getValueFont();
    }

    public void setValueFont(Font font) {
        plot.setValueFont(font);
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int units) {
        this.units = units;
        // The field mirrors the plot's units so the getter can return them.
        plot.setUnits(units);
    }

    public Color getValueColor() {
        return (Color)plot.getValuePaint();
    }

    public void setValueColor(Color valueColor) {
        plot.setValuePaint(valueColor);
    }

    public Color getMercuryColor() {
        return (Color)plot.getMercuryPaint();
    }

    public void setMercuryColor(Color mercuryColor) {
        plot.setMercuryPaint(mercuryColor);
    }

    public boolean isFollowDataInSubranges() {
        return plot.getFollowDataInSubranges();
    }

    public void setFollowDataInSubranges(boolean followDataInSubranges) {
        plot.setFollowDataInSubranges(followDataInSubranges);
    }

    public boolean isUseSubrangePaint() {
        return plot.getUseSubrangePaint();
    }

    public void setUseSubrangePaint(boolean useSubrangePaint) {
        plot.setUseSubrangePaint(useSubrangePaint);
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        // A fresh stroke is built each time because a BasicStroke cannot be changed once created.
        plot.setThermometerStroke(new BasicStroke(strokeWidth));
    }
}
