package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;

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
}
