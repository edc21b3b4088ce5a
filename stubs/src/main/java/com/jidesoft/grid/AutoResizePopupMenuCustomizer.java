// Stand-in for JIDE Grids (commercial, not served): adds "Auto Resize" items (this column, all
// columns) to a table header menu.
package com.jidesoft.grid;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class AutoResizePopupMenuCustomizer implements TableHeaderPopupMenuCustomizer {
    @Override
    public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
        JTable table = header.getTable();
        if (clickingColumn >= 0) {
            JMenuItem one = new JMenuItem("Auto Resize This Column");
            one.setName("AutoResizePopupMenuCustomizer.autoResizeThisColumn");
            one.addActionListener(e -> TableUtils.autoResizeColumn(table, clickingColumn, true));
            popup.add(one);
        }
        JMenuItem all = new JMenuItem("Auto Resize All Columns");
        all.setName("AutoResizePopupMenuCustomizer.autoResizeAllColumns");
        all.addActionListener(e -> TableUtils.autoResizeAllColumns(table, true));
        popup.add(all);
    }
}
