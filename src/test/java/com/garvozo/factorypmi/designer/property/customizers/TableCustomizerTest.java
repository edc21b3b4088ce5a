/*
 * Opens the table customizer on a two-column table and checks how its column tab and background
 * mapping tab reach the table. Edits go to attributes held by the customizer's column customizer
 * and land on the table only when tryCommit returns true. The last test also drives the column
 * grid's cell editor, whose stopCellEditing refuses a range that does not parse.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.components.table.ColumnAttributes;
import com.garvozo.factorypmi.application.components.table.TableColumnAttributes;
import com.garvozo.factorypmi.designer.property.TestDesignerContext;
import com.garvozo.ignition.client.util.DoubleDimension;
import com.garvozo.ignition.common.BasicDataset;

import java.util.Collections;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The table customizer writes the column attributes edited in its column tab, and the
 * background colour mapping, to the table.
 */
class TableCustomizerTest {

    /**
     * Each inner array is one column: Tank holds T1 and T2, Level holds 10.5 and 20.0, so the
     * table has two rows. The client is started on every call because this class has no per-class
     * setup.
     */
    private static PMITable tableWithColumns() {
        TestDesignerContext.startClient();
        PMITable table = new PMITable();
        table.setData(new BasicDataset(new String[]{"Tank", "Level"}, new Class<?>[]{String.class, Double.class},
                new Object[][]{{"T1", "T2"}, {10.5, 20.0}}));
        return table;
    }

    @Test
    void writesTheEditedColumnAttributesToTheTable() {
        PMITable table = tableWithColumns();
        TableCustomizer customizer = new TableCustomizer();
        customizer.setObjects(Collections.singletonList(table));

        // getAttributes hands back the customizer's working attributes for the Level column; the
        // table sees them only after the commit below.
        ColumnAttributes level = (ColumnAttributes) customizer.columnCustomizer.getAttributes("Level");
        level.setLabel("Level (%)");
        level.setHorizontalAlignment(TableColumnAttributes.ALIGN_RIGHT);
        // Chooses Level as the column whose values drive the background mapping; it is asserted
        // later as the table's mapping column id.
        customizer.mappingCustomizer.columnBox.setSelectedItem("Level");

        assertTrue(customizer.tryCommit());

        ColumnAttributes written = table.getColumnAttributes().get("Level");
        assertEquals("Level (%)", written.getLabel());
        assertEquals(TableColumnAttributes.ALIGN_RIGHT, written.getHorizontalAlignment());
        assertEquals("Level", table.getMappingColumnId());
    }

    @Test
    void editsStayOffTheTableUntilCommitted() {
        PMITable table = tableWithColumns();
        TableCustomizer customizer = new TableCustomizer();
        customizer.setObjects(Collections.singletonList(table));

        customizer.columnCustomizer.getAttributes("Tank").setLabel("Name");

        // A table that was never committed may have no attribute map at all, so null counts as
        // unchanged.
        ColumnAttributes current = table.getColumnAttributes() == null ? null : table.getColumnAttributes().get("Tank");
        assertTrue(current == null || !"Name".equals(current.getLabel()));
    }

    @Test
    void editsTheProgressRangeAndRefusesTextThatIsNoNumber() {
        PMITable table = tableWithColumns();
        TableCustomizer customizer = new TableCustomizer();
        customizer.setObjects(Collections.singletonList(table));
        // The column grid sits in a scroll pane that is the column customizer's second child. The
        // grid's row 1 is the Level column.
        JTable grid = (JTable) ((JScrollPane) customizer.columnCustomizer.getComponent(1)).getViewport().getView();
        int column = grid.getColumnModel().getColumnIndex("progressRange");

        assertTrue(grid.editCellAt(1, column));
        JTextField field = (JTextField) grid.getEditorComponent();
        // "0, abc" has no second number, so stopCellEditing returns false and the edit stays open;
        // "0, 200" parses and closes it.
        field.setText("0, abc");
        assertFalse(grid.getCellEditor().stopCellEditing());
        field.setText("0, 200");
        assertTrue(grid.getCellEditor().stopCellEditing());
        assertTrue(customizer.tryCommit());

        // The committed range compares equal to a DoubleDimension of 0 and 200.
        assertEquals(new DoubleDimension(0, 200), table.getColumnAttributes().get("Level").getProgressRange());
    }
}
