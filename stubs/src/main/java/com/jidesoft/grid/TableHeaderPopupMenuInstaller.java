// Stand-in for JIDE Grids (commercial, not served): shows a popup menu on a table header, filled by the
// customizers added to it.
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class TableHeaderPopupMenuInstaller {
    private final JTable table;
    private final List<TableHeaderPopupMenuCustomizer> customizers = new ArrayList<>();
    private final MouseAdapter listener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            maybeShow(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShow(e);
        }
    };

    public TableHeaderPopupMenuInstaller(JTable table) {
        this.table = table;
        installListeners();
    }

    public void addTableHeaderPopupMenuCustomizer(TableHeaderPopupMenuCustomizer customizer) {
        customizers.add(customizer);
    }

    public void removeTableHeaderPopupMenuCustomizer(TableHeaderPopupMenuCustomizer customizer) {
        customizers.remove(customizer);
    }

    public TableHeaderPopupMenuCustomizer[] getTableHeaderPopupMenuCustomizers() {
        return customizers.toArray(new TableHeaderPopupMenuCustomizer[0]);
    }

    public void installListeners() {
        if (table.getTableHeader() != null) {
            table.getTableHeader().addMouseListener(listener);
        }
    }

    public void uninstallListeners() {
        if (table.getTableHeader() != null) {
            table.getTableHeader().removeMouseListener(listener);
        }
    }

    /** The menu for a click on the given view column, as the customizers fill it. */
    public JPopupMenu createPopupMenu(int column) {
        JTableHeader header = table.getTableHeader();
        JPopupMenu menu = new JPopupMenu();
        for (TableHeaderPopupMenuCustomizer c : customizers) {
            c.customizePopupMenu(header, menu, column);
        }
        return menu;
    }

    private void maybeShow(MouseEvent e) {
        if (e.isPopupTrigger()) {
            JPopupMenu menu = createPopupMenu(table.getTableHeader().columnAtPoint(e.getPoint()));
            if (menu.getComponentCount() > 0) {
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
