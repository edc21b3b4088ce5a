/*
 * Tests of the input components, driven as a user would drive them. Each test builds a component,
 * sets its properties, then acts on it by clicking, by typing text and delivering Enter, or by
 * painting into an image. It then checks the component's values and the property changes it fired.
 * The changes helper records one property's new values in firing order, so a test can compare the
 * whole sequence at once. Tests that touch text fields or timed values run on the event dispatch
 * thread through invokeAndWait.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Buttons and inputs acting on a user's action and firing the property changes their event
 * handlers and bindings listen to.
 */
class InputComponentsTest {

    @BeforeAll
    static void clientLocalization() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }

    /**
     * Listens to the named property only and returns the live list. Every event fired after this
     * call appends its new value, so the list's order is the firing order.
     */
    private static List<Object> changes(JComponent c, String property) {
        List<Object> seen = new ArrayList<>();
        c.addPropertyChangeListener(property, e -> seen.add(e.getNewValue()));
        return seen;
    }

    @Test
    void twoStateButtonWritesTheOtherStatesValueAndFollowsTheIndicator() {
        PMI2StateButton b = new PMI2StateButton();
        b.setState1Value(10);
        b.setState2Value(20);
        b.setIndicatorValue(10);
        List<Object> written = changes(b, "controlValue");

        // The indicator reads 10, which is state 1's value, so the click writes the other state's
        // value, 20.
        b.doClick();
        assertEquals(List.of(20), written);
        assertEquals(0, b.getState(), "the state follows the indicator, not the click");

        // An indicator of 20 matches state 2, so the state index becomes 1 and the next click
        // writes 10, appended after the 20.
        b.setIndicatorValue(20);
        assertEquals(1, b.getState());
        b.doClick();
        assertEquals(List.of(20, 10), written);
    }

    @Test
    void toggleButtonAndCheckBoxReportSelectionChanges() {
        PMIToggleButton toggle = new PMIToggleButton();
        List<Object> toggled = changes(toggle, "selected");
        // Two clicks from unselected fire true and then false.
        toggle.doClick();
        toggle.doClick();
        assertEquals(List.of(true, false), toggled);

        PMICheckBox box = new PMICheckBox();
        List<Object> checked = changes(box, "selected");
        box.doClick();
        assertEquals(List.of(true), checked);
    }

    @Test
    void momentaryButtonHoldsTheOnValueForTheOnTime() throws Exception {
        PMIMomentaryButton b = new PMIMomentaryButton();
        b.setOnValue(5);
        b.setOffValue(-1);
        b.setOnTime(50);
        // The latch opens only on the change back to the off value -1, which comes after the 50 ms
        // on time.
        CountDownLatch off = new CountDownLatch(1);
        b.addPropertyChangeListener("value", e -> {
            if (Integer.valueOf(-1).equals(e.getNewValue())) {
                off.countDown();
            }
        });
        // The on value is checked as soon as the click returns. The return to -1 is then awaited
        // through the latch, up to 5 seconds, rather than by sleeping.
        SwingUtilities.invokeAndWait(b::doClick);
        assertEquals(5, b.getValue());
        assertTrue(off.await(5, TimeUnit.SECONDS));
    }

    @Test
    void comboBoxSelectionFiresValueAndLabel() {
        PMIComboBox c = new PMIComboBox();
        c.setData(DatasetBuilder.newBuilder().colNames("Value", "Label").colTypes(Integer.class, String.class)
                .addRow(7, "Seven").addRow(9, "Nine").build());
        List<PropertyChangeEvent> seen = new ArrayList<>();
        // Listens to every property, so the value and label events are both caught. anyMatch
        // allows for other events fired by the same selection.
        c.addPropertyChangeListener(seen::add);

        // Index 1 is the row (9, "Nine").
        c.setSelectedIndex(1);
        assertEquals(9, c.getSelectedValue());
        assertTrue(seen.stream().anyMatch(e -> e.getPropertyName().equals("selectedValue") && e.getNewValue().equals(9)));
        assertTrue(seen.stream().anyMatch(e -> e.getPropertyName().equals("selectedLabel") && e.getNewValue().equals("Nine")));
    }

    @Test
    void comboBoxValueSetBeforeItsRowArrivesShowsTheRowsLabel() {
        PMIComboBox c = new PMIComboBox();
        c.setSelectionMode(PMIComboBox.MODE_STRICT);
        // Strict mode is set first. The value 9 must survive the data's arrival, and its label
        // must be looked up from the row once the row exists.
        c.setSelectedValue(9); // a binding's value, before the options' query returned
        c.setData(DatasetBuilder.newBuilder().colNames("Value", "Label")
                .colTypes(Integer.class, String.class).addRow(7, "Seven").addRow(9, "Nine").build());

        assertEquals(9, c.getSelectedValue());
        assertEquals("Nine", c.getSelectedLabel());
    }

    @Test
    void formattedFieldWithoutAPatternTakesACommittedValue() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            PMIFormattedTextField f = new PMIFormattedTextField();
            // With no pattern set, the text is taken as it is, both as the shown text and as the
            // committed value.
            f.setCommittedValue("Line 4");
            assertEquals("Line 4", f.getText());
            assertEquals("Line 4", f.getCommittedValue());
        });
    }

    @Test
    void deferredNumericFieldCommitsTheTypedNumberOnEnter() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            PMINumericTextField f = new PMINumericTextField();
            // With deferred updates, text typed into the field stays uncommitted until Enter.
            // intValue therefore stays 0 after setText.
            f.setDeferUpdates(true);
            List<Object> committed = changes(f, "intValue");
            f.setText("42");
            assertEquals(0, f.getIntValue(), "not committed before Enter");
            pressEnter(f);
            assertEquals(42, f.getIntValue());
            // One commit fires exactly one intValue change, with 42.
            assertEquals(List.of(42), committed);

            f.setText("x"); // not a number: Enter keeps the value and shows it again
            pressEnter(f);
            assertEquals(42, f.getIntValue());
            assertEquals("42", f.getText());

            f.setMode(PMINumericTextField.MODE_DOUBLE); // read at a double's precision, not a float's
            f.setText("77.7");
            pressEnter(f);
            // Exact equality holds because 77.7 is parsed straight to a double. A value read at a
            // float's precision would differ from the literal.
            assertEquals(77.7, f.getDoubleValue());
        });
    }

    @Test
    void aSliderValueAboveItsMaximumIsShownOutOfRange() {
        PMISlider s = new PMISlider();
        s.setSize(200, 50);
        s.setValue(150); // the maximum is 100; no quality set yet
        BufferedImage img = new BufferedImage(200, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        s.paint(g);
        g.dispose();
        // The pixel is one in from the left edge at mid-height. The thresholds, red above 200 and
        // green below 80, accept any strong red.
        Color edge = new Color(img.getRGB(1, 25));
        assertTrue(edge.getRed() > 200 && edge.getGreen() < 80, "the out-of-range overlay's red border, not " + edge);
    }

    @Test
    void disabledButtonsPaint() {
        PMIButton button = new PMIButton();
        button.setText("Start");
        // Both buttons are disabled through setComponentEnabled before painting, so the disabled
        // paint path is the one exercised.
        button.setComponentEnabled(false);
        PMIToggleButton toggle = new PMIToggleButton();
        toggle.setText("Pump");
        toggle.setComponentEnabled(false);
        for (JComponent b : List.of(button, toggle)) {
            b.setSize(100, 30);
            BufferedImage img = new BufferedImage(100, 30, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            b.paint(g);
            g.dispose();
            // Each button is painted into its own 100 by 30 image. Afterwards the client property
            // must be absent, so painting leaves nothing set on the component.
            assertNull(b.getClientProperty("Synthetica.background.alpha"),
                b.getClass().getSimpleName() + ": the look's alpha is restored");
        }
    }

    /** Enter as the field's key listeners get it (key events reach only the focus owner). */
    private static void pressEnter(JComponent c) {
        // Modifiers are 0 and the key char is a newline. Only keyPressed is delivered, so a
        // listener acting on keyTyped or keyReleased would not see this Enter.
        KeyEvent enter = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
        for (KeyListener l : c.getKeyListeners()) {
            l.keyPressed(enter);
        }
    }
}
