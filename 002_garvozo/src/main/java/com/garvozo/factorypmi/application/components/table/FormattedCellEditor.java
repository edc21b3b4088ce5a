/*
 * Edits number and date table cells in a JFormattedTextField whose formatter is built from the
 * column attributes' number or date pattern; other types get no formatter. Each document change
 * re-parses the text and commits it to the field's value, and the field turns pink while the text
 * cannot be parsed. The table reads the result through getCellEditorValue, which coerces the
 * committed value back to the column type. A focus listener ends the edit when focus is lost,
 * except while a touchscreen numeric keypad is open, and asks for an on-screen keyboard on mobile
 * or touchscreen clients.
 */
package com.garvozo.factorypmi.application.components.table;

import com.garvozo.factorypmi.application.script.builtin.ClientSystemUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;
import com.garvozo.vision.api.client.components.touchscreen.KeyboardRequester;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Cell editor that works on date, number, or any other object that has a format
 * used to display the value.
 */
public class FormattedCellEditor extends DefaultCellEditor implements DocumentListener {

    /**
     * Only number and date types get a Format; for any other type this stays null and the document
     * listeners skip parsing.
     */
    private final Class<?> type;
    /**
     * The same field the superclass was built with, cast once here so the formatted-value calls
     * need no casts.
     */
    private final JFormattedTextField formattedTextField;
    /**
     * insertUpdate and removeUpdate parse against this before each commit, so text the pattern
     * rejects turns the field pink and leaves the value unchanged.
     */
    private Format format;
    /**
     * Set by the delegate's isCellEditable, which JTable calls before getTableCellEditorComponent,
     * so that method knows whether to clear the field or load the cell value.
     */
    private boolean editStartedByKeyboard;

    public FormattedCellEditor(Class<?> type, TableColumnAttributes attributes, int touchscreenMode, int clickCountToStart) {
        super(new JFormattedTextField());
        this.type = type;
        formattedTextField = (JFormattedTextField) getComponent();

        setClickCountToStart(clickCountToStart);

        DefaultFormatter formatter = null;

        // For column editors, we change the delegate slightly to keep track if
        // the user started editing via a keyboard key
        delegate = new DefaultCellEditor.EditorDelegate() {
            boolean keyboard;

            @Override
			public boolean isCellEditable(EventObject anEvent) {
                editStartedByKeyboard = anEvent instanceof KeyEvent;
                return super.isCellEditable(anEvent);
            }
        };

        // With the default pattern "#,##0.##", the text "1,234.5" parses to 1234.5 and "1,234"
        // parses to 1234.
        if (TypeUtilities.isNumber(type)) {
            format = new DecimalFormat(attributes.getNumberFormat());
            formatter = new NumberFormatter((NumberFormat) format);
            ((NumberFormatter) formatter).setFormat(format);
        }
        if (Date.class.isAssignableFrom(type)) {
            format = new SimpleDateFormat(attributes.getDateFormat());
            formatter = new DateFormatter((SimpleDateFormat) format);
            ((DateFormatter) formatter).setFormat(format);
        }

        // When neither branch ran, formatter is still null, so the factory supplies no formatter
        // for this field.
        formattedTextField.setFormatterFactory(new DefaultFormatterFactory(formatter));
        // PERSIST keeps the typed text on focus loss without committing or reverting it, and the
        // focus listener's stop() decides whether the edit is kept.
        formattedTextField.setFocusLostBehavior(JFormattedTextField.PERSIST);
        // With this editor as the document listener, every keystroke and deletion goes through
        // insertUpdate or removeUpdate.
        formattedTextField.getDocument().addDocumentListener(this);

        // Handle auto alignment
        int hAlign = attributes.getHorizontalAlignment();
        // Under ALIGN_AUTO, numbers align right and dates align left, and any other type keeps the
        // text field's default alignment.
        if (hAlign == TableColumnAttributes.ALIGN_AUTO) {
            if (TypeUtilities.isNumber(type)) {
                formattedTextField.setHorizontalAlignment(SwingConstants.RIGHT);
            }
            if (Date.class.isAssignableFrom(type)) {
                formattedTextField.setHorizontalAlignment(SwingConstants.LEFT);
            }
        } else {
            formattedTextField.setHorizontalAlignment(attributes.getHorizontalAlignment());
        }

        // touchscreenMode chooses the keyboard behaviour in focusGained: any nonzero value allows
        // the mobile keyboard, and -1 enables the numeric keypad on touchscreen clients.
        formattedTextField.addFocusListener(new TFFocusListener(touchscreenMode));
        formattedTextField.setBorder(BorderFactory.createLineBorder(Color.black, 1));
    }

    /**
     * Ties the end of an edit to focus: losing focus stops the edit unless the flag set by
     * KeyboardRequest shows that a keypad is open.
     */
    private class TFFocusListener implements FocusListener {

        private final int touchscreenMode;

        TFFocusListener(int touchscreenMode) {
            this.touchscreenMode = touchscreenMode;
        }

        /**
         * True only while KeyboardRequest is inside showNumericKeypad, so the focus loss the
         * keypad causes does not end the edit early.
         */
        private boolean waitingForTouchScreen;

