// Stand-in for the host platform: one way to reach the text of the many kinds of components that
// hold text (text fields and areas, code editors, combo boxes, a table column). In a text
// component the text goes in at the caret, replacing any selection.
package com.garvozo.ignition.designer.util;

import com.jidesoft.editor.CodeEditor;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

public abstract class TextlikeComponent {

    /** Puts the text into the component. */
    public abstract void setText(String text);

    /** The component's whole text. */
    public abstract String getText();

    public abstract void requestFocus();

    /** The component holding the text. */
    public abstract Component getInternalComponent();

    public static TextlikeComponent of(JTextComponent c) {
        return new TextlikeComponent() {
            @Override
            public void setText(String text) {
                c.replaceSelection(text);
            }

            @Override
            public String getText() {
                return c.getText();
            }

            @Override
            public void requestFocus() {
                c.requestFocus();
            }

            @Override
            public Component getInternalComponent() {
                return c;
            }
        };
    }

    public static TextlikeComponent of(CodeEditor c) {
        return new TextlikeComponent() {
            @Override
            public void setText(String text) {
                c.setSelectedText(text);
            }

            @Override
            public String getText() {
                return c.getText();
            }

            @Override
            public void requestFocus() {
                c.requestFocus();
            }

            @Override
            public Component getInternalComponent() {
                return c;
            }
        };
    }

    /** An editable combo box's editor text; a plain combo box selects the text as its item. */
    public static TextlikeComponent of(JComboBox<?> c) {
        return new TextlikeComponent() {
            @Override
            public void setText(String text) {
                if (c.isEditable() && c.getEditor().getEditorComponent() instanceof JTextComponent) {
                    ((JTextComponent) c.getEditor().getEditorComponent()).replaceSelection(text);
                } else {
                    c.setSelectedItem(text);
                }
            }

            @Override
            public String getText() {
                if (c.isEditable() && c.getEditor().getEditorComponent() instanceof JTextComponent) {
                    return ((JTextComponent) c.getEditor().getEditorComponent()).getText();
                }
                Object item = c.getSelectedItem();
                return item == null ? "" : item.toString();
            }

            @Override
            public void requestFocus() {
                c.requestFocus();
            }

            @Override
            public Component getInternalComponent() {
                return c;
            }
        };
    }

    /**
     * A table column: the text goes into the cell being edited, or else becomes the value of the
     * selected row's cell in that column.
     */
    public static TextlikeComponent of(JTable table, int column) {
        return new TextlikeComponent() {
            @Override
            public void setText(String text) {
                if (table.isEditing() && table.getEditingColumn() == column
                        && table.getEditorComponent() instanceof JTextComponent) {
                    ((JTextComponent) table.getEditorComponent()).replaceSelection(text);
                    return;
                }
                int row = table.getSelectedRow();
                if (row >= 0) {
                    table.setValueAt(text, row, column);
                }
            }

            /** The selected row's cell text. */
            @Override
            public String getText() {
                int row = table.getSelectedRow();
                Object v = row < 0 ? null : table.getValueAt(row, column);
                return v == null ? "" : v.toString();
            }

            @Override
            public void requestFocus() {
                table.requestFocus();
            }

            @Override
            public Component getInternalComponent() {
                return table;
            }
        };
    }
}
