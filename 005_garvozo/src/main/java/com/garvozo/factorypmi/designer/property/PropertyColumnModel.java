/*
 * Defines the two-column layout of a property table: column 0 shows each property's name, and
 * column 1 shows and edits its value. Both renderers read row data from the table's
 * PropertyTableModel, so they work only with tables backed by that model. The name renderer adds
 * an HTML tooltip, colours dynamic properties blue and bolds bound ones. The value renderer draws
 * through the row's PropertyEditor when that editor supplies a custom component, and otherwise
 * falls back to a plain cell renderer.
 */
package com.garvozo.factorypmi.designer.property;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingEditorSupport;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.beans.FeatureDescriptor;
import java.beans.PropertyEditor;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class PropertyColumnModel extends DefaultTableColumnModel {
    private static final String COL_LABEL_PROP = "Property";
    private static final String COL_LABEL_VALUE = "Value";

    public PropertyColumnModel() {
        // The index passed to TableColumn is a model column index, so the model must expose the
        // name at 0 and the value at 1.
        TableColumn column = new TableColumn(0);

        column.setHeaderValue(COL_LABEL_PROP);
        column.setPreferredWidth(130);
        column.setMinWidth(30);
        column.setMaxWidth(292);
        column.setCellRenderer(new PropertyNameRenderer());
        addColumn(column);

        column = new TableColumn(1);
        column.setHeaderValue(COL_LABEL_VALUE);
        column.setPreferredWidth(222);
        // The minimum width equals the preferred width, so the value column never shrinks below
        // 222 pixels.
        column.setMinWidth(222);
        column.setMaxWidth(500);
        column.setCellEditor(new PropertyValueEditor());
        column.setCellRenderer(new PropertyValueRenderer());
        addColumn(column);
    }

    /**
     * Render the property name cell.
     */
    static class PropertyNameRenderer extends DefaultTableCellRenderer {
        /**
         * Foreground for dynamic properties; it matches the #0000AC used in the tooltip's
         * (dynamic) tag.
         */
        static final Color BLUE = new Color(0, 0, 172);
        /**
         * Bold variant derived once from the renderer's font on first need, then reused for every
         * later cell.
         */
        Font boldFont = null;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            PropertyTableModel model = (PropertyTableModel) table.getModel();
            FeatureDescriptor prop = model.getPropertyDescriptor(row);
            String desc = prop.getShortDescription();
            boolean dynamic = prop instanceof DynamicPropertyDescriptor;

            setToolTipText(
                    "<HTML><b>" + prop.getDisplayName() + "</B>" +
                            (dynamic ? "&nbsp;&nbsp;<i><font color='#0000AC'>(dynamic)</font></i>" : "") +
                            ((desc != null && desc.length() > 0) ? "<BR>&nbsp;&nbsp;" + prop.getShortDescription() : "") +
                            "<BR>&nbsp;&nbsp;Property Type: <code>" + BindUtilities.getPropertyType(prop).getSimpleName() + "</code>" +
                            "<BR>&nbsp;&nbsp;Property Scripting Name: \"<code>" + prop.getName() + "</code>\"");

            // Colours are set before the superclass call, which takes them as the unselected
            // colours. The superclass also resets the font to the table's font, so the bold step
            // below must come after it.
            setForeground(dynamic ? BLUE : Color.black);
            setBackground(UIManager.getColor("control"));
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            Object obj = model.getObject();

            if (obj instanceof Component) {
                Component comp = (Component) obj;
                BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, comp);

                // A property counts as bound, and is shown bold, when the nearest BindingRoot
                // ancestor's interaction controller has a property adapter for this component and
                // property name. With no such ancestor, the font stays at normal weight.
                if (root != null && root.getInteractionController().getPropertyAdapter(comp, prop.getName()) != null) {

                    if (boldFont == null) {
                        boldFont = getFont().deriveFont(Font.BOLD);
                    }

                    setFont(boldFont);
                }
            }

            return this;
        }
    }

    /**
     * One PropertyEditor instance is shared by all rows of a given type or custom editor class, so
     * every call sets its value afresh before using its component.
     */
    class PropertyValueRenderer implements TableCellRenderer {

        private DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        private PropertyEditor editor;
        /**
         * Cache of editors keyed by property type, for rows without a custom editor.
         */
        private Hashtable<Class, PropertyEditor> editors = new Hashtable<Class, PropertyEditor>();
        /**
         * Cache keyed by custom editor class, so two properties of one type with different custom
         * editors do not share an instance.
         */
        private Hashtable<Class, PropertyEditor> customEditors = new Hashtable<Class, PropertyEditor>();
        private Class type;

        private Border selectedBorder, emptyBorder;

        public PropertyValueRenderer() {
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            PropertyTableModel model = (PropertyTableModel) table.getModel();
            type = model.getPropertyType(row);

            if (type != null) {
                if (model.isRowCustomEditor(row)) {
                    editor = customEditors.get(model.getCustomEditorClass(row));
                } else {
                    editor = editors.get(type);
                }

                // On a cache miss the model supplies the editor; a null editor is not cached, so
                // it is requested again on the next paint.
                if (editor == null) {
                    editor = model.getPropertyEditor(row);

                    // store editors for cell values that do not have a custom editor
                    if ((editor != null) && (!model.isRowCustomEditor(row))) {
                        editors.put(type, editor);
                    } else if ((editor != null) && model.isRowCustomEditor(row)) {
                        customEditors.put(model.getCustomEditorClass(row), editor);
                    }
                }
            } else {
                editor = null;
            }

            if (editor != null) {
                // init receives the holder, descriptor, object, model, row and column before
                // setValue is called on the editor.
                if (editor instanceof SwingEditorSupport) {
                    ((SwingEditorSupport) editor).init(model.getObjectHolder(),
                            model.getPropertyDescriptor(row), model.getObject(), table.getModel(),
                            row, column);
                }

                editor.setValue(value);

                Component comp = editor.getCustomEditor();

                if (comp != null) {
                    comp.setEnabled(isSelected); // true if selected; false if not

                    if (comp instanceof JComponent) {
                        if (isSelected) {
                            // Borders are created lazily and shared; the selected border keeps the
                            // selection colour from the moment it was first created.
                            if (selectedBorder == null) {
                                selectedBorder = BorderFactory.createLineBorder(table.getSelectionBackground(), 1);
                            }
                            ((JComponent) comp).setBorder(selectedBorder);
                        } else {
                            if (emptyBorder == null) {
                                emptyBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
                            }
                            ((JComponent) comp).setBorder(emptyBorder);
                        }
                    }

                    return comp;
                }
            }

            // Used when the type is unknown, no editor exists or the editor has no custom
            // component.
            return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

        /**
         * Returns the editor from the most recent render call, not necessarily the editor of any
         * given row.
         */
        public PropertyEditor getPropertyEditor() {
            return editor;
        }
    }
}
