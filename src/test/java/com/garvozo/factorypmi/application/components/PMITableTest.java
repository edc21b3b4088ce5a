package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.table.ColumnAttributes;
import com.garvozo.ignition.client.util.DoubleDimension;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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

    @Test
    void aProgressBarCellIsFilledByTheValuesShareOfItsRange() {
        ClientFixture.localization();
        PMITable table = new PMITable();
        table.setData(new BasicDataset(Arrays.asList("level"), Arrays.<Class<?>>asList(Double.class), new Object[][]{{21.0}}));
        ColumnAttributes level = new ColumnAttributes();
        level.setTreatAsProgressBar(true);
        level.setHideTextOverProgressbar(true);
        level.setProgressRange(new DoubleDimension(20, 25));
        level.setProgressForeground(Color.RED);
        table.setColumnAttributes(Map.of("level", level));
        JTable grid = table.getTable();
        Component cell = grid.prepareRenderer(grid.getCellRenderer(0, 0), 0, 0);
        cell.setSize(100, 20);
        BufferedImage image = new BufferedImage(100, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        cell.paint(g);
        g.dispose();
        int filled = 0;
        for (int x = 0; x < 100; x++) {
            filled += image.getRGB(x, 10) == Color.RED.getRGB() ? 1 : 0;
        }
        // 21 in 20..25 fills a fifth of the cell (its border aside)
        assertEquals(20, filled, 2);
    }
}
