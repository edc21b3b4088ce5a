package com.garvozo.factorypmi.designer.property.editors.bb;

import com.garvozo.factorypmi.designer.property.editors.ConfiguratorEditorSupport;
import com.garvozo.factorypmi.designer.property.editors.components.EditorTextField;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Shared base of the editors for the java.awt value types made of a few ints (Dimension, Point,
 * Rectangle, Insets): one small text field per int. A field is committed on Enter or when it loses
 * focus, and the whole value is rebuilt from all fields.
 */
abstract class IntFieldsEditor extends ConfiguratorEditorSupport {

    /**
     * One field per name, in the same order; null until initComponents runs.
     */
    private JTextField[] fields;

    /**
     * The short labels of the fields, in the order of {@link #toInts} and {@link #fromInts}. Called
     * from the base constructor, so it must not read instance fields.
     */
    protected abstract String[] getFieldNames();

    /**
     * Whether the field at the index takes only non-negative numbers (sizes and insets).
     */
    protected abstract boolean isNonNegative(int index);

    protected abstract int[] toInts(Object value);

    protected abstract Object fromInts(int[] values);

    @Override
    protected void initComponents() {
        String[] names = getFieldNames();
        fields = new JTextField[names.length];
        for (int i = 0; i < names.length; i++) {
            JTextField field = new EditorTextField();
            // Fields that may be negative take any text; commit rejects what is not a number.
            if (isNonNegative(i)) {
                field.setDocument(new NumberDocument());
            }
            // Three columns wide, kept small for the table cell.
            field.setColumns(3);
            field.setToolTipText(names[i]);
            field.setMinimumSize(TINY_DIMENSION);
            // Enter and focus loss both commit; the second commit after Enter finds an equal value
            // and does nothing.
            field.addActionListener(e -> commit());
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    commit();
                }
            });
            fields[i] = field;

            // A 3 pixel gap between field groups, none before the first.
            if (i > 0) {
                panel.add(Box.createHorizontalStrut(3));
            }
            panel.add(new JLabel(names[i] + ":"));
            panel.add(field);
        }
    }

    /**
     * Rebuilds the value from the fields; if any field does not hold a number, the fields go back
     * to the current value instead.
     */
    private void commit() {
        Object value = readFields();
        if (value == null) {
            // Setting the current value again rewrites every field, dropping the bad text.
            // super.getValue is used because getValue here reads the fields.
            setValue(super.getValue());
        } else if (!value.equals(super.getValue())) {
            setValue(value);
        }
    }

    private Object readFields() {
        int[] values = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            try {
                // An empty field or one past the int range, such as "3000000000", fails the parse
                // too.
                values[i] = Integer.parseInt(fields[i].getText().trim());
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        // Signs are not checked here; setAsText is the text path that rejects negatives.
        return fromInts(values);
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        // A null value leaves every field empty.
        int[] values = value == null ? null : toInts(value);
        for (int i = 0; i < fields.length; i++) {
            // toInts must return at least as many ints as there are fields.
            fields[i].setText(values == null ? "" : Integer.toString(values[i]));
        }
    }

    @Override
    public Object getValue() {
        // Text typed but not yet committed wins, so an edit ended without Enter keeps it; if a
        // field is not a number, the last set value is returned.
        Object value = readFields();
        return value == null ? super.getValue() : value;
    }

    @Override
    public String getAsText() {
        // Built from the last set value, not the field text; Rectangle(1, 2, 30, 40) gives "1, 2,
        // 30, 40".
        Object value = super.getValue();
        if (value == null) {
            return "";
        }
        int[] values = toInts(value);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Takes the ints separated by commas, e.g. "10, 20" for a Dimension.
     */
    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // The text must not be null. split drops trailing empty parts, so "10," is one part and
        // fails the count.
        String[] parts = text.split(",");
        if (parts.length != fields.length) {
            throw new IllegalArgumentException("Expected " + fields.length + " numbers: '" + text + "'");
        }
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                values[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Not a number: '" + parts[i].trim() + "'");
            }
            // Checked here because text set this way never passes through the fields' documents.
            if (values[i] < 0 && isNonNegative(i)) {
                throw new IllegalArgumentException("Negative value for " + getFieldNames()[i] + ": " + values[i]);
            }
        }
        setValue(fromInts(values));
    }

    @Override
    public void applyAutomationName(String prop) {
        super.applyAutomationName(prop);
        String[] names = getFieldNames();
        for (int i = 0; i < fields.length; i++) {
            // For a property "size" this gives names such as "size-w-textfield".
            fields[i].setName(prop + "-" + names[i] + "-textfield");
        }
    }
}
