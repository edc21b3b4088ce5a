// Stand-in for the host platform: a table cell renderer that draws a cell with the component of
// a cell editor, so a cell looks the same whether it is being edited or not.
package com.garvozo.ignition.designer.gui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ArbitraryEditorTableCellRenderer implements TableCellRenderer {
    private final TableCellEditor editor;

    public ArbitraryEditorTableCellRenderer(TableCellEditor editor) {
        this.editor = editor;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        Component c = editor.getTableCellEditorComponent(table, value, isSelected, row, column);
        if (isSelected) {
            c.setBackground(table.getSelectionBackground());
        } else {
            c.setBackground(table.getBackground());
        }
        return c;
    }
}
