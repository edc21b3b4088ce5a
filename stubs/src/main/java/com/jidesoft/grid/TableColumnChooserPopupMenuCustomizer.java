// Stand-in for JIDE Grids (commercial, not served): adds to a table header menu a check item per
// column (to hide or show it), "Hide This Column" and "Reset Columns".
package com.jidesoft.grid;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableColumnChooserPopupMenuCustomizer implements TableHeaderPopupMenuCustomizer {
    private final List<TableColumn> hidden = new ArrayList<>();

    @Override
    public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
        JTable table = header.getTable();
        TableColumnModel cm = table.getColumnModel();
        if (popup.getComponentCount() > 0) {
            popup.addSeparator();
        }
        if (clickingColumn >= 0 && cm.getColumnCount() > 1) {
            TableColumn col = cm.getColumn(clickingColumn);
            JMenuItem hide = new JMenuItem(new AbstractAction("Hide This Column") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    cm.removeColumn(col);
                    hidden.add(col);
                }
            });
            hide.setName("TableColumnChooser.hideThisColumn");
            popup.add(hide);
        }
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn col = cm.getColumn(i);
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.valueOf(col.getHeaderValue()), true);
            item.setEnabled(cm.getColumnCount() > 1);
            item.addActionListener(e -> {
                cm.removeColumn(col);
                hidden.add(col);
            });
            popup.add(item);
        }
        for (TableColumn col : new ArrayList<>(hidden)) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.valueOf(col.getHeaderValue()), false);
            item.addActionListener(e -> {
                hidden.remove(col);
                cm.addColumn(col);
            });
            popup.add(item);
        }
        popup.addSeparator();
        JMenuItem reset = new JMenuItem(new AbstractAction("Reset Columns") {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (TableColumn col : new ArrayList<>(hidden)) {
                    cm.addColumn(col);
                }
                hidden.clear();
            }
        });
        reset.setName("TableColumnChooser.resetColumns");
        popup.add(reset);
    }
}
