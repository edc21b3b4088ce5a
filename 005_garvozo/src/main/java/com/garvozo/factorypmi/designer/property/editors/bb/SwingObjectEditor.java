/*
 * Edits a property of any type through one text field. setValue writes the value's text into the
 * field, and pressing Enter passes the field's text to setAsText, which converts it to the current
 * value's class. A failed conversion shows an error, then sets the current value again, which puts
 * its text back in the field.
 */
package com.garvozo.factorypmi.designer.property.editors.bb;

import com.garvozo.factorypmi.designer.property.editors.ConfiguratorEditorSupport;
import com.garvozo.factorypmi.designer.property.editors.components.EditorTextField;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.TypeUtilities;

import javax.swing.JTextField;

/**
 * Editor for properties typed as plain Object. The value is shown as text; text entered with Enter
 * is converted to the class of the current value (a String when there is no value yet).
 */
public class SwingObjectEditor extends ConfiguratorEditorSupport {

    private JTextField textfield;

    @Override
    protected void initComponents() {
        textfield = new EditorTextField();
        textfield.setMinimumSize(TINY_DIMENSION);
        textfield.addActionListener(e -> {
            try {
                setAsText(textfield.getText());
            } catch (RuntimeException ex) {
                ErrorUtil.showError("Cannot convert '" + textfield.getText() + "'", ex);
                setValue(super.getValue());
            }
        });
        panel.add(textfield);
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        textfield.setText(value == null ? "" : TypeUtilities.toString(value));
    }

    @Override
    public String getAsText() {
        Object value = getValue();
        return value == null ? "" : TypeUtilities.toString(value);
    }

    @Override
    public void setAsText(String text) {
        Object current = getValue();
        // A null value has no class to convert to, so typing 42 into an empty editor stores the
        // String "42", and later entries stay Strings.
        if (current == null || current instanceof String) {
            setValue(text);
        } else {
            setValue(TypeUtilities.coerce(text, current.getClass()));
        }
    }

    @Override
    public void applyAutomationName(String prop) {
        super.applyAutomationName(prop);
        textfield.setName(prop + "-textfield");
    }
}
