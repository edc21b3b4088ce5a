/*
 * Checks a data table and the power table. For the data table it covers showing, sorting and
 * editing the dataset, background mapping in HTML export, and progress bar cells. For the power
 * table it checks that a filterable column's header offers a list of values that filters the rows.
 * stock() supplies a three-row dataset given column by column. The power table test runs startup
 * and setData on the event thread and shows the table in a frame. It then drives the header with
 * the helpers at the end, which read the opened popup through the menu selection manager.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.table.ColumnAttributes;
import com.garvozo.ignition.client.util.DoubleDimension;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

class PMITableTest {

    /**
     * The data is given as columns: item holds bolt, nut, gear and qty holds 40, 75, 10, so data
     * row 1 is nut with 75.
     */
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

        // Sorting qty descending gives 75, 40, 10, so the view shows data rows 1, 0, 2.
        table.sortByColumn("qty", false);
        assertArrayEquals(new int[]{1, 0, 2}, table.getRowsInViewOrder());
        assertEquals("nut", grid.getValueAt(0, 0));

        // qty becomes editable through the column attributes
        table.setColumnAttributesData(new BasicDataset(Arrays.asList("name", "editable"),
                Arrays.<Class<?>>asList(String.class, Boolean.class), new Object[][]{{"qty"}, {true}}));
        // Only qty was marked editable; item keeps its default and cannot be edited.
        assertTrue(grid.isCellEditable(0, 1));
        assertFalse(grid.isCellEditable(0, 0));

        List<CellEvent> edits = new ArrayList<>();
        table.addCellListener(edits::add);
        // the first row shown is "nut", row 1 of the data
        grid.setValueAt(80, 0, 1);

        // The edit is reported once, with data row 1 rather than view row 0 and with the old and
        // new values, and the dataset holds 80 at that row.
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
    void anExportedSortedRowTakesItsMappedBackgroundFromItsOwnDataRow() {
        PMITable table = new PMITable();
        table.setData(stock());
        // The item cell's background is chosen by matching the row's qty value, as text, against
        // the map. Only 75 maps, to red.
        ColumnAttributes item = new ColumnAttributes();
        item.setBgcolorMapColumn("qty");
        item.setBgcolorMap(List.of(new ColumnAttributes.StringColorPair("75", Color.RED)));
        table.setColumnAttributes(Map.of("item", item));
        table.sortByColumn("qty", false);

        String html = table.getDataAsHTML("stock", 400);
        // nut (qty 75) is shown first; bolt, shown second, is not red
        String red = "background-color: #" + TypeUtilities.colorToHex(Color.RED) + ";'>";
        // The red style must come before nut's cell and not before bolt's, so the color follows
        // each row's own data, not its place in the sorted view.
        assertTrue(html.contains(red + "nut</td>"), html);
        assertFalse(html.contains(red + "bolt</td>"), html);
    }

    @Test
    void aProgressBarCellIsFilledByTheValuesShareOfItsRange() {
        ClientFixture.localization();
        PMITable table = new PMITable();
        table.setData(new BasicDataset(Arrays.asList("level"), Arrays.<Class<?>>asList(Double.class), new Object[][]{{21.0}}));
        ColumnAttributes level = new ColumnAttributes();
        level.setTreatAsProgressBar(true);
        level.setHideTextOverProgressbar(true);
        // Over the range 20 to 25 the value fills (21 − 20) / (25 − 20) = 0.2 of the width. The
        // text is hidden so only the bar is drawn.
        level.setProgressRange(new DoubleDimension(20, 25));
        level.setProgressForeground(Color.RED);
        table.setColumnAttributes(Map.of("level", level));
        JTable grid = table.getTable();
        // prepareRenderer applies the column attributes. The cell is then sized and painted by
        // hand, and red pixels are counted along one line at mid-height.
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

    @Test
    void aPowerTableColumnTickedFilterableOffersItsValuesInItsHeaderAndFiltersTheRows() throws Exception {
        VisionClientContext context = ClientFixture.context(null);
        VisionAdvancedTable power = new VisionAdvancedTable();
        // on the event thread, as the client starts it: its startup runs there after this
        EventQueue.invokeAndWait(() -> {
            power.startupComponent(context);
            power.setData(new BasicDataset(Arrays.asList("item", "bin"), Arrays.<Class<?>>asList(String.class, String.class),
                    new Object[][]{{"bolt", "nut", "bolt", null, ""}, {"A", "B", "C", "D", "E"}}));
            power.setColumnAttributesData(new BasicDataset(Arrays.asList("name", "filterable"),
                    Arrays.<Class<?>>asList(String.class, Boolean.class), new Object[][]{{"item"}, {true}}));
        });
        // The table is shown in a frame so that a header press can open its popup.
        JFrame frame = new JFrame();
        frame.add(power);
        frame.setSize(400, 200);
        EventQueue.invokeAndWait(() -> frame.setVisible(true));
        JTable grid = power.getTable();
        try {
            // a press on the right end of the header cell (the filter arrow) of "bin", not filterable
            assertNull(pressHeaderEnd(grid, 1));
            JList<?> values = pressHeaderEnd(grid, 0);
            // The list shows (All), (Null) and (Empty) ahead of the distinct values bolt and nut.
            assertEquals("[(All), (Null), (Empty), bolt, nut]", valuesOf(values));
            // Entry 3 is bolt, which keeps data rows 0 and 2, whose bins are A and C.
            choose(values, 3);
            assertEquals(2, grid.getRowCount());
            assertEquals("C", grid.getValueAt(1, 1));
            // null and an empty text are entries of their own, which leave the rows holding them
            choose(pressHeaderEnd(grid, 0), 1);
            assertEquals("D", grid.getValueAt(0, 1));
            // Each choice replaces the previous one, so after (Empty) only the row with bin E
            // remains.
            choose(pressHeaderEnd(grid, 0), 2);
            assertEquals("E", grid.getValueAt(0, 1));
            assertEquals(1, grid.getRowCount());
            // (All) lifts the filter and brings back all five rows.
            choose(pressHeaderEnd(grid, 0), 0);
            assertEquals(5, grid.getRowCount());
        } finally {
            EventQueue.invokeAndWait(frame::dispose);
        }
    }

    /** Presses the right end of the column's header cell; returns the list that opens, or null. */
    private static JList<?> pressHeaderEnd(JTable grid, int column) throws Exception {
        // The press lands 10 pixels inside the right edge of the header cell, at half its height,
        // and is dispatched on the event thread. Whatever popup it opens is read afterwards from
        // the menu selection path.
        JTableHeader header = grid.getTableHeader();
        Rectangle r = header.getHeaderRect(column);
        EventQueue.invokeAndWait(() -> header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, r.x + r.width - 10, r.height / 2, 1, false, MouseEvent.BUTTON1)));
        MenuElement[] open = MenuSelectionManager.defaultManager().getSelectedPath();
        // An empty path means no popup opened. Otherwise the first element is the popup, which
        // holds a scroll pane whose view is the value list.
        return open.length == 0 ? null
                : (JList<?>) ((JScrollPane) ((JPopupMenu) open[0]).getComponent(0)).getViewport().getView();
    }

    /** The list's entries as it shows them (on the event thread, which paints with the same renderer). */
    private static <T> String valuesOf(JList<T> list) throws Exception {
        // Each entry's text comes from the renderer's JLabel, so it matches what is painted, such
        // as (All).
        List<Object> values = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++) {
                values.add(((JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i),
                        i, false, false)).getText());
            }
        });
        return values.toString();
    }

    private static void choose(JList<?> list, int index) throws Exception {
        // A release alone, 2 pixels inside the entry's top-left corner, is what selects the entry
        // here.
        Point p = list.indexToLocation(index);
        EventQueue.invokeAndWait(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED,
                System.currentTimeMillis(), 0, p.x + 2, p.y + 2, 1, false, MouseEvent.BUTTON1)));
    }
}
