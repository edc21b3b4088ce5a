/*
 * Shows a touchscreen keyboard dialog whose key rows, system-key labels and title come from a
 * KeyboardLayout. The superclass builds the dialog, then the constructor applies the starting
 * layout. When switching is allowed and more than one layout is known, it also adds a combo box of
 * layout names below the key panel, and picking an entry reapplies the layout. The label overrides
 * use the superclass labels while no layout is set, and the static showAlphaNumericDialog methods
 * build, place and show the dialog and then return its result.
 */
package com.garvozo.vision.client.touchscreen;

import com.garvozo.factorypmi.application.components.touchscreen.AlphaNumericKeypadDialog;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout;
import com.garvozo.ignition.common.i18n.keyboard.SystemKey;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * The on-screen keyboard with the keys of a keyboard layout: the layout's key rows (each key with
 * its shifted text), and its labels for the system keys. When switching is allowed and more than one layout is
 * known, a chooser below the keys changes the layout while typing.
 */
public class InternationalKeypadDialog extends AlphaNumericKeypadDialog {

    /**
     * The layout last passed to applyLayout, possibly null; getKeyboardLayout and the label
     * overrides read it.
     */
    private KeyboardLayout layout;

    protected InternationalKeypadDialog(Window owner, String initial, int fontSize, boolean password,
                                        KeyboardLayout layout, boolean allowLayoutSwitching) {
        super(owner, initial, fontSize, password);
        // Runs after the superclass constructor has returned, so applyLayout works on the keyPanel
        // and shiftButton the superclass provides.
        applyLayout(layout);
        List<KeyboardLayout> all = KeyboardLayoutManager.getAllLayouts();
        if (allowLayoutSwitching && all.size() > 1) {
            // Items are layout names, not layout objects; the renderer below shows each name's
            // title instead.
            JComboBox<String> chooser = new JComboBox<>();
            chooser.setName("keyboard-layout");
            for (KeyboardLayout l : all) {
                chooser.addItem(l.name());
            }
            // With a null starting layout the combo box keeps its own default selection.
            if (layout != null) {
                chooser.setSelectedItem(layout.name());
            }
            chooser.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    // Each name is looked up again; if the lookup gives null, the raw name is
                    // shown.
                    KeyboardLayout l = KeyboardLayoutManager.get((String) value);
                    return super.getListCellRendererComponent(list, l == null ? value : l.title(), index, isSelected, cellHasFocus);
                }
            });
            // Registered after setSelectedItem above, so setting the initial selection does not
            // reapply the layout.
            chooser.addActionListener(e -> applyLayout(KeyboardLayoutManager.get((String) chooser.getSelectedItem())));
            JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            south.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
            south.add(chooser);
            // The chooser goes into the SOUTH position of keyPanel's parent container.
            keyPanel.getParent().add(south, java.awt.BorderLayout.SOUTH);
        }
    }

    /**
     * Uses the layout's keys; a null layout, or one with no key rows, keeps the plain US keys.
     */
    protected void applyLayout(KeyboardLayout layout) {
        this.layout = layout;
        // A layout with no rows still gets its shift label and title applied below; only the keys
        // fall back to the defaults.
        if (layout != null && !layout.rows().isEmpty()) {
            List<List<String>> plain = new ArrayList<>();
            List<List<String>> shifted = new ArrayList<>();
            // Splits each key into its plain and shifted text, keeping row and position, e.g. a
            // row of keys a/A and b/B yields [a, b] and [A, B].
            for (List<KeyboardLayout.Key> row : layout.rows()) {
                List<String> p = new ArrayList<>();
                List<String> s = new ArrayList<>();
                for (KeyboardLayout.Key key : row) {
                    p.add(key.text());
                    s.add(key.shifted());
                }
                plain.add(p);
                shifted.add(s);
            }
            setLayoutRows(plain, shifted);
        } else {
            setLayoutRows(DEFAULT_ROWS, DEFAULT_SHIFT_ROWS);
        }
        // With a null layout the shift text and title keep their previous values, so switching to
        // no layout does not reset them.
        if (layout != null) {
            shiftButton.setText(layout.label(SystemKey.SHIFT, "Shift"));
            setTitle(layout.title() == null ? "Keyboard" : layout.title());
        }
    }

    public KeyboardLayout getKeyboardLayout() {
        return layout;
    }

    @Override
    protected String spaceLabel() {
        // The second argument of label is the text used when the layout defines none for that key,
        // here the superclass label.
        return layout == null ? super.spaceLabel() : layout.label(SystemKey.SPACE, super.spaceLabel());
    }

    @Override
    protected String backspaceLabel() {
        return layout == null ? super.backspaceLabel() : layout.label(SystemKey.BACKSPACE, super.backspaceLabel());
    }

    @Override
    protected String cancelLabel() {
        return layout == null ? super.cancelLabel() : layout.label(SystemKey.CANCEL, super.cancelLabel());
    }

    @Override
    protected String submitLabel() {
        return layout == null ? super.submitLabel() : layout.label(SystemKey.SUBMIT, super.submitLabel());
    }

    /**
     * Shows the keyboard with the layout of the user's language, switching allowed.
     */
    public static String showAlphaNumericDialog(Component parent, String initial, int fontSize, boolean password) {
        // Switching is allowed here, but the chooser still appears only when more than one layout
        // is known.
        return showAlphaNumericDialog(parent, initial, fontSize, password,
                KeyboardLayoutManager.INSTANCE.getLayoutForPreferredLocale(), true);
    }

    /**
     * Shows the keyboard modally with the given layout and returns the text entered, or null when
     * cancelled.
     */
    public static String showAlphaNumericDialog(Component parent, String initial, int fontSize, boolean password,
                                                KeyboardLayout layout, boolean allowLayoutSwitching) {
        InternationalKeypadDialog dialog = new InternationalKeypadDialog(ownerFor(parent), initial, fontSize, password,
                layout, allowLayoutSwitching);
        dialog.placeOn(parent);
        // The dialog is shown modally, so setVisible returns only after it closes and getResult
        // reads the final entry.
        dialog.setVisible(true);
        return dialog.getResult();
    }
}
