package com.garvozo.factorypmi.designer.property.customizers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.components.table.ColumnAttributes;
import com.garvozo.factorypmi.application.components.table.TableColumnAttributes;
import com.garvozo.factorypmi.designer.property.TestDesignerContext;
import com.garvozo.ignition.common.BasicDataset;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The table customizer writes the column attributes edited in its column tab, and the
 * background colour mapping, to the table.
 */
class TableCustomizerTest {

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

        ColumnAttributes level = (ColumnAttributes) customizer.columnCustomizer.getAttributes("Level");
        level.setLabel("Level (%)");
        level.setHorizontalAlignment(TableColumnAttributes.ALIGN_RIGHT);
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

        ColumnAttributes current = table.getColumnAttributes() == null ? null : table.getColumnAttributes().get("Tank");
        assertTrue(current == null || !"Name".equals(current.getLabel()));
    }
}
