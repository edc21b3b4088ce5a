package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

class PMITableTest {

    static Dataset stock() {
        return new BasicDataset(Arrays.asList("item", "qty"), Arrays.<Class<?>>asList(String.class, Integer.class),
                new Object[][]{{"bolt", "nut", "gear"}, {40, 75, 10}});
    }

    @Test
    void theTableShowsItsDatasetSortsByAColumnAndReportsACellEdit() {
        PMITable table = new PMITable();
        table.setData(stock());
        JTable grid = table.getTable();
        assertEquals(3, grid.getRowCount());
        assertEquals(2, grid.getColumnCount());
        assertEquals("nut", grid.getValueAt(1, 0));

        table.sortByColumn("qty", false);
        assertArrayEquals(new int[]{1, 0, 2}, table.getRowsInViewOrder());
        assertEquals("nut", grid.getValueAt(0, 0));

        // qty becomes editable through the column attributes
        table.setColumnAttributesData(new BasicDataset(Arrays.asList("name", "editable"),
                Arrays.<Class<?>>asList(String.class, Boolean.class), new Object[][]{{"qty"}, {true}}));
        assertTrue(grid.isCellEditable(0, 1));
        assertFalse(grid.isCellEditable(0, 0));

        List<CellEvent> edits = new ArrayList<>();
        table.addCellListener(edits::add);
        // the first row shown is "nut", row 1 of the data
        grid.setValueAt(80, 0, 1);

        assertEquals(1, edits.size());
        CellEvent edit = edits.get(0);
        assertEquals(table, edit.getSource());
        assertEquals(1, edit.getRow());
        assertEquals(1, edit.getColumn());
        assertEquals(75, edit.getOldValue());
        assertEquals(80, edit.getNewValue());
        assertEquals(80, table.getData().getValueAt(1, 1));

        // setting the same value again is no edit
        grid.setValueAt(80, 0, 1);
        assertEquals(1, edits.size());
    }

    @Test
    void aPowerTableColumnTickedFilterableOffersItsValuesInItsHeaderAndFiltersTheRows() throws Exception {
        VisionClientContext context = ClientFixture.context(null);
        VisionAdvancedTable power = new VisionAdvancedTable();
        power.startupComponent(context);
        power.setData(new BasicDataset(Arrays.asList("item", "bin"), Arrays.<Class<?>>asList(String.class, String.class),
                new Object[][]{{"bolt", "nut", "bolt"}, {"A", "B", "C"}}));
        power.setColumnAttributesData(new BasicDataset(Arrays.asList("name", "filterable"),
                Arrays.<Class<?>>asList(String.class, Boolean.class), new Object[][]{{"item"}, {true}}));
        JFrame frame = new JFrame();
        frame.add(power);
        frame.setSize(400, 200);
        EventQueue.invokeAndWait(() -> frame.setVisible(true));
        JTable grid = power.getTable();
        try {
            // a press on the right end of the header cell (the filter arrow) of "bin", not filterable
            assertNull(pressHeaderEnd(grid, 1));
            JList<?> values = pressHeaderEnd(grid, 0);
            assertEquals("[(All), bolt, nut]", valuesOf(values));
            choose(values, 1);
            assertEquals(2, grid.getRowCount());
            assertEquals("C", grid.getValueAt(1, 1));
            choose(pressHeaderEnd(grid, 0), 0);
            assertEquals(3, grid.getRowCount());
        } finally {
            EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Presses the right end of the column's header cell; returns the list that opens, or null. */
    private static JList<?> pressHeaderEnd(JTable grid, int column) throws Exception {
        JTableHeader header = grid.getTableHeader();
        Rectangle r = header.getHeaderRect(column);
        EventQueue.invokeAndWait(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, r.x + r.width - 10, r.height / 2, 1, false, MouseEvent.BUTTON1)));
        MenuElement[] open = MenuSelectionManager.defaultManager().getSelectedPath();
        return open.length == 0 ? null
                : (JList<?>) ((JScrollPane) ((JPopupMenu) open[0]).getComponent(0)).getViewport().getView();
    }

    private static String valuesOf(JList<?> list) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            values.add(list.getModel().getElementAt(i));
        }
        return values.toString();
    }

    private static void choose(JList<?> list, int index) throws Exception {
        Point p = list.indexToLocation(index);
        EventQueue.invokeAndWait(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), 0, p.x + 2, p.y + 2, 1, false, MouseEvent.BUTTON1)));
    }
}
