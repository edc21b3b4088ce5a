/*
 * Checks that a thermometer passes its value and overall range to its plot, and that setting the
 * low above the high pushes the high to one unit above the low.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PMIThermometerTest {

    @Test
    void showsTheValueWithinTheOverallRange() {
        PMIThermometer t = new PMIThermometer();
        t.setOverallLow(-20);
        t.setOverallHigh(40);
        t.setValue(21.5);
        assertEquals(21.5, t.plot.getDataset().getValue().doubleValue());
        assertEquals(-20.0, t.plot.getLowerBound());
        assertEquals(40.0, t.plot.getUpperBound());
    }

    @Test
    void aLowAboveTheHighMovesTheHighOneUnitAbove() {
        PMIThermometer t = new PMIThermometer();
        // The default high is below 150, so it moves to 150 + 1 = 151, and the plot's upper bound
        // follows.
        t.setOverallLow(150);
        assertEquals(150.0, t.getOverallLow());
        assertEquals(151.0, t.getOverallHigh());
        assertEquals(151.0, t.plot.getUpperBound());
    }
}