        public void focusGained(FocusEvent e) {
            waitingForTouchScreen = false;
            WindowUtilities gui = WindowUtilities.find(formattedTextField);

            // Mobile clients, found from the system flags of the enclosing ComponentLifecycle, get
            // the native single-line keyboard whenever touchscreenMode is nonzero.
            if ((touchscreenMode != 0) &&
                   (getSystemUtil() != null && (getSystemUtil().getSystemFlags()
                           & ClientSystemUtilities.MOBILE_FLAG) != 0)) {

                KeyboardRequester.requestKeyboard(formattedTextField, KeyboardRequester.KeyboardStyle.Alpha_Single_Line);
            } else if (gui != null && gui.isTouchscreenModeEnabled() && touchscreenMode == -1) {
                // Only number columns open the keypad, and the component that had focus before is
                // passed along so focus can go back to it afterwards.
                if (TypeUtilities.isNumber(type)) {
                    EventQueue.invokeLater(new KeyboardRequest(gui, e.getOppositeComponent()));
                }
            }

            // Deferring selectAll until after the current focus event means the first typed
            // character replaces the whole value.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    formattedTextField.selectAll();
                }
            });
        }

        public void focusLost(FocusEvent e) {
            if (!waitingForTouchScreen) {
                stop();
            }
        }

        /**
         * When stopping fails because the text is not valid for the formatter, the edit is
         * cancelled instead, so invalid text ends the edit without changing the cell.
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
                // The flag brackets the keypad call so focusLost ignores focus moving to the
                // keypad, and the current value is coerced to the column type to prefill it.
                waitingForTouchScreen = true;
                Number n = gui.showNumericKeypad((Number) TypeUtilities.coerce(formattedTextField.getValue(), type));
                waitingForTouchScreen = false;
                // The returned number is written back and committed through stop(), and then focus
                // goes back to the component that held it before this field.
                formattedTextField.setValue(n);
                stop();
                if (lastFocusedComponent != null) {
                    lastFocusedComponent.requestFocus();
                }
            }
        }

    }

    /**
     * The super call runs the delegate's setValue, and the field is then overwritten. A key press
     * that started the edit empties it so the typed character begins fresh text; otherwise it is
     * loaded with the cell value through the formatter.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        JFormattedTextField ftf = (JFormattedTextField) super.getTableCellEditorComponent(table, value, isSelected, row,
                column);

        if (editStartedByKeyboard)
            ftf.setText("");
        else
            ftf.setValue(value);

        ftf.setFont(table.getFont());
        return ftf;
    }

    /**
     * Committed values come from the formatter, for example a Long from DecimalFormat, so coercion
     * turns them into the column type such as Integer or Double.
     */
    public Object getCellEditorValue() {
        return TypeUtilities.coerce(formattedTextField.getValue(), type);
    }

    /**
     * isEditValid is checked first, so the ParseException below is ignored. Invalid text returns
     * false and leaves the editor open for the caller to cancel.
     */
    public boolean stopCellEditing() {
        JFormattedTextField ftf = (JFormattedTextField) getComponent();
        if (ftf.isEditValid()) {
            try {
                ftf.commitEdit();
            } catch (ParseException e) {
                // suppress
            }

        } else {
            return false;
        }

        return super.stopCellEditing();
    }

    /**
     * DocumentListener interface
     */
    @Override
	public void changedUpdate(DocumentEvent e) {
        // nothing to do
    }

    /**
     * Parsing with format first rejects text the pattern cannot read, and commitEdit then updates
     * the value so getCellEditorValue sees each keystroke. A failure at either step leaves the old
     * value and turns the field pink until a later change parses.
     */
    @Override
	public void insertUpdate(DocumentEvent e) {
        try {
            if (format != null) format.parseObject(formattedTextField.getText());
            formattedTextField.commitEdit();
            formattedTextField.setBackground(UIManager.getColor("JFormattedTextField.background"));
        } catch (ParseException pe) {
            formattedTextField.setBackground(Color.pink);
        } catch (NumberFormatException nfe) {
            formattedTextField.setBackground(Color.pink);
        }
    }

    /**
     * Uses the same parse, commit and colour steps as insertUpdate, so deleting characters down to
     * invalid text also turns the field pink.
     */
    @Override
	public void removeUpdate(DocumentEvent e) {
        try {
            if (format != null) format.parseObject(formattedTextField.getText());
            formattedTextField.commitEdit();
            formattedTextField.setBackground(UIManager.getColor("JFormattedTextField.background"));
        } catch (ParseException exc) {
            formattedTextField.setBackground(Color.pink);
        } catch (NumberFormatException nfee) {
            formattedTextField.setBackground(Color.pink);
        }
    }


    /**
     * Walks up from the field to the nearest ComponentLifecycle ancestor and returns null when the
     * field is not inside one; focusGained then skips the mobile branch.
     */
    private ClientSystemUtilities getSystemUtil() {
        ComponentLifecycle cl = (ComponentLifecycle) SwingUtilities.getAncestorOfClass(ComponentLifecycle.class, formattedTextField);
        if (cl != null) {
            return cl.getAppContext().getSystemUtil();
        }

        return null;
    }
}
