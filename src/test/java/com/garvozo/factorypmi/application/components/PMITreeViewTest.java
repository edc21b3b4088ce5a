/*
 * Checks that a tree view turns rows of path and text into nodes, each placed under the node its
 * path names. Folders are made up for path parts that have no row of their own. Resource bundles
 * are loaded once before the test, and the data is set on the event thread.
 */
package com.garvozo.factorypmi.application.components;

import static com.garvozo.factorypmi.application.components.ClientFixture.children;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.BasicDataset;

import java.awt.EventQueue;
import java.util.Arrays;

import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PMITreeViewTest {

    @BeforeAll
    static void client() {
        ClientFixture.bundles();
    }

    @Test
    void rowsBecomeNodesUnderTheirPathsWithMissingFoldersMadeUp() throws Exception {
        PMITreeView view = new PMITreeView();
        // The rows are East Area at the root (empty path), Valve1 and Valve2 under East
        // Area/Process, and Pump under west. Process has no row either, so a node is made for it,
        // just as for west.
        BasicDataset data = new BasicDataset(Arrays.asList("path", "text"), Arrays.<Class<?>>asList(String.class, String.class),
                new Object[][]{{"", "East Area/Process", "East Area/Process", "west"}, {"East Area", "Valve1", "Valve2", "Pump"}});
        EventQueue.invokeAndWait(() -> view.setData(data));

        TreeModel model = view.getModel();
        Object root = model.getRoot();
        // "west" has no row of its own, so a node is made for it; paths match without regard to case
        assertEquals(Arrays.asList("East Area", "west"), children(model, root));
        // The root's child at index 0 is East Area, in the order checked above.
        Object east = model.getChild(root, 0);
        assertEquals(Arrays.asList("Process"), children(model, east));
        assertEquals(Arrays.asList("Valve1", "Valve2"), children(model, model.getChild(east, 0)));
        assertEquals(Arrays.asList("Pump"), children(model, model.getChild(root, 1)));
    }
}
