/*
 * Checks PMIChart, which builds an XY chart from Dataset-valued dynamic properties. Each dataset's
 * first column gives the x values and every other column a series. The tests cover the plotted
 * values and their drawing, and disabling a series by dataset and column name. One test spreads
 * datasets over several subplots with an empty one between them. Another uses x-trace mode, where
 * drawing with an anchor point selects the date under it and leaving the mode clears it.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.components.chart.PlotProperties;
import com.garvozo.factorypmi.application.components.chart.runtime.AutoAnnotateXYPlot;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PMIChartTest {

    /**
     * Runs once, before any test in the class builds a chart.
     */
    @BeforeAll
    static void client() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }

    /**
     * One hour in milliseconds; the timestamps are T0 plus whole hours, so x values can be
     * compared exactly as longs.
     */
    private static final long HOUR = 3_600_000L;
    private static final long T0 = 1_700_000_000_000L;

    /**
     * Three rows one hour apart, with Temp as integers and Flow as doubles. They are handed over
     * as the "Data" dynamic property, which is how the chart receives datasets to plot.
     */
    private static PMIChart chart() {
        Dataset data = DatasetBuilder.newBuilder().colNames("t_stamp", "Temp", "Flow")
                .colTypes(Date.class, Integer.class, Double.class)
                .addRow(new Date(T0), 10, 1.5)
                .addRow(new Date(T0 + HOUR), 20, 2.5)
                .addRow(new Date(T0 + 2 * HOUR), 15, 3.5)
                .build();
        TreeMap<String, DynamicPropertyDescriptor> props = new TreeMap<>();
        props.put("Data", new DynamicPropertyDescriptor("Data", "", Dataset.class, data));
        PMIChart chart = new PMIChart();
        chart.setDynamicProps(props);
        return chart;
    }

    /**
     * Draws into a 400 by 300 image. The anchor point is forwarded to the plot, which is what
     * x-trace mode reads; null draws with no anchor.
     */
    private static BufferedImage draw(PMIChart chart, Point2D anchor) {
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        chart.getChart().draw(g, new Rectangle2D.Double(0, 0, 400, 300), anchor, null);
        g.dispose();
        return img;
    }

    @Test
    void plotsEachValueColumnAgainstTheFirstColumn() {
        PMIChart chart = chart();
        XYPlot plot = chart.getChart().getXYPlot();
        // Series 0 is Temp and series 1 is Flow, in column order. Item 1 of each sits at T0 plus
        // one hour, Temp there is 20, and Flow's third item is 3.5.
        XYDataset xy = plot.getDataset(0);
        assertEquals(2, xy.getSeriesCount());
        assertEquals("Flow", xy.getSeriesKey(1));
        assertEquals(T0 + HOUR, (long) xy.getXValue(0, 1));
        assertEquals(20, xy.getYValue(0, 1));
        assertEquals(3.5, xy.getYValue(1, 2));

        // Anti-aliasing is turned off so the line's pixels keep Temp's exact paint instead of
        // blended edge colors, letting an exact RGB match count them.
        Color temp = (Color) plot.getRenderer(0).getItemPaint(0, 0);
        chart.getChart().setAntiAlias(false);
        BufferedImage img = draw(chart, null);
        int pixels = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if (img.getRGB(x, y) == temp.getRGB()) {
                    pixels++;
                }
            }
        }
        assertTrue(pixels > 50, "the Temp line is drawn: " + pixels);
    }

    @Test
    void disabledSeriesHasNoPoints() {
        PMIChart chart = chart();
        // Disabling Temp empties its series but leaves it at index 0, so the other series keep
        // their indexes and Flow still has all 3 items.
        chart.setSeriesEnabled("Data", "Temp", false);
        XYDataset xy = chart.getChart().getXYPlot().getDataset(0);
        assertEquals(0, xy.getItemCount(0));
        assertEquals(3, xy.getItemCount(1));
    }

    @Test
    void aSeriesOnTheThirdPlotIsDisabledWhenThePlotBetweenIsEmpty() throws Exception {
        PMIChart chart = chart();
        TreeMap<String, DynamicPropertyDescriptor> props = chart.getDynamicProps();
        // "Level" reuses the same rows as "Data". Three plot properties are set before the props
        // are applied so the chart has three plots to place datasets on.
        props.put("Level", new DynamicPropertyDescriptor("Level", "", Dataset.class,
                props.get("Data").getValue()));
        chart.setPlotProperties(new ArrayList<>(List.of(new PlotProperties(), new PlotProperties(),
                new PlotProperties())));
        chart.setDynamicProps(props);
        chart.setDatasetPlotNumber("Level", 3); // plots 1 and 3 are drawn, plot 2 is empty

        // Level's Temp sits on plot 3, yet its emptied dataset is the second subplot. Since plot 2
        // is left out, subplot indexes no longer match plot numbers, and disabling must still find
        // the right one. Data's Temp on the first subplot keeps its 3 items.
        chart.setSeriesEnabled("Level", "Temp", false);
        List<?> plots = ((CombinedDomainXYPlot) chart.getChart().getXYPlot()).getSubplots();
        assertEquals(0, ((XYPlot) plots.get(1)).getDataset(0).getItemCount(0));
        assertEquals(3, ((XYPlot) plots.get(0)).getDataset(0).getItemCount(0));
    }

    @Test
    void xTraceSelectsTheDateUnderTheAnchor() {
        PMIChart chart = chart();
        // The mode set here is the x-trace mode the test's name refers to.
        chart.setMode(4);
        // Anchors at the middle of the drawing area. The x anchor must fall strictly inside the
        // data's two-hour span, and the selected x value is that date formatted by TypeUtilities.
        draw(chart, new Point2D.Double(200, 150));
        AutoAnnotateXYPlot plot = (AutoAnnotateXYPlot) chart.getChart().getXYPlot();
        Date x = (Date) plot.getXAnchor();
        assertTrue(x.getTime() > T0 && x.getTime() < T0 + 2 * HOUR, x.toString());
        assertEquals(TypeUtilities.toString(x), chart.getSelectedXValue());

        // leaving x-trace clears the selection
        chart.setMode(0);
        assertEquals("", chart.getSelectedXValue());
    }
}
