/*
 * Tests the rolling buffer behind LiveChartHelper's monitor. Points are appended through its
 * addPoint method, and the test checks their order, change events only when asked, and that the
 * oldest points drop out once the buffer is full.
 */
package com.garvozo.factorypmi.application.components.chart.livechart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import javax.swing.JLabel;

import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;

class LiveChartHelperTest {

    /** Appends a point the way the monitor's buffer is fed. */
    private static void append(XYDataset buffer, long time, double value, boolean notify) throws Exception {
        // addPoint is not on XYDataset, so it is found on the runtime class. setAccessible lets
        // the test call it whatever its access level.
        Method add = buffer.getClass().getDeclaredMethod("addPoint", long.class, double.class, boolean.class);
        add.setAccessible(true);
        add.invoke(buffer, time, value, notify);
    }

    @Test
    void appendedValuesAreKeptInOrderAndTheOldestDropOutWhenFull() throws Exception {
        LiveChartHelper.LiveChartMonitor monitor = LiveChartHelper.initLiveChart(new JLabel());
        XYDataset buffer = monitor.dataset;
        int[] changes = {0};
        // The counter is held in a one-element array so the lambda can increment it.
        buffer.addChangeListener((DatasetChangeEvent e) -> changes[0]++);

        append(buffer, 1000, 1.5, true);
        // This append passes false, so it must not fire a change event.
        append(buffer, 2000, 2.5, false);
        assertEquals(2, buffer.getItemCount(0));
        assertEquals(1000L, buffer.getX(0, 0).longValue());
        assertEquals(2.5, buffer.getYValue(0, 1));
        assertEquals(1, changes[0], "only a notifying append fires a change");

        // the buffer holds 500 slots and keeps one free, so at most 499 points stay
        for (int i = 3; i <= 600; i++) {
            append(buffer, i * 1000L, i, false);
        }
        // Times 1000 through 600000 were appended, 600 points in all. Only the last 499 stay, so
        // the oldest x is (600 - 499 + 1) * 1000 = 102000 and index 498 holds 600.
        assertEquals(499, buffer.getItemCount(0));
        assertEquals(102_000L, buffer.getX(0, 0).longValue());
        assertEquals(600.0, buffer.getYValue(0, 498));
    }
}
