/*
 * A single-line text field whose value is a String passed through a formatter that enforces an
 * optional character limit. Text set from code is cut to maxChars before it becomes the value,
 * while typed text over the limit fails to parse and is not committed. Each value change is
 * re-published as a "text" property change. isDeferUpdates decides whether commits happen on every
 * valid edit.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.vision.api.client.components.model.BaseFormattedTextField;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatter;

/**
 * A plain text field with optional deferred updates and a maximum length.
 *
 */
@PropertyAmendments(removals = {
        @PropRemoved("opaque"),
        @PropRemoved("antialias")
},
renames=@PropRenamed(oldName="enabled", newName="componentEnabled"))
public class PMITextField extends BaseFormattedTextField {

    public PMITextField() {
        setPreferredSize(new Dimension(100, 22));
        addFocusListener(new SelectAllOnFocusListener());
        setFormatterFactory(new FormatterFactory(this));
        // The casts expect String values, as the formatter and setTextImpl produce. Every value
        // change is relayed as a "text" event.
        this.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String oldText = (String)evt.getOldValue();
                String newText = (String)evt.getNewValue();
                firePropertyChange("text", oldText, newText);
            }
        });
    }

    protected JFormattedTextField.AbstractFormatterFactory newFormatterFactory() {
        return new PMITextField.FormatterFactory(this);
    }

    // Guards against re-entry: a setText reached while setTextImpl is running goes straight to the
    // superclass without truncation.
    boolean settingText = false;

    public void setText(String s) {
        setTextImpl(s, false);
    }

    private void setTextImpl(String s, boolean direct) {
        if (!settingText) {
            settingText = true;
            if (s == null) {
                s = "";
            }
            // A limit of -1 turns truncation off. For example, maxChars 5 turns "abcdefg" into
            // "abcde".
            if (maxChars > -1 && s.length() > maxChars) {
                s = s.substring(0, maxChars);
            }
            if (direct) {
                super.setValueDirect(s);
            } else {
                super.setValue(s);
            }
            settingText = false;
        } else {
            super.setText(s);
        }
    }

    public String getTouchscreenPropertyName() {
        return "textDirect";
    }

    public String getTextDirect() {
        return getText();
    }

    public void setTextDirect(String s) {
        setTextImpl(s, true);
    }
    
    public void setBackground(Color bg) {
        // The background is applied as the editable background
        super.setEditableBackground(bg);
    }
    
    boolean deferUpdates = true;

    public boolean isDeferUpdates() {
        // Protected mode forces deferral whatever the stored flag says.
        return deferUpdates || isProtectedMode();
    }

    public void setDeferUpdates(boolean deferUpdates) {
        this.deferUpdates = deferUpdates;
    }

    // -1 means no limit.
    int maxChars = -1;

    public int getMaxChars() {
        return maxChars;
    }

    public void setMaxChars(int maxChars) {
        this.maxChars = maxChars;

        // Truncate the current text if it's over the new max length
        if (maxChars > -1) {
            // A null value is treated as empty text.
            String text = getValue() == null ? "" : getValue().toString();
            // Only a lower limit changes the text; raising the limit leaves the value alone.
            if (text.length() > maxChars) {
                text = text.substring(0, maxChars);
                setText(text);
            }
        }
    }

    // Returns one shared formatter for every request, so all parsing for this field goes through
    // the same limit checks.
    private static class FormatterFactory extends JFormattedTextField.AbstractFormatterFactory {

        PMITextField instance = null;
        TransparentFormatter formatter = null;

        public FormatterFactory(PMITextField instance) {
            this.instance = instance;
            this.formatter = instance.new TransparentFormatter();
        }

        public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
            return formatter;
        }
    }

    /**
     * Passes text through unchanged, rejecting text longer than maxChars.
     */
    private class TransparentFormatter extends DefaultFormatter {
        private TransparentFormatter() {
            // DefaultFormatter starts in overwrite mode; this switches typing to insert.
            setOverwriteMode(false);
        }

        public Object stringToValue(String text) throws ParseException {
            if (text == null) {
                text = "";
            }
            if (maxChars > -1 && text.length() > maxChars) {
                // Rejecting over-long text makes the edit invalid, so the value is not committed.
                throw new ParseException(text, maxChars);
            }
            return text;
        }

        public String valueToString(Object value) throws ParseException {
            if (value == null) {
                return "";
            }
            String str = value.toString();
            if (maxChars > -1 && str.length() > maxChars) {
                throw new ParseException(str, maxChars);
            }
            return str;
        }

        public boolean getCommitsOnValidEdit() {
            // With updates not deferred, each valid edit commits and fires "value", which the
            // constructor relays as "text".
            return !isDeferUpdates();
        }
    }
}
