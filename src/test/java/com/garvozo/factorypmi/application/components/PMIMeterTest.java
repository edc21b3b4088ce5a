/*
 * Checks PMIMeter, which drives a JFreeChart MeterPlot. Its intervals are the ones whose low is
 * below their high. Meter angle, angle extent and reverse range set where values fall on the dial,
 * checked through valueToAngle. The needle is drawn at the value's angle and stays at the end of
 * the scale when the value runs past it.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.junit.jupiter.api.Test;

class PMIMeterTest {

    /**
     * The cast holds because the meter's chart plot is a MeterPlot.
     */
    private static MeterPlot plot(PMIMeter meter) {
        return (MeterPlot) meter.getChart().getPlot();
    }

    /**
     * Draws the chart on a white 200 by 200 image so single pixels can be checked for the needle
     * color.
     */
    private static BufferedImage paint(PMIMeter meter) {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 200);
        meter.getChart().draw(g, new java.awt.geom.Rectangle2D.Double(0, 0, 200, 200));
        g.dispose();
        return img;
    }

    @Test
    void needleShowsTheValueOnADialSplitIntoItsIntervals() {
        // A 180 degree extent around a meter angle of 90 spans the dial from 180 down to 0
        // degrees. With a 0 to 100 scale, 50 lands at 90 and 75 at 180 − 0.75 × 180 = 45. Interval
        // 3 runs from 0 to 0, so only two intervals are plotted.
        PMIMeter meter = new PMIMeter();
        meter.setMeterAngleExtent(180);
        meter.setMeterAngle(90);
        meter.setInterval1Low(0);
        meter.setInterval1High(50);
        meter.setInterval2Low(50);
        meter.setInterval2High(100);
        meter.setInterval3Low(0);
        meter.setInterval3High(0);
        meter.setValue(75);

        List<?> intervals = plot(meter).getIntervals();
        assertEquals(2, intervals.size(), "an interval whose low is not below its high is not shown");
        assertEquals(50, ((MeterInterval) intervals.get(1)).getRange().getLowerBound());
        // the dial runs from 180 degrees (low) to 0 degrees (high), centered straight up
        assertEquals(180, plot(meter).valueToAngle(0), 1e-9);
        assertEquals(90, plot(meter).valueToAngle(50), 1e-9);
        assertEquals(45, plot(meter).valueToAngle(75), 1e-9);

        // the needle (white on the dark dial) points up and to the right, at 45 degrees
        meter.setNeedleColor(Color.MAGENTA);
        // A magenta needle with stroke size 0 can be found by exact color. A pixel up and to the
        // right of the middle must be needle, and its mirror on the left must not be.
        meter.setNeedleStrokeSize(0);
        BufferedImage img = paint(meter);
        assertEquals(Color.MAGENTA.getRGB(), img.getRGB(130, 70));
        assertTrue(img.getRGB(70, 70) != Color.MAGENTA.getRGB());
    }

    @Test
    void reverseRangeAndMeterAngleMoveTheScale() {
        PMIMeter meter = new PMIMeter();
        meter.setMeterAngleExtent(180);
        meter.setMeterAngle(90);
        // Reversing the range swaps the ends: 0 now sits at 0 degrees and 100 at 180.
        meter.setReverseRange(true);
        assertEquals(0, plot(meter).valueToAngle(0), 1e-9);
        assertEquals(180, plot(meter).valueToAngle(100), 1e-9);

        meter.setReverseRange(false);
        // With the meter angle at 0 the same 180 degree span is centered on 0, so the scale runs
        // from 90 degrees for 0 down to -90 degrees for 100.
        meter.setMeterAngle(0);
        assertEquals(90, plot(meter).valueToAngle(0), 1e-9);
        assertEquals(-90, plot(meter).valueToAngle(100), 1e-9);
    }

    @Test
    void valueOutsideTheBoundsPinsTheNeedleAtTheEnd() {
        PMIMeter meter = new PMIMeter();
        meter.setMeterAngleExtent(180);
        meter.setNeedleColor(Color.MAGENTA);
        meter.setNeedleStrokeSize(0);
        // 250 lies past the scale's high end, so the needle stays at that end. Magenta pixels must
        // all fall in the right part of the image, beyond x 120, with none left of x 80.
        meter.setValue(250);
        BufferedImage img = paint(meter);
        // pinned at the high end: horizontal, pointing right
        int right = 0;
        int left = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                if (img.getRGB(x, y) == Color.MAGENTA.getRGB()) {
                    if (x > 120) {
                        right++;
                    } else if (x < 80) {
                        left++;
                    }
                }
            }
        }
        assertTrue(right > 0 && left == 0, "right " + right + ", left " + left);
    }
}
