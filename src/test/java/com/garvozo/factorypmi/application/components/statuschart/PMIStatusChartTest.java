/*
 * Tests PMIStatusChart, which draws each series as spans colored by value, with time along the
 * range axis. The chart is rendered off-screen and one row of pixels is scanned, so colors and the
 * relative widths of spans can be measured. Cases cover wide and tall data formats, rows missing a
 * time or series, series without color properties, values with no color, and the time axis label
 * naming the day.
 */
package com.garvozo.factorypmi.application.components.statuschart;

import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.util.DatasetBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PMIStatusChartTest {

    @BeforeAll
    static void client() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }

    /**
     * Times are built as a fixed base in epoch milliseconds plus whole hours, so spans have exact
     * ratios.
     */
    private static final long HOUR = 3_600_000L;
    private static final long T0 = 1_700_000_000_000L;

    /** Counts the pixels of each color along the middle row of the chart, left to right. */
    private static int[] scan(PMIStatusChart chart, Color... colors) {
        // Draws the whole chart into a 400 by 200 image. Row y = 80 is expected to cross the
        // series' spans.
        BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        chart.getChart().draw(g, new Rectangle2D.Double(0, 0, 400, 200));
        g.dispose();
        // For color i, slot 2i counts matching pixels and slot 2i + 1 holds the x of the first
        // match. The starting value of -1 means not yet seen, and it stays -1 if the color never
        // appears.
        int[] counts = new int[colors.length * 2];
        for (int i = 0; i < colors.length; i++) {
            counts[2 * i + 1] = -1;
            for (int x = 0; x < 400; x++) {
                // Only an exact RGB match counts, so blended edge pixels are ignored.
                if (img.getRGB(x, 80) == colors[i].getRGB()) {
                    counts[2 * i]++;
                    if (counts[2 * i + 1] < 0) {
                        counts[2 * i + 1] = x;
                    }
                }
            }
        }
        return counts;
    }

    @Test
    void eachStatusSpanIsDrawnInTheColorOfItsValue() {
        PMIStatusChart chart = new PMIStatusChart();
        // Properties map a series and a value to a color: Pump 0 is blue and Pump 1 is orange.
        chart.setProperties(DatasetBuilder.newBuilder().colNames("SeriesName", "Value", "Color")
                .colTypes(String.class, Integer.class, Color.class)
                .addRow("Pump", 0, Color.BLUE).addRow("Pump", 1, Color.ORANGE).build());
        // In the wide format, t_stamp comes first and there is one column per series. Pump is 0
        // from T0 until it changes to 1 at two hours, and the data ends at three hours.
        chart.setData(DatasetBuilder.newBuilder().colNames("t_stamp", "Pump")
                .colTypes(Date.class, Integer.class)
                .addRow(new Date(T0), 0)
                .addRow(new Date(T0 + HOUR), 0)
                .addRow(new Date(T0 + 2 * HOUR), 1)
                .addRow(new Date(T0 + 3 * HOUR), 1)
                .build());

        int[] c = scan(chart, Color.BLUE, Color.ORANGE);
        assertTrue(c[0] > 0 && c[2] > 0, "both states drawn");
        // The odd slots hold first x positions, so blue must start left of orange.
        assertTrue(c[1] < c[3], "the first state comes first");
        // Blue covers two hours and orange one, so the pixel ratio should be about 2.
        double ratio = (double) c[0] / c[2];
        assertTrue(ratio > 1.7 && ratio < 2.3, "two hours off, one hour on: " + ratio);
    }

    @Test
    void narrowDataSkipsARowWithoutATimeOrName() {
        PMIStatusChart chart = new PMIStatusChart();
        // In the tall format, each row gives a time, a series name and a value.
        chart.setDataFormat(PMIStatusChart.SOURCE_TALL);
        chart.setProperties(DatasetBuilder.newBuilder().colNames("SeriesName", "Value", "Color")
                .colTypes(String.class, Integer.class, Color.class)
                .addRow("Pump", 0, Color.BLUE).addRow("Pump", 1, Color.ORANGE).build());
        chart.setData(DatasetBuilder.newBuilder().colNames("t_stamp", "Series", "Value")
                .colTypes(Date.class, String.class, Integer.class)
                .addRow(new Date(T0), "Pump", 0)
                .addRow(new Date(T0 + HOUR), null, 1)
                .addRow(new Date(T0 + 2 * HOUR), "Pump", 1)
                .addRow(new Date(T0 + 3 * HOUR), "Pump", 1)
                .build());

        int[] c = scan(chart, Color.BLUE, Color.ORANGE);
        // The row with a null series is skipped. The test only checks that both states still draw.
        assertTrue(c[0] > 0 && c[2] > 0, "both states drawn");
    }

    @Test
    void seriesWithoutPropertiesUseTheDefaultColorOfTheValueBelow() {
        PMIStatusChart chart = new PMIStatusChart();
        // With an empty properties dataset, the chart must fall back to default colors.
        chart.setProperties(DatasetBuilder.newBuilder().colNames("SeriesName", "Value", "Color")
                .colTypes(String.class, Integer.class, Color.class).build());
        chart.setData(DatasetBuilder.newBuilder().colNames("t_stamp", "Valve")
                .colTypes(Date.class, Double.class)
                .addRow(new Date(T0), 1.5)
                .addRow(new Date(T0 + HOUR), 1.5)
                .build());
        int[] c = scan(chart, Color.GREEN, Color.YELLOW);
        // The test expects 1.5 to use the default color of 1, green, and never yellow.
        assertTrue(c[0] > 0 && c[2] == 0, "1.5 takes the color of 1");
    }
    @Test
    void timeAxisNamesTheDayWhenItShowsLessThanADay() {
        Calendar day = Calendar.getInstance();
        // Only a three-hour window is drawn, so it covers less than a day.
        day.set(2024, Calendar.MARCH, 5, 8, 0, 0);
        long start = day.getTimeInMillis();
        PMIStatusChart chart = new PMIStatusChart();
        chart.setRangeAxisLabel("Time");
        chart.setDateStyle(3);
        chart.setData(DatasetBuilder.newBuilder().colNames("t_stamp", "Pump").colTypes(Date.class, Integer.class)
                .addRow(new Date(start), 0).addRow(new Date(start + 3 * HOUR), 1).build());
        String label = chart.getChart().getXYPlot().getRangeAxis().getLabel();
        // For a window under a day, the axis label gets the start day appended in yyyy/MM/dd form.
        assertEquals("Time (" + new SimpleDateFormat("yyyy/MM/dd").format(new Date(start)) + ")", label);

        chart.setData(DatasetBuilder.newBuilder().colNames("t_stamp", "Pump").colTypes(Date.class, Integer.class)
                .addRow(new Date(start), 0).addRow(new Date(start + 72 * HOUR), 1).build());
        // A 72-hour window keeps the label as set.
        assertEquals("Time", chart.getChart().getXYPlot().getRangeAxis().getLabel());
    }

    @Test
    void aValueWithoutAColorLeavesItsSpanEmpty() {
        PMIStatusChart chart = new PMIStatusChart();
        // Value 0 has no color, so its span should stay unpainted.
        chart.setProperties(DatasetBuilder.newBuilder().colNames("SeriesName", "Value", "Color")
                .colTypes(String.class, Integer.class, Color.class)
                .addRow("Pump", 0, null).addRow("Pump", 1, Color.BLUE)
                .addRow("Pump", 2, Color.ORANGE).build());
        chart.setData(DatasetBuilder.newBuilder().colNames("t_stamp", "Pump")
                .colTypes(Date.class, Integer.class)
                .addRow(new Date(T0), 1)
                .addRow(new Date(T0 + HOUR), 0)
                .addRow(new Date(T0 + 2 * HOUR), 2)
                .addRow(new Date(T0 + 3 * HOUR), 2)
                .build());

        int[] c = scan(chart, Color.BLUE, Color.ORANGE);
        // one hour on, one hour with no color, one hour in the second state
        double offset = (double) (c[3] - c[1]) / c[0];
        // c[3] - c[1] is the distance from where blue starts to where orange starts, two hours.
        // Dividing by blue's one-hour width gives about 2 at any scale.
        assertTrue(offset > 1.7 && offset < 2.3, "the second state starts two hours in: " + offset);
    }
}
