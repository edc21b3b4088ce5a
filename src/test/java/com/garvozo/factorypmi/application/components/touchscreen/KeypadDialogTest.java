/*
 * Tests the touchscreen numeric and alphanumeric keypad dialogs by finding their keys by component
 * name and clicking them, then checking the text shown and the result returned. Each dialog test
 * builds a dialog on the event thread, presses a sequence of named keys, asserts, and disposes the
 * dialog. The before-each assumption skips every test when there is no display, including the
 * static parse checks at the end of the second test.
 */
package com.garvozo.factorypmi.application.components.touchscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.math.BigDecimal;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KeypadDialogTest {

    @BeforeEach
    void needsDisplay() {
        // A failed assumption marks the test skipped rather than failed, so headless builds still
        // pass.
        assumeFalse(GraphicsEnvironment.isHeadless(), "keypad dialogs need a display");
    }

    /**
     * Depth-first search through the whole component tree; returns the first button whose
     * component name equals the key name, or null if none does.
     */
    static AbstractButton key(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && name.equals(child.getName())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = key((Container) child, name);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    static void press(Container c, String... names) {
        for (String n : names) {
            // A misspelt key name gives null here and so a NullPointerException, which fails the
            // test. Each click runs on the event thread, so one key's effect is in place before
            // the next key is pressed.
            key(c, n).doClick();
        }
    }

    @Test
    void numericKeypadReturnsTheNumberInTheInitialType() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            NumericKeypadDialog d = new NumericKeypadDialog(null, 7, 14, false);
            // An Integer starts as its text and has no decimal point.
            assertEquals("7", d.getText());
            assertFalse(d.decimalKey.isEnabled());
            // Trace: "7", backspace gives "", then "4", "42", sign gives "-42", and enter parses
            // it.
            press(d.getContentPane(), "key-backspace", "key-4", "key-2", "key-sign", "key-enter");
            // The int is boxed to an Integer, so this also checks that the result kept the initial
            // value's type: a Long or Double -42 would not be equal.
            assertEquals(-42, d.getResult());
            d.dispose();

            NumericKeypadDialog dbl = new NumericKeypadDialog(null, 2.0, 14, true);
            // Trace: clear, "1", "1.", "1.5", then a second point press that must not spoil the
            // number, since the expected result is the Double 1.5.
            press(dbl.getContentPane(), "key-clear", "key-1", "key-point", "key-5", "key-point", "key-enter");
            assertEquals(1.5, dbl.getResult());
            dbl.dispose();
        });
    }

    @Test
    void numericKeypadRejectsEmptyAndOutOfRangeAndCancels() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            NumericKeypadDialog d = new NumericKeypadDialog(null, (short) 1, 14, false);
            press(d.getContentPane(), "key-9", "key-9", "key-9", "key-9", "key-9", "key-enter");
            // 199999 is no Short: the keypad stays open, emptied, with no result.
            assertNull(d.getResult());
            assertEquals("", d.getText());
            // Cancel after a rejected enter still leaves no result.
            press(d.getContentPane(), "key-cancel");
            assertNull(d.getResult());
            d.dispose();
        });
        // These static parse checks need no dialog, so they run off the event thread. A lone sign
        // is no number, and the surrounding spaces are trimmed. BigDecimal equality compares scale
        // too, so the result must be exactly 3.25 with two places.
        assertThrows(NumberFormatException.class, () -> NumericKeypadDialog.parse("-", Double.class));
        assertEquals(new BigDecimal("3.25"), NumericKeypadDialog.parse(" 3.25 ", BigDecimal.class));
    }

    @Test
    void numericKeypadOpensOnAFieldThatHoldsNaN() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            NumericKeypadDialog d = new NumericKeypadDialog(null, Double.NaN, 14, false);
            // Clear drops the NaN text, so the result is the Double 3.0.
            press(d.getContentPane(), "key-clear", "key-3", "key-enter");
            assertEquals(3.0, d.getResult());
            d.dispose();
        });
    }

    @Test
    void numericKeypadHasNoEmptyRowBelowItsKeys() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            NumericKeypadDialog d = new NumericKeypadDialog(null, 5, 14, false);
            d.pack();
            AbstractButton enter = key(d.getContentPane(), "key-enter");
            // After pack, the enter key's bottom edge must meet its parent's bottom edge, so its
            // row is the last one and no gap follows it.
            assertEquals(enter.getParent().getHeight(), enter.getY() + enter.getHeight());
            d.dispose();
        });
    }

    @Test
    void keyboardTypesWithShiftOnceAndCapsLock() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AlphaNumericKeypadDialog d = new AlphaNumericKeypadDialog(null, "x", 12, false);
            Container c = d.getContentPane();
            // Trace: "x", backspace gives "", shift then h gives "H", i gives "i" because shift
            // applies only once, space, then shift and 1 give "!".
            press(c, "key-backspace", "key-shift", "key-h", "key-i", "key-space", "key-shift", "key-1");
            assertEquals("Hi !", ((JTextField) d.field).getText());
            // With caps lock on, a and b both come out upper case, and enter returns the whole
            // text "Hi !AB".
            press(c, "key-caps", "key-a", "key-b", "key-enter");
            assertEquals("Hi !AB", d.getResult());
            d.dispose();
        });
    }

    @Test
    void showAlphaNumericDialogReturnsNullWhenCancelled() throws Exception {
        // The Swing timer repeats every 300 ms on the event thread while the modal dialog runs its
        // own event loop. It types into any showing keypad and then cancels, so the edit must not
        // reach the result.
        Timer t = new Timer(300, e -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof AlphaNumericKeypadDialog && w.isShowing()) {
                    press(((AlphaNumericKeypadDialog) w).getContentPane(), "key-z", "key-cancel");
                }
            }
        });
        t.start();
        // shown on the event thread, as a touched component shows it: a modal dialog shown from
        // another thread can miss being closed when it is answered at once
        String[] result = {"not shown"};
        try {
            // The call blocks inside the modal loop until the timer cancels the dialog.
            SwingUtilities.invokeAndWait(() -> result[0] = AlphaNumericKeypadDialog.showAlphaNumericDialog(null, "abc", 12, true));
        } finally {
            // Stopped in finally so the timer cannot keep pressing keys in later tests.
            t.stop();
        }
        assertNull(result[0]);
    }
}
