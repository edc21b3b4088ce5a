/*
 * Starts a gateway from a copy of the sample settings in a temporary folder, with a SQLite file
 * seeded with a pumps table, opens a designer on the gateway's port, and walks the DBBrowseTree's
 * model: a single datasource node named after the settings' database, then the column nodes of
 * pumps. It also asks the designer's gateway interface directly for the columns of a table that
 * does not exist and expects error code 404. The try-with-resources blocks close the designer
 * before the gateway.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.property.customizers.easychart.PenEditPanel;
import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.host.DesignerHost;
import com.garvozo.ignition.gateway.host.GatewayHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.await;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.find;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The DB browse tree of the example designer lists the example gateway's database, its tables and columns (not those of a missing table). */
class DBBrowseTreeTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void listsTheGatewaysDatasourceTablesAndColumns() throws Exception {
        Properties settings = GatewayHarness.sampleCopy(dir);
        Files.createDirectories(dir.resolve("data"));
        // The file sits at data/<database>.sqlite under the folder, and is written before the
        // gateway is started from the same settings.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("data").resolve(settings.getProperty("database") + ".sqlite"));
             Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE pumps (id INTEGER PRIMARY KEY, name TEXT, installed DATETIME)");
            // The ids are filled in by SQLite, since an INTEGER PRIMARY KEY column aliases the row
            // id.
            st.executeUpdate("INSERT INTO pumps (name) VALUES ('P-101'), ('P-102')");
        }

        try (GatewayHost gateway = GatewayHost.fromSettings(settings)) {
            // Port 0 asks for any free port; the port actually used is returned and passed to the
            // designer.
            int port = gateway.serve(0);
            try (DesignerHost designer = DesignerHarness.openSample(settings, port, dir.resolve("cache"))) {
                DBBrowseTree browser = onEdt(() -> new DBBrowseTree(null, designer.getContext(), false, null));
                TreeNode root = (TreeNode) find(browser, JTree.class).getModel().getRoot();
                assertEquals(1, root.getChildCount());
                TreeNode datasource = root.getChildAt(0);
                assertEquals(settings.getProperty("database"), datasource.toString());

                // Polled, since the datasource's table nodes may appear after the tree is first
                // built.
                await(() -> names(datasource).contains("pumps"));
                TreeNode table = datasource.getChildAt(names(datasource).indexOf("pumps"));
                List<String> columns = new ArrayList<>();
                for (int i = 0; i < table.getChildCount(); i++) {
                    columns.add(((DBBrowseTree.ColumnNode) table.getChildAt(i)).getColumnName());
                }
                // The columns were created as id, name, installed but are listed as id, installed,
                // name: in alphabetical order.
                assertEquals(List.of("id", "installed", "name"), columns);
                // a DATETIME column is a date column, as the easy chart's DB pen browser lists time columns
                DBBrowseTree.ColumnNode installed = (DBBrowseTree.ColumnNode) table.getChildAt(columns.indexOf("installed"));
                assertTrue(PenEditPanel.DATE_SQL_TYPES.contains(installed.getDbTypeCode()));
                // a table the database doesn't have: not found
                assertEquals(404, assertThrows(GatewayException.class, () -> DTGatewayInterface.getInstance()
                    .getColumnList(null, settings.getProperty("database"), "valves")).getErrorCode());
            }
        }
    }

    /**
     * The children's toString values in child order, so an index in the list is also the child's
     * index.
     */
    private static List<String> names(TreeNode node) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            names.add(node.getChildAt(i).toString());
        }
        return names;
    }
}
