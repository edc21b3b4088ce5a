/*
 * Checks the sample each waveform of a signal generator emits per tick, with the range set to 0 to
 * 100 and four values per period. The helper calls the tick handler directly and records the value
 * each listener call sees.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PMISignalGeneratorTest {

    private static List<Double> samples(int type, int n) {
        PMISignalGenerator g = new PMISignalGenerator();
        g.setSignalType(type);
        g.setLower(0);
        g.setUpper(100);
        g.setValuesPerPeriod(4);
        List<Double> seen = new ArrayList<>();
        g.addActionListener(e -> seen.add(g.getValue()));
        for (int i = 0; i < n; i++) {
            g.actionPerformed(new ActionEvent(g, ActionEvent.ACTION_PERFORMED, "tick"));
        }
        return seen;
    }

    @Test
    void eachTickEmitsTheNextSampleOfTheWaveform() {
        // Ramp steps by 100 / 4 = 25 and wraps to 0 on the fifth tick. Square holds 0 for half a
        // period and 100 for the other half. Triangle moves 50 per step, up and then back down.
        assertEquals(List.of(0.0, 25.0, 50.0, 75.0, 0.0), samples(PMISignalGenerator.SIGNAL_RAMP, 5));
        assertEquals(List.of(0.0, 0.0, 100.0, 100.0), samples(PMISignalGenerator.SIGNAL_SQUARE, 4));
        assertEquals(List.of(0.0, 50.0, 100.0, 50.0), samples(PMISignalGenerator.SIGNAL_TRIANGLE, 4));
        // Sine starts at the midpoint 50, peaks at 100 a quarter period later and reaches 0 at
        // three quarters, so its phase starts at zero.
        List<Double> sine = samples(PMISignalGenerator.SIGNAL_SINE, 4);
        assertEquals(50.0, sine.get(0), 1e-9);
        assertEquals(100.0, sine.get(1), 1e-9);
        assertEquals(0.0, sine.get(3), 1e-9);
        for (double v : samples(PMISignalGenerator.SIGNAL_RANDOM, 20)) {
            // A delta of 50 around 50 accepts any random sample within 0 to 100.
            assertEquals(50.0, v, 50.0);
        }
    }
}
