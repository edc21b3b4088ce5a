/*
 * Drives a JogShuttle with mouse events dispatched straight to the component, which is sized but
 * never shown. The tests check how the pointer's position around the dial's centre maps onto the
 * value range, and that changes reach the model's listeners.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class JogShuttleTest {

    private static void mouse(JogShuttle s, int id, int x, int y) {
        // Drags carry the button 1 down mask, while presses and releases carry no modifiers; the
        // click count is 1.
        s.dispatchEvent(new MouseEvent(s, id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void draggingAroundTheDialSetsTheAngle() {
        JogShuttle s = new JogShuttle(0, 360, 0);
        s.setSize(200, 200);
        AtomicInteger changes = new AtomicInteger();
        s.getModel().addChangeListener(e -> changes.incrementAndGet());

        // 3 o'clock is a quarter turn, 6 o'clock half, 9 o'clock three quarters.
        mouse(s, MouseEvent.MOUSE_PRESSED, 190, 100);
        assertEquals(90, s.getValue());
        mouse(s, MouseEvent.MOUSE_DRAGGED, 100, 190);
        assertEquals(180, s.getValue());
        mouse(s, MouseEvent.MOUSE_DRAGGED, 10, 100);
        assertEquals(270, s.getValue());
        mouse(s, MouseEvent.MOUSE_RELEASED, 10, 100);
        // The press and the two drags each change the value, so at least three change events
        // arrive. The release ends the adjusting state.
        assertTrue(changes.get() >= 3);
        assertEquals(false, s.getModel().getValueIsAdjusting());
    }

    @Test
    void rangeIsSpreadOverOneTurnAndClamped() {
        JogShuttle s = new JogShuttle(-50, 50, 0);
        s.setSize(100, 100);
        // On a 100 px dial, the point (50, 99) is at 6 o'clock, half a turn, which gives -50 + 100
        // × 0.5 = 0.
        mouse(s, MouseEvent.MOUSE_PRESSED, 50, 99);
        assertEquals(0, s.getValue());
        // 500 is past the maximum, so the value is clamped to 50.
        s.setValue(500);
        assertEquals(50, s.getValue());
    }
}
