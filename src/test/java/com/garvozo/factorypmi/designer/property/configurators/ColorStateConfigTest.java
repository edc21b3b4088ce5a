/*
 * A single Swing test shows a ColorStateConfig in a frame, with a one-row colour table mapping 0
 * to white, opens that row's colour editor with a synthetic double click, picks blue in the
 * editor's colour chooser dialog, and confirms the popup before checking the row. Steps that open
 * a window are started with invokeLater, and the windows are then found by polling with await
 * through the two helpers, which scan every AWT window. The frame is disposed in a finally block.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.await;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.find;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The colour map configurator: a row's colour is edited in a popup, where the colour chooser's pick is kept. */
class ColorStateConfigTest {

    @Test
    void aRowTakesTheColourPickedInThePopupsChooser() throws Exception {
        TreeMap<Number, ColorState> states = new TreeMap<>();
        states.put(0, new ColorState(Color.WHITE));
        ColorStateTable table = new ColorStateTable();
        table.setStates(states);
        // The table is set on the config after the config is added to the frame.
        ColorStateConfig config = new ColorStateConfig(null);
        JFrame frame = onEdt(() -> {
            JFrame f = new JFrame("colour map");
            f.add(config);
            config.setColorStateTable(table);
            f.setSize(500, 300);
            f.setVisible(true);
            return f;
        });
        try {
            await(frame::isShowing);
            // a double click on the row's colour opens its editor in a popup
            onEdt(() -> {
                JTable states1 = find(config, JTable.class);
                // Column 1 is the row's colour cell; the event's click count of 2 makes it a
                // double click.
                states1.changeSelection(0, 1, false, false);
                Rectangle cell = states1.getCellRect(0, 1, true);
                states1.dispatchEvent(new MouseEvent(states1, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1));
                return null;
            });
            await(() -> shownColorEditor() != null);
            ColorEditor main = shownColorEditor();

            // its chooser picks blue
            EventQueue.invokeLater(() -> find(main, JButton.class).doClick());
            await(() -> chooser() != null);
            onEdt(() -> {
                JOptionPane pane = find(chooser(), JOptionPane.class);
                JColorChooser colors = find(pane, JColorChooser.class);
                // the user clicks in the chooser
                colors.dispatchEvent(new MouseEvent(colors, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    5, 5, 1, false, MouseEvent.BUTTON1));
                colors.setColor(Color.BLUE);
                // Setting the option pane's value to OK_OPTION closes its dialog, as pressing its
                // OK button would.
                pane.setValue(JOptionPane.OK_OPTION);
                return null;
            });
            // Waits for both the chooser dialog to close and the popup's editor to hold blue.
            await(() -> chooser() == null && Color.BLUE.equals(main.getSelectedColor()));

            // the popup is still open; its OK button applies the pick to the row
            assertTrue(main.isShowing(), "the popup stays open while the colour is picked");
            onEdt(() -> {
                // The OK button searched for is in the editor's parent, the popup, not in the
                // chooser dialog that has already closed.
                find(main.getParent(), JButton.class, b -> "OK".equals(b.getText())).doClick();
                return null;
            });
            // The table read back from the config has blue as the main colour of the entry keyed
            // 0.
            assertEquals(Color.BLUE, config.getColorStateTable().getStates().get(0).getMainColor());
        } finally {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        }
    }

    /** The colour editor on screen (the popup's), if any. */
    private static ColorEditor shownColorEditor() {
        // Windows that are not showing are skipped, and the first showing editor found is
        // returned; find yields null for a window without one.
        for (Window w : Window.getWindows()) {
            ColorEditor e = w.isShowing() ? find(w, ColorEditor.class) : null;
            if (e != null && e.isShowing()) {
                return e;
            }
        }
        return null;
    }

    /**
     * The first showing dialog that contains a JColorChooser, or null; the test uses it both to
     * wait for the chooser to open and to wait for it to close.
     */
    private static JDialog chooser() {
        return (JDialog) Arrays.stream(Window.getWindows())
            .filter(w -> w instanceof JDialog && w.isShowing() && find(w, JColorChooser.class) != null)
            .findFirst().orElse(null);
    }
}
