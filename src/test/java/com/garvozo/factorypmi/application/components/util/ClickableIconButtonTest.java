/*
 * Checks that the icon buttons fire their action from synthetic left-button press and release
 * events. The right button and a disabled button fire nothing, and a single hold-down arrow click
 * carries no in-progress modifier.
 */
package com.garvozo.factorypmi.application.components.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClickableIconButtonTest {

    private static void click(ClickableIconButton b, int button) {
        long t = System.currentTimeMillis();
        // Press and release share the time, no modifiers, the point (2,2), and a click count of
        // one. They are dispatched straight to the button, so no window is needed.
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, t, 0, 2, 2, 1, false, button));
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, t, 0, 2, 2, 1, false, button));
    }

    @Test
    void pressAndReleaseFiresOneAction() {
        ClickableIconButton b = new ClickableIconButton(null, 2);
        // Gives the button a size so that the point (2,2) lies within its bounds.
        b.setSize(10, 10);
        List<ActionEvent> events = new ArrayList<>();
        b.addActionListener(events::add);

        click(b, MouseEvent.BUTTON1);
        assertEquals(1, events.size());

        // The right button and a disabled button do nothing.
        click(b, MouseEvent.BUTTON3);
        b.setEnabled(false);
        click(b, MouseEvent.BUTTON1);
        assertEquals(1, events.size());
    }

    @Test
    void holdDownArrowFiresOnReleaseWithoutInProgressFlag() {
        HoldDownArrowButton b = new HoldDownArrowButton(10, HoldDownArrowButton.ArrowDirection.UP);
        b.setSize(14, 14);
        List<ActionEvent> events = new ArrayList<>();
        b.addActionListener(events::add);

        click(b, MouseEvent.BUTTON1);
        assertEquals(1, events.size());
        // The mask bit must be clear on the one action a plain click fires.
        assertEquals(0, events.get(0).getModifiers() & HoldDownArrowButton.IN_PROGRESS_MASK);
    }
}
