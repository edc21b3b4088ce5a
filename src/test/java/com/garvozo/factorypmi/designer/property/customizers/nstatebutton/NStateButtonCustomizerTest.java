/*
 * Puts two fresh multi-state buttons under one customizer, edits a state's selected text, adds a
 * state through the customizer's own panels and then commits. Panels are found by their titled
 * borders and controls by a depth-first search of the Swing tree. All UI work runs on the event
 * dispatch thread through invokeAndWait. The test checks that the first button's states stay
 * untouched until tryCommit, and that both buttons then have four states carrying the edits.
 */
package com.garvozo.factorypmi.designer.property.customizers.nstatebutton;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.factorypmi.application.components.PMINStateButton;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.TestDesignerContext;
import com.garvozo.ignition.common.Dataset;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The multi-state button customizer edits a copy of the button and writes its states to every
 * selected button when committed.
 */
class NStateButtonCustomizerTest {

    @BeforeAll
    static void startClient() {
        TestDesignerContext.startClient();
    }

    /**
     * Depth-first search that collects every descendant of the given type, in component order and
     * including nested matches; the root itself is not tested.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Returns the first component whose border is a TitledBorder with exactly this title, and
     * fails the test if there is none.
     */
    private static JComponent titled(Container root, String title) {
        for (JComponent c : find(root, JComponent.class)) {
            if (c.getBorder() instanceof TitledBorder && title.equals(((TitledBorder) c.getBorder()).getTitle())) {
                return c;
            }
        }
        throw new AssertionError("no panel " + title);
    }

    @Test
    void editsACopyAndWritesItsStatesToEverySelectedButton() throws Exception {
        PMINStateButton first = new PMINStateButton();
        PMINStateButton second = new PMINStateButton();
        // As the designer does for a component dropped from the palette: it gets its three states.
        first.initialize();
        second.initialize();
        // Kept to show that the button is not edited in place before the commit.
        Dataset before = first.getStates();
        NStateButtonCustomizer customizer = new NStateButtonCustomizer();
        // The customizer gets a designer context, built from a fresh designer and an empty module
        // map, before setObjects is called.
        customizer.setContext(TestDesignerContext.withModule(new VisionDesignerImpl(), new HashMap<>()));
        List<Object> selection = new ArrayList<>();
        selection.add(first);
        selection.add(second);

        EventQueue.invokeAndWait(() -> {
            customizer.setObjects(selection);
            // The second state ("Off", value 0) gets a new selected text.
            find(titled(customizer, "States"), JTable.class).get(0).setRowSelectionInterval(1, 1);
            find(titled(customizer, "Selected Style"), JTextField.class).get(0).setText("Stopped");
            // A new state takes the highest value plus one.
            find(find(titled(customizer, "States"), JToolBar.class).get(0), JButton.class).get(0).doClick();
        });
        // An empty task queued behind the edits returns only after events they posted have run, so
        // the model is settled before the assertion.
        EventQueue.invokeAndWait(() -> { });

        assertEquals(before, first.getStates(), "the button is unchanged until the commit");

        EventQueue.invokeAndWait(customizer::tryCommit);

        for (PMINStateButton button : new PMINStateButton[]{first, second}) {
            Dataset states = button.getStates();
            // Three initial states plus the added one give four rows. Row 1 carries the new
            // selected text and keeps its unselected text, and row 3, the added state, has value
            // 3, one above the highest initial value.
            assertEquals(4, states.getRowCount());
            assertEquals("Stopped", states.getValueAt(1, "selectedText"));
            assertEquals("Off", states.getValueAt(1, "unselectedText"));
            assertEquals(3, states.getValueAt(3, "value"));
        }
    }
}
