// Stand-in for JIDE Grids (commercial, not served): a table cell editor for Font values, using a
// font combo box; choosing a font ends the edit: in the popup, when the popup closes (its OK).
package com.jidesoft.grid;

import com.jidesoft.combobox.FontExComboBox;

import java.awt.Component;
import java.awt.Font;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

public class FontCellEditor extends AbstractCellEditor implements TableCellEditor {
    private FontExComboBox comboBox;
    private boolean settingUp;

    protected FontExComboBox createFontComboBox() {
        return new FontExComboBox();
    }

    public FontExComboBox getComboBox() {
        if (comboBox == null) {
            comboBox = createFontComboBox();
            comboBox.addActionListener(e -> {
                if (!settingUp && !comboBox.isPopupVisible()) {
                    stopCellEditing();
                }
            });
            comboBox.addPopupMenuListener(new PopupMenuListener() {
                public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                    stopCellEditing();
                }

                public void popupMenuCanceled(PopupMenuEvent e) {
                }
            });
        }
        return comboBox;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        FontExComboBox box = getComboBox();
        settingUp = true;
        try {
            box.setSelectedFont(value instanceof Font ? (Font) value : null);
        } finally {
            settingUp = false;
        }
        return box;
    }

    @Override
    public Object getCellEditorValue() {
        return getComboBox().getSelectedFont();
    }
}
