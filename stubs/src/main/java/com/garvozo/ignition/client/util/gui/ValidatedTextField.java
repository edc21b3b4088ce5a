// Stand-in for the host platform: wraps a text field and shows the error message that
// validate gives for its text (null when the text is valid), re-checking on every change.
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class ValidatedTextField extends JPanel {
    private final JTextField field;
    private final JLabel errorLabel = new JLabel();
    private String errorMessage;

    public ValidatedTextField(JTextField field) {
        super(new BorderLayout());
        this.field = field;
        setOpaque(false);
        errorLabel.setForeground(Color.RED);
        errorLabel.setVisible(false);
        add(field, BorderLayout.CENTER);
        add(errorLabel, BorderLayout.SOUTH);
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                reevaluate();
            }

            public void removeUpdate(DocumentEvent e) {
                reevaluate();
            }

            public void changedUpdate(DocumentEvent e) {
                reevaluate();
            }
        });
    }

    /** The error message for the text, or null when it is valid. */
    protected abstract String validate(String data);

    public JTextField getField() {
        return field;
    }

    public void reevaluate() {
        errorMessage = validate(field.getText());
        updateErrorMessage();
    }

    /** Shows the current error message (validating again). */
    public void updateErrorMessage() {
        errorMessage = validate(field.getText());
        errorLabel.setText(errorMessage == null ? "" : errorMessage);
        errorLabel.setVisible(errorMessage != null);
    }

    public boolean isDataValid() {
        return validate(field.getText()) == null;
    }

    public String getErrorMessage() {
        return validate(field.getText());
    }
}
