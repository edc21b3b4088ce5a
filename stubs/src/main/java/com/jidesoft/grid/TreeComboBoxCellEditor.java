// Stand-in for JIDE Grids (commercial, not served): a table cell editor choosing a node of a tree,
// using a tree combo box; choosing a node ends the edit.
package com.jidesoft.grid;

import com.jidesoft.combobox.TreeExComboBox;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreeModel;

public class TreeComboBoxCellEditor extends AbstractCellEditor implements TableCellEditor {
    private final TreeModel treeModel;
    private TreeExComboBox comboBox;
    private boolean settingUp;
    private int clickCountToStart = 1;

    public TreeComboBoxCellEditor(TreeModel treeModel) {
        this.treeModel = treeModel;
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    protected TreeExComboBox createTreeComboBox() {
        return new TreeExComboBox(treeModel);
    }

    public TreeExComboBox getComboBox() {
        if (comboBox == null) {
            comboBox = createTreeComboBox();
            comboBox.addActionListener(e -> {
                if (!settingUp) {
                    stopCellEditing();
                }
            });
        }
        return comboBox;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        TreeExComboBox box = getComboBox();
        settingUp = true;
        try {
            box.setSelectedItem(value);
        } finally {
            settingUp = false;
        }
        return box;
    }

    /** The number of mouse clicks that starts an edit. */
    public void setClickCountToStart(int count) {
        this.clickCountToStart = count;
    }

    public int getClickCountToStart() {
        return clickCountToStart;
    }

    @Override
    public boolean isCellEditable(java.util.EventObject e) {
        if (e instanceof java.awt.event.MouseEvent) {
            return ((java.awt.event.MouseEvent) e).getClickCount() >= clickCountToStart;
        }
        return true;
    }

    @Override
    public Object getCellEditorValue() {
        return getComboBox().getSelectedItem();
    }
}
