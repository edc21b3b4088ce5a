package com.garvozo.factorypmi.designer.property;

import com.garvozo.factorypmi.designer.property.editors.bb.SwingEditorSupport;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor of the value column of a {@link PropertyColumnModel} table. It edits through the
 * property editor that the {@link PropertyTableModel} gives for the row; a change made in that
 * editor ends the edit and goes back into the table. A type whose editor has no component of its
 * own is edited as text through the editor's setAsText.
 */
public class PropertyValueEditor extends AbstractCellEditor implements TableCellEditor, PropertyChangeListener {

    private PropertyEditor editor;
    /** This cell editor's own editors, one per property type or custom editor class. */
    private final Map<Class<?>, PropertyEditor> editors = new HashMap<>();
    private final JTextField textField = new JTextField();
    private boolean textMode;
    /** The value the edit started with, and whether the editor's component has set a value since. */
    private Object startValue;
    private boolean changed;

    public PropertyValueEditor() {
        textField.addActionListener(e -> stopCellEditing());
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Detached first because setValue on a reused editor below can fire a property change,
        // which would end the new edit at once.
        setEditor(null);
        PropertyTableModel model = (PropertyTableModel) table.getModel();
        // A null key skips the cache and leaves no editor, which gives text mode with the value's
        // toString.
        Class<?> key = model.isRowCustomEditor(row) ? model.getCustomEditorClass(row) : model.getPropertyType(row);
        PropertyEditor newEditor = editors.get(key);
        if (newEditor == null && key != null) {
            newEditor = model.getPropertyEditor(row);
            editors.put(key, newEditor);
        }

        if (newEditor instanceof SwingEditorSupport) {
            ((SwingEditorSupport) newEditor).init(model.getObjectHolder(), model.getPropertyDescriptor(row),
                    model.getObject(), model, row, column);
            ((SwingEditorSupport) newEditor).applyAutomationName(model.getPropertyDescriptor(row).getName());
        }
        if (newEditor != null) {
            newEditor.setValue(value);
        }
        return startEditing(newEditor, value);
    }

    /**
     * Edits with the editor, already pointed at the row and given the value: in its own component,
     * or as text when it has none (or there is no editor).
     */
    protected Component startEditing(PropertyEditor newEditor, Object value) {
        Component comp = newEditor == null ? null : newEditor.getCustomEditor();
        textMode = comp == null;
        startValue = value;
        changed = false;
        // Attached only after the value is set, for the same reason as the detach above.
        setEditor(newEditor);
        if (textMode) {
            textField.setText(newEditor == null ? (value == null ? "" : value.toString()) : newEditor.getAsText());
            return textField;
        }
        comp.setEnabled(true);
        return comp;
    }

    /** The editor whose changes end the edit; null for none. */
    protected void setEditor(PropertyEditor newEditor) {
        if (editor != null) {
            editor.removePropertyChangeListener(this);
        }
        editor = newEditor;
        if (editor != null) {
            editor.addPropertyChangeListener(this);
        }
    }

    /**
     * A value set in the editor's component ends the edit, which stores it in the table.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // In text mode, setAsText in stopCellEditing can fire a change of its own; ignoring it
        // keeps that from re-entering stopCellEditing.
        if (!textMode) {
            changed = true;
            stopCellEditing();
        }
    }

    @Override
    public boolean stopCellEditing() {
        try {
            if (textMode && editor != null) {
                editor.setAsText(textField.getText());
            } else if (editor != null && Objects.equals(editor.getValue(), startValue) && !changed) {
                // Nothing was set in the editor's component: the edit ends without writing its
                // start value back over a change made to the property meanwhile.
                cancelCellEditing();
                return true;
            }
        } catch (IllegalArgumentException ex) {
            // Text the editor cannot read (typed here or in its own component) keeps the edit open.
            return false;
        }
        // super fires editingStopped, during which the table reads getCellEditorValue from the
        // editor, so the editor is detached only afterwards.
        boolean stopped = super.stopCellEditing();
        if (stopped) {
            setEditor(null);
        }
        return stopped;
    }

    @Override
    public void cancelCellEditing() {
        super.cancelCellEditing();
        setEditor(null);
    }

    @Override
    public Object getCellEditorValue() {
        if (editor == null) {
            // Without an editor, the typed text goes back as a String.
            return textMode ? textField.getText() : null;
        }
        return editor.getValue();
    }
}
