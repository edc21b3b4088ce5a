package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.components.EditorFormattedField;
import com.garvozo.ignition.client.util.gui.SimpleFormatterFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for any editor that uses a JFormattedField.
 * It is intended for numbers.
 */
public abstract class AbstractNumberEditor extends ConfiguratorEditorSupport {
    protected JFormattedTextField formattedTextField;

    private FieldListener fieldListener;

    /**
     * Return a NumberFormat that will be used to create the JFormattedTextField
     * Override this in derived classes.
     * @return a format for the field
     */
    protected abstract NumberFormat newNumberFormat();

    /**
     * Cast from the base Number to the tye you want
     * @param original the number provided by the textField
     * @return the number of the desired type
     */
    protected abstract Object extractSubtype(Number original);

    @Override
    public void setValue(Object o) {
        super.setValue(o);
        // The base value is set before the field so a "value" event fired by the field sees the
        // same value and does not set it again.
        formattedTextField.setValue(o);
    }

    /**
     * This initializes the formatted field.
     */
    protected void initComponents() {
        // Blank text parses to null and null shows as an empty field, so a number property can be
        // cleared.
        formattedTextField = new EditorFormattedField(new SimpleFormatterFactory(new NullAcceptableNumberFormatter(newNumberFormat())));

        fieldListener = new FieldListener();
        // Only changes to the committed "value" property reach the listener; text typed but not
        // yet committed does not.
        formattedTextField.addPropertyChangeListener("value", fieldListener);

        panel.add(formattedTextField);
    }

    public Object getValue() {
        try {
            // commitEdit below fires a "value" event; suppressing it stops the listener from
            // calling back into getValue and recursing.
            fieldListener.suppress = true;
            // commit edit so we can make sure it's a valid number
            try {
                formattedTextField.commitEdit();
            } catch (ParseException ex) {
                // An invalid edit is ignored; the last valid value is used.
            }
            // If the text failed to parse, this is still the last committed value.
            Number num = (Number) formattedTextField.getValue();

            if(num == null) return null;
            else return extractSubtype(num);
        }
        finally {
            // Reset in finally so a failed cast or extractSubtype cannot leave the listener muted.
            fieldListener.suppress = false;
        }
    }

    private class FieldListener implements PropertyChangeListener {

        boolean suppress = false;

        public void propertyChange(PropertyChangeEvent evt) {
            update((Number)evt.getNewValue());
        }

        private void update(Number newValue) {
            if(suppress) return;

            // This compares references, not numeric values, so an equal but distinct Number still
            // passes through.
            if(newValue != getValue()) {
                // Goes straight to the base setValue so the field is not written back while it is
                // firing its own event.
                AbstractNumberEditor.super.setValue( newValue == null ? null : extractSubtype(newValue) );
            }
        }
    }

    public static class NullAcceptableNumberFormatter extends JFormattedTextField.AbstractFormatter {
        NumberFormat format;

        public NullAcceptableNumberFormatter(NumberFormat fmt) {
            this.format = fmt;
        }

        @Override
        public String valueToString(Object value) throws ParseException {
            if(value==null) {
                return "";
            }
            else {
                return format.format(value);
            }
        }

        @Override
        public Object stringToValue(String text) throws ParseException {
            if(StringUtils.isBlank(text))
                return null;

            // parseObject may parse only a leading part of the text without failing.
            return format.parseObject(text);
        }

    }
}
