/*
 * Edits table cells as plain text in a JTextField and hands the table the text as typed, with no
 * conversion to the column type. A replacement editor delegate records whether a key press started
 * the edit and, if so, clears the field instead of loading the old value. A focus listener stops
 * the edit when focus is lost, or cancels it if stopping fails. In touchscreen mode
 * (touchscreenMode -1) it shows either the native mobile keyboard or the full touchscreen
 * keyboard. On mobile clients the field also requests focus when editing starts.
 */
package com.garvozo.factorypmi.application.components.table;

import com.garvozo.factorypmi.application.script.builtin.ClientSystemUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;
import com.garvozo.vision.api.client.components.touchscreen.KeyboardRequester;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Text cell editor modeled on FormattedCellEditor, except for the differences
 * in the touchscreen and focus logic.
 */
public class TextCellEditor extends DefaultCellEditor {

    private final int touchscreenMode;
    private final JTextField textField;

    public TextCellEditor(Class<?> type, TableColumnAttributes attributes, int touchscreenMode, int clickCountToStart) {
        super(new JTextField());
        this.touchscreenMode = touchscreenMode;
        textField = (JTextField) getComponent();
        setClickCountToStart(clickCountToStart);

        delegate = new DefaultCellEditor.EditorDelegate() {
            boolean editStartedByKeyboard;

            @Override
            public void setValue(Object value) {
                // Runs from super.getTableCellEditorComponent after isCellEditable has set the
                // flag, so a key-started edit begins empty and the typed key becomes the first
                // character; a null value also shows as empty text.
                textField.setText((value != null && !editStartedByKeyboard) ? value.toString() : "");
            }

            @Override
            public Object getCellEditorValue() {
                // The cell value is the raw text, a String whatever the column holds.
                return textField.getText();
            }

            @Override
            public boolean isCellEditable(EventObject anEvent) {
                editStartedByKeyboard = anEvent instanceof KeyEvent;
                return super.isCellEditable(anEvent);
            }
        };

        // Handle auto alignment
        int hAlign = attributes.getHorizontalAlignment();
        // For text, ALIGN_AUTO always means left, unlike FormattedCellEditor, which right-aligns
        // numbers.
        if (hAlign == TableColumnAttributes.ALIGN_AUTO) {
            textField.setHorizontalAlignment(SwingConstants.LEFT);
        } else {
            textField.setHorizontalAlignment(attributes.getHorizontalAlignment());
        }

        textField.addFocusListener(new TFFocusListener());
        textField.setBorder(BorderFactory.createLineBorder(Color.black, 1));
    }

    private class TFFocusListener implements FocusListener {

        /**
         * Set only inside KeyboardRequest.run while the touchscreen keyboard is open, so focusLost
         * does not stop the edit when that keyboard takes focus.
         */
        boolean waitingForTouchScreen;

        public void focusGained(FocusEvent e) {
            waitingForTouchScreen = false;
            WindowUtilities gui = WindowUtilities.find(textField);

            // Mobile clients get the native keyboard, otherwise the touchscreen keyboard is shown
            if (isTouchscreenMode() && isMobile(textField)) {
                KeyboardRequester.requestKeyboard(textField, KeyboardRequester.KeyboardStyle.Alpha_Single_Line);
            } else if (gui != null && gui.isTouchscreenModeEnabled() && isTouchscreenMode()) {
                EventQueue.invokeLater(new KeyboardRequest(gui, e.getOppositeComponent()));
            }

            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    textField.selectAll();
                }
            });
        }

        public void focusLost(FocusEvent e) {
            if (!waitingForTouchScreen) {
                stop();
            }
        }

        /**
         * Falls back to cancelling when stopCellEditing refuses, so the editor closes either way
         * after focus is lost.
         */
        void stop() {
            if (!stopCellEditing()) {
                cancelCellEditing();
            }
        }

        /**
         * A little Runnable for invoking the keyboard on the EDT
         */
        private class KeyboardRequest implements Runnable {
            private final WindowUtilities gui;
            private Component lastFocusedComponent;

            KeyboardRequest(WindowUtilities gui, Component lastFocusedComponent) {
                this.gui = gui;
                this.lastFocusedComponent = lastFocusedComponent;
            }

            public void run() {
                // The touchscreen keyboard is prefilled with the current text, and its result
                // replaces the field text before stop() commits it; focus then returns to the
                // component that held it before.
                waitingForTouchScreen = true;
                String s = gui.showTouchscreenKeyboard(textField.getText());
                waitingForTouchScreen = false;
                textField.setText(s);
                stop();

                if (lastFocusedComponent != null) {
                    lastFocusedComponent.requestFocus();
                }
            }
        }

    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

        // On mobile clients focus is requested after the current event, so the focus listener runs
        // and asks for the native keyboard as soon as editing starts.
        if (isMobile(table)) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    textField.requestFocusInWindow();
                }
            });
        }

        textField.setFont(table.getFont());
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    /**
     * Only -1 counts as touchscreen mode here, whereas FormattedCellEditor also opens the mobile
     * keyboard for any nonzero value.
     */
    private boolean isTouchscreenMode() {
        return touchscreenMode == -1;
    }

    /**
     * Reads the system flags from the given component's ComponentLifecycle ancestor, and a
     * component outside any lifecycle counts as not mobile.
     */
    private boolean isMobile(JComponent parent) {
        ClientSystemUtilities sys = getSystemUtil(parent);
        return sys != null && (sys.getSystemFlags() & ClientSystemUtilities.MOBILE_FLAG) != 0;
    }

    private ClientSystemUtilities getSystemUtil(JComponent parent) {
        ComponentLifecycle cl = (ComponentLifecycle) SwingUtilities.getAncestorOfClass(ComponentLifecycle.class, parent);
        if (cl != null) {
            return cl.getAppContext().getSystemUtil();
        }

        return null;
    }
}
