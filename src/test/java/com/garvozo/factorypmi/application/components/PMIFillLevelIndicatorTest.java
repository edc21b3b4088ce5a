/*
 * Paints fill level indicators into images and checks single pixels: red foreground marks the
 * filled part and white background the rest, with gradient and percent text off so each pixel is
 * one plain color. A last test checks that the moving analog indicator's lolo alarm state follows
 * its values, not its setter.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class PMIFillLevelIndicatorTest {

    /**
     * Paints at the component's own size, so it must be sized first.
     */
    private static BufferedImage paint(PMIFillLevelIndicator c) {
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        c.paint(g);
        g.dispose();
        return img;
    }

    /**
     * No gradient and no percent text, so sampled pixels are exactly red or white.
     */
    private static PMIFillLevelIndicator indicator(int w, int h, double value) {
        PMIFillLevelIndicator c = new PMIFillLevelIndicator();
        c.setSize(w, h);
        c.setGradient(false);
        c.setShowPercent(false);
        c.setForeground(Color.RED);
        c.setBackground(Color.WHITE);
        c.setValue(value);
        return c;
    }

    @Test
    void levelGrowsFromTheSideTheOrientationNames() {
        // Value 25 in a 100 pixel bar: y 90 near the bottom is filled, y 60 is not; top to bottom
        // flips that, and right to left fills from the right edge.
        PMIFillLevelIndicator c = indicator(20, 100, 25);
        BufferedImage img = paint(c);
        assertEquals(Color.RED.getRGB(), img.getRGB(10, 90));
        assertEquals(Color.WHITE.getRGB(), img.getRGB(10, 60));

        c.setOrientation(PMIFillLevelIndicator.ORIENTATION_TOP_TO_BOTTOM);
        img = paint(c);
        assertEquals(Color.RED.getRGB(), img.getRGB(10, 10));
        assertEquals(Color.WHITE.getRGB(), img.getRGB(10, 90));

        c = indicator(100, 20, 25);
        c.setOrientation(PMIFillLevelIndicator.ORIENTATION_RIGHT_TO_LEFT);
        img = paint(c);
        assertEquals(Color.RED.getRGB(), img.getRGB(90, 10));
        assertEquals(Color.WHITE.getRGB(), img.getRGB(10, 10));
    }

    @Test
    void levelIsTheValueAsAShareOfTheCapacity() {
        // Capacity 50: value 0 leaves even y 98 white, 25 fills the lower half (y 55 red, y 45
        // white), and 50 reaches y 1.
        PMIFillLevelIndicator c = indicator(20, 100, 0);
        c.setCapacity(50);
        assertEquals(Color.WHITE.getRGB(), paint(c).getRGB(10, 98));
        c.setValue(25);
        BufferedImage img = paint(c);
        assertEquals(Color.RED.getRGB(), img.getRGB(10, 55));
        assertEquals(Color.WHITE.getRGB(), img.getRGB(10, 45));
        c.setValue(50);
        assertEquals(Color.RED.getRGB(), paint(c).getRGB(10, 1));
    }

    @Test
    void movingAnalogIndicatorsLoloAlarmStaysComputedFromTheValue() {
        // Process value 50 lies above the lolo limit 10, so setting the flag to true must not
        // stick.
        MovingAnalogIndicator c = new MovingAnalogIndicator();
        c.setLoloAlarm(10d);
        c.setProcessValue(50d);
        c.setLoloAlarmActive(true);
        assertFalse(c.isLoloAlarmActive());
    }
}
