package com.garvozo.factorypmi.designer.property.propertytable;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingEditorSupport;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;

import java.awt.Component;
import java.beans.FeatureDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Value cell editor and renderer of the designer's property table. A row is a {@link BeanProperty};
 * it is drawn and edited with the Swing property editor of its custom editor class, or the one
 * registered for its type. Editors are made once per class or type and pointed at the row before
 * each use. A value set in the editor's component ends the edit, and the table then writes it to
 * the selected components. A type without an editor component is edited as text.
 */
public class PropertyValueEditor extends com.garvozo.factorypmi.designer.property.PropertyValueEditor
        implements TableCellRenderer {

    private final VisionDesignerImpl fpmi;
    /**
     * One editor per custom editor class or type, shared by every row with that key; a null result
     * is kept as well.
     */
    private final Map<Class<?>, PropertyEditor> editors = new HashMap<>();
    private final DefaultTableCellRenderer textRenderer = new DefaultTableCellRenderer();

    public PropertyValueEditor(VisionDesignerImpl fpmi) {
        this.fpmi = fpmi;
    }

    /**
     * The property of a table row; the row is a view row, as the table hands it in.
     */
    static Property getPropertyAt(JTable table, int row) {
        if (table instanceof PropertyTable) {
            PropertyTable pt = (PropertyTable) table;
            // The view row is turned into the model row before the property is looked up.
            return pt.getPropertyTableModel().getPropertyAt(pt.getActualRowAt(row));
        }
        TableModel model = table.getModel();
        if (model instanceof com.jidesoft.grid.PropertyTableModel) {
            // With a plain JTable the row is used as it is.
            return ((com.jidesoft.grid.PropertyTableModel<?>) model).getPropertyAt(row);
        }
        return null;
    }

    /**
     * The editor for a property, made on first use and then kept for its class or type. Null when
     * its type has no editor.
     */
    PropertyEditor getEditor(BeanProperty property) {
        // A custom editor class takes precedence over the property's type.
        Class<?> key = property.isCustomEditor() ? property.getCustomEditorClass() : property.getType();
        if (key == null) {
            return null;
        }
        // containsKey rather than a null check, so a type without an editor is looked up only
        // once.
        if (editors.containsKey(key)) {
            return editors.get(key);
        }
        PropertyEditor created = null;
        if (property.isCustomEditor()) {
            try {
                // The custom editor class needs a no-argument constructor.
                created = (PropertyEditor) property.getCustomEditorClass().getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                // Nothing is cached on failure, so the next call tries to create it again.
                throw new IllegalStateException("Unable to create the editor for property '"
                        + property.getName() + "'", ex);
            }
        } else {
            // Null when no editor is registered for the type.
            created = PropertyEditorManager.findEditor(key);
        }
        editors.put(key, created);
        return created;
    }

    /**
     * Points the editor at the property: the designer, its descriptor, the component (none when
     * several are selected) and the table cell.
     */
    private void prepare(PropertyEditor pe, BeanProperty property, JTable table, int row, int column, Object value) {
        if (pe instanceof SwingEditorSupport) {
            List<JComponent> components = property.getComponents();
            // With several components, or none, there is no single bean and the editor gets null.
            Object bean = components.size() == 1 ? components.get(0) : null;
            FeatureDescriptor fd = property.getFeatureDescriptor();
            // The editor holds the model row, not the view row.
            int modelRow = table instanceof PropertyTable ? ((PropertyTable) table).getActualRowAt(row) : row;
            ((SwingEditorSupport) pe).init(fpmi, fd, bean, table.getModel(), modelRow, column);
            ((SwingEditorSupport) pe).applyAutomationName(fd.getName());
        }
        // The value is set after init, so the editor's setValue already sees the new row's
        // descriptor.
        pe.setValue(value);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        Property property = getPropertyAt(table, row);
        if (property instanceof BeanProperty) {
            PropertyEditor pe = getEditor((BeanProperty) property);
            if (pe != null) {
                prepare(pe, (BeanProperty) property, table, row, column, value);
                // The same component is shared by every row using this editor, so it is prepared
                // again for each row drawn.
                Component comp = pe.getCustomEditor();
                if (comp != null) {
                    // Only the selected row's editor is live; the others are drawn as output.
                    comp.setEnabled(isSelected);
                    return comp;
                }
                // Without a component, the editor's text form of the value is drawn.
                return textRenderer.getTableCellRendererComponent(table, pe.getAsText(), isSelected, hasFocus, row, column);
            }
        }
        return textRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        setEditor(null);
        Property property = getPropertyAt(table, row);
        // Null when the row is not a BeanProperty or its type has no editor.
        PropertyEditor pe = property instanceof BeanProperty ? getEditor((BeanProperty) property) : null;
        if (pe != null) {
            prepare(pe, (BeanProperty) property, table, row, column, value);
        }
        return startEditing(pe, value);
    }
}
