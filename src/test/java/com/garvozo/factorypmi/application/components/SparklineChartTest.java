/*
 * Feeds sparkline charts short time series and checks the summary values they derive. It checks
 * that bad-quality, NaN and null points are left out of those values. It also checks that the
 * painted line and the last-value marker land in the image.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SparklineChartTest {

    @BeforeAll
    static void client() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }

    /**
     * A fixed start time keeps the rows' timestamps the same on every run.
     */
    private static final long T0 = 1_700_000_000_000L;

    private static BasicDataset data(Object... values) {
        DatasetBuilder b = DatasetBuilder.newBuilder().colNames("t_stamp", "value").colTypes(Date.class, Double.class);
        for (int i = 0; i < values.length; i++) {
            // Rows are one minute apart, and each value, null included, is passed to the row as
            // given.
            b.addRow(new Date(T0 + i * 60_000L), values[i]);
        }
        return b.build();
    }

    @Test
    void drawsTheLineAndMarksTheLastValue() {
        SparklineChart spark = new SparklineChart();
        spark.setSize(200, 50);
        // A blue line and a red 8 px marker, so each can be told apart in the pixels.
        spark.setForeground(Color.BLUE);
        spark.setLastMarkerColor(Color.RED);
        spark.setLastMarkerSize(8);
        spark.setData(data(10.0, 30.0, 20.0, 40.0));

        assertEquals(10.0, spark.getFirstValue());
        assertEquals(40.0, spark.getLastValue());
        assertEquals(40.0, spark.getMaxValue());

        // A TYPE_INT_RGB image starts black and is not filled here, so the checks look for the red
        // marker and a bluish pixel against black.
        BufferedImage img = new BufferedImage(200, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        spark.paint(g);
        g.dispose();
        // the last value is the highest: its marker sits in the top right corner
        assertEquals(Color.RED.getRGB(), img.getRGB(196, 4));
        boolean line = false;
        // Scans the middle column for any pixel strong in blue and weak in red, wherever the line
        // crosses it.
        for (int y = 0; y < 50; y++) {
            Color c = new Color(img.getRGB(100, y));
            line |= c.getBlue() > 150 && c.getRed() < 100;
        }
        assertTrue(line);
    }

    @Test
    void badQualityAndNaNValuesAreLeftOut() {
        SparklineChart spark = new SparklineChart();
        BasicDataset ds = data(5.0, 99.0, Double.NaN, 7.0);
        // Row 1's value of 99 is marked bad; if it were kept, it would be the maximum instead of
        // 7.
        ds.setQualityAt(1, 1, QualityCode.Bad);
        spark.setData(ds);
        assertEquals(7.0, spark.getMaxValue());
        assertEquals(5.0, spark.getMinValue());
        assertEquals(7.0, spark.getLastValue());
    }

    @Test
    void rowsWithoutAValidValueClearTheStatistics() {
        SparklineChart spark = new SparklineChart();
        spark.setData(data(5.0, 7.0));
        // The second dataset has no usable value, so the statistics set by the first must be
        // cleared rather than kept.
        spark.setData(data(null, Double.NaN));
        assertNull(spark.getMinValue());
        assertNull(spark.getMaxValue());
        assertNull(spark.getFirstValue());
        assertNull(spark.getLastValue());
    }
}
