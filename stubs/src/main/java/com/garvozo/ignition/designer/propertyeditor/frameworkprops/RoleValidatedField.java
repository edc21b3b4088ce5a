// Stand-in for the host platform: a field for a comma separated list of roles, checked against the
// roles that exist (unknown ones are marked).
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RoleValidatedField extends JPanel {
    private final JTextField textField = new JTextField(20);
    private List<String> knownRoles = new ArrayList<>();

    public RoleValidatedField() {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
        textField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                validateRoles();
            }

            public void removeUpdate(DocumentEvent e) {
                validateRoles();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public JTextField getTextField() {
        return textField;
    }

    /** The roles that exist, and the roles entered. */
    public void setup(List<String> knownRoles, List<String> roles) {
        this.knownRoles = new ArrayList<>(knownRoles);
        textField.setText(String.join(", ", roles));
        validateRoles();
    }

    /** The entered roles that do not exist. */
    public List<String> getUnknownRoles() {
        List<String> unknown = new ArrayList<>();
        for (String r : textField.getText().split(",")) {
            String role = r.trim();
            if (!role.isEmpty() && !knownRoles.contains(role)) {
                unknown.add(role);
            }
        }
        return unknown;
    }

    private void validateRoles() {
        textField.setForeground(getUnknownRoles().isEmpty() ? Color.BLACK : Color.RED);
    }
}
