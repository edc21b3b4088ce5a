/*
 * Paints radar charts into an offscreen image and checks how far they reach. RadarChart is checked
 * by sampling pixel colors along its spokes. RadarChart2 is checked by asking for tooltips at
 * points worked out from each spoke's angle and from where the value lies between that spoke's min
 * and max.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.garvozo.ignition.common.util.DatasetBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RadarChartTest {

    @BeforeAll
    static void client() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }


    private static BufferedImage paint(JComponent c) {
        // The white fill leaves every pixel the chart does not paint white, so a red pixel can
        // only come from the series.
        c.setSize(210, 210);
        BufferedImage img = new BufferedImage(210, 210, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 210, 210);
        c.paint(g);
        g.dispose();
        return img;
    }

    @Test
    void seriesIsFilledOutToItsValueOnEachSpoke() {
        RadarChart radar = new RadarChart();
        radar.setSeriesConfig(DatasetBuilder.newBuilder()
                .colNames("SeriesName", "FillColor", "StrokeColor", "StrokeWidth")
                .colTypes(String.class, Color.class, Color.class, Float.class)
                .addRow("Actual", Color.RED, Color.RED, 1f).build());
        // four spokes: up, right, down, left; the value reaches 80% of the way up and 20% to the left
        radar.setSeriesData(DatasetBuilder.newBuilder().colNames("SeriesName", "N", "E", "S", "W")
                .colTypes(String.class, Double.class, Double.class, Double.class, Double.class)
                .addRow("Actual", 80.0, 50.0, 50.0, 20.0).build());

        // Each pair of samples brackets the edge of the fill: the first point lies inside the red
        // shape on its spoke, and the second, further out, lies beyond it.
        BufferedImage img = paint(radar);
        // center 105,105, radius 100 less the border inset
        assertEquals(Color.RED.getRGB(), img.getRGB(105, 40));
        assertNotEquals(Color.RED.getRGB(), img.getRGB(105, 20));
        assertEquals(Color.RED.getRGB(), img.getRGB(95, 105));
        assertNotEquals(Color.RED.getRGB(), img.getRGB(70, 105));
    }

    private static String tooltipAt(JComponent c, int x, int y) {
        // The tooltip depends on the pointer position, so a move event at x, y is built and passed
        // to getToolTipText.
        return c.getToolTipText(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
    }

    @Test
    void radar2PlacesEachValueBetweenTheMinAndMaxOfItsSpoke() {
        // Registers the fpmi_client resource bundle under the name fpmi with the test's class
        // loader, before the chart is made.
        BundleUtil.get().addBundle("fpmi", RadarChartTest.class.getClassLoader(), "fpmi_client");
        RadarChart2 radar = new RadarChart2();
        radar.setData(DatasetBuilder.newBuilder().colNames("Value", "Min", "Max")
                .colTypes(Double.class, Double.class, Double.class)
                .addRow(8.0, 0.0, 10.0)
                .addRow(900.0, 0.0, 1000.0)
                .addRow(-2.0, -10.0, 0.0)
                .build());
        // Painting at 210x210 first gives the chart the size that the tooltip positions below are
        // worked out from.
        paint(radar);
        // spoke 1 points up, then every 120 degrees clockwise; center 105,105, radius 100
        assertEquals("Actual Variable 1 = 8", tooltipAt(radar, 105, 25));
        // 900 on a range of 0 to 1000 is 90% along spoke 2, which points 120 degrees clockwise
        // from up: 90 * sin 120 is about 78 px right and 90 * cos 60 is 45 px down.
        assertEquals("Actual Variable 2 = 900", tooltipAt(radar, 105 + 78, 105 + 45));
        // -2 on a range of -10 to 0 is also 80% along; spoke 3, at 240 degrees, puts it about 69
        // px left and 40 px down.
        assertEquals("Actual Variable 3 = -2", tooltipAt(radar, 105 - 69, 105 + 40));
        // the desired shape sits halfway along every spoke
        assertEquals("Desired Variable 1 = 5", tooltipAt(radar, 105, 55));
        // At 105,12, further out than both shapes, the tooltip names the spoke and its min-max
        // range instead.
        assertEquals("Spoke 1 [0-10]", tooltipAt(radar, 105, 12));
    }
}
