/*
 * Tests the customizer that edits a component's custom properties through a table. It checks that
 * added and renamed rows reach the label's dynamic properties, and that a rename carries the
 * value, the binding and the styles column. It checks that undo restores an edited description and
 * the drop-target flag, and that undoing a deletion gives the restored property no other
 * property's binding. It also checks the rules for names. Table edits run on the event queue
 * through invokeAndWait and are written to the label only by tryCommit. Tests that start a
 * DesignerHarness stop it in finally.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.interchange.ExpressionBindingConfig;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.TestDesignerContext;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JToolBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The custom properties customizer writes the component's dynamic properties: new ones are added,
 * and a renamed one keeps its value and takes its binding along.
 */
class DynamicPropertyProviderCustomizerTest {

    /**
     * Runs once before any test, so every test below runs against the client that
     * TestDesignerContext starts.
     */
    @BeforeAll
    static void startClient() {
        TestDesignerContext.startClient();
    }

    /**
     * Depth-first search that returns c itself or the first matching descendant in child order, or
     * null when none matches; the tests take the first match, so they rely on the table and the
     * add button being the first of their type found this way.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void addsAndRenamesPropertiesAndMovesTheBindingOfARenamedOne() throws Exception {
        // The label sits in the window's root container, so the binding expression can reach it as
        // Root Container.Label.
        FPMIWindow window = new FPMIWindow("Main");
        PMILabel label = new PMILabel();
        label.setName("Label");
        window.getRootContainer().addComponent(label);
        TreeMap<String, DynamicPropertyDescriptor> props = new TreeMap<>();
        props.put("tankId", new DynamicPropertyDescriptor("tankId", "", Integer.class, 7));
        label.setDynamicProps(props);
        // The context is given designer prefs and a tag manager built from an empty map.
        Map<String, Object> answers = new HashMap<>();
        answers.put("getDesignerPrefs", new PersistentProperties());
        answers.put("getTagManager", TestDesignerContext.tags(new HashMap<>()));
        DesignerContext context = TestDesignerContext.create(answers);
        VisionDesignerImpl designer = new VisionDesignerImpl();
        designer.setContext(context);
        // The adapter created here is kept so that it can be compared by identity after the
        // rename.
        assertTrue(designer.configureBinding(label, "tankId", new ExpressionBindingConfig("{Root Container.Label.visible} + 6", false)));
        PropertyAdapter binding = window.getInteractionController().getPropertyAdapter(label, "tankId");

        DynamicPropertyProviderCustomizer customizer = new DynamicPropertyProviderCustomizer();
        customizer.setContext(context);
        // Row 0 is tankId, the only property, and column 0 is its name; the added row is row 1.
        EventQueue.invokeAndWait(() -> {
            customizer.setObjects(Collections.singletonList(label));
            JTable table = find(customizer, JTable.class);
            table.setValueAt("tank", 0, 0);
            // The add button makes a row of the first type (Integer), which gets its name.
            find(find(customizer, JToolBar.class), AbstractButton.class).doClick();
            table.setValueAt("level", 1, 0);
        });
        // The commit runs in a later event, after every table edit has been made.
        EventQueue.invokeAndWait(() -> assertTrue(customizer.tryCommit()));

        assertEquals(new HashSet<>(Arrays.asList("tank", "level")), label.getDynamicProps().keySet());
        // The value 7 of tankId has moved with the rename to tank.
        assertEquals(7, label.getDynamicProps().get("tank").getValue());
        assertEquals(Integer.class, label.getDynamicProps().get("level").getPropertyType());
        // The binding is gone from the old name, and the same adapter object is now registered
        // under the new name with its target renamed.
        assertNull(window.getInteractionController().getPropertyAdapter(label, "tankId"));
        assertEquals(binding, window.getInteractionController().getPropertyAdapter(label, "tank"));
        assertEquals("tank", binding.getTargetPropertyName());
    }

    /** A label on a new window of the started designer, its custom properties the given ones. */
    private static PMILabel label(DesignerHarness designer, DynamicPropertyDescriptor... props) throws Exception {
        // A TreeMap is keyed by descriptor name, so props that share a name leave only the last
        // one given.
        FPMIWindow window = designer.newWindow("Main");
        PMILabel label = new PMILabel();
        label.setName("Label");
        TreeMap<String, DynamicPropertyDescriptor> map = new TreeMap<>();
        for (DynamicPropertyDescriptor p : props) {
            map.put(p.getName(), p);
        }
        label.setDynamicProps(map);
        // The label is added through the designer's workspace on the event queue, so the designer
        // tracks it and edits to it can be undone.
        EventQueue.invokeAndWait(() -> designer.hook.getWorkspace().add((VisionContainer) window.getRootContainer(), label));
        return label;
    }

    @Test
    void undoingAnEditKeepsTheDropTargetOfTheProperty() throws Exception {
        DesignerHarness designer = DesignerHarness.start();
        try {
            DynamicPropertyDescriptor tank = new DynamicPropertyDescriptor("tankId", "", Integer.class, 7);
            // The description is empty and the drop-target flag is set; the test checks both after
            // undo.
            tank.setDropTarget(true);
            PMILabel label = label(designer, tank);
            DynamicPropertyProviderCustomizer customizer = new DynamicPropertyProviderCustomizer();
            customizer.setContext(designer.context);
            EventQueue.invokeAndWait(() -> {
                customizer.setObjects(Collections.singletonList(label));
                // Column 2 is the description, as the assertion on getShortDescription after undo
                // shows.
                find(customizer, JTable.class).setValueAt("Tank number", 0, 2);
                assertTrue(customizer.tryCommit());
                // Commit and undo run in one event, so no other event runs between them.
                assertTrue(UndoManager.getInstance().undo());
            });

            assertEquals("", label.getDynamicProps().get("tankId").getShortDescription());
            assertTrue(label.getDynamicProps().get("tankId").isDropTarget());
        } finally {
            designer.stop();
        }
    }

    @Test
    void undoingTheDeletionOfAPropertyGivesItNoBindingOfAnother() throws Exception {
        DesignerHarness designer = DesignerHarness.start();
        try {
            PMILabel label = label(designer, new DynamicPropertyDescriptor("a", "", Integer.class, 1),
                    new DynamicPropertyDescriptor("b", "", Integer.class, 2));
            // Only b is bound; a has no adapter before the edit.
            assertTrue(designer.hook.configureBinding(label, "b", new ExpressionBindingConfig("{Root Container.Label.visible} + 6", false)));
            InteractionController ic = DynamicPropertyUtil.getInteractionController(label);
            PropertyAdapter binding = ic.getPropertyAdapter(label, "b");
            DynamicPropertyProviderCustomizer customizer = new DynamicPropertyProviderCustomizer();
            customizer.setContext(designer.context);
            // An empty name deletes the row of "a".
            EventQueue.invokeAndWait(() -> {
                customizer.setObjects(Collections.singletonList(label));
                // Row 0 is a, the first key of the TreeMap.
                find(customizer, JTable.class).setValueAt("", 0, 0);
            });
            EventQueue.invokeAndWait(() -> {
                assertTrue(customizer.tryCommit());
                assertTrue(UndoManager.getInstance().undo());
            });

            assertEquals(new HashSet<>(Arrays.asList("a", "b")), label.getDynamicProps().keySet());
            // The restored a must still have no adapter, and b must keep the very adapter it had.
            assertNull(ic.getPropertyAdapter(label, "a"));
            assertEquals(binding, ic.getPropertyAdapter(label, "b"));
        } finally {
            designer.stop();
        }
    }

    @Test
    void aRenameChangesOnlyTheStylesColumnOfTheRenamedProperty() throws Exception {
        PMILabel label = new PMILabel();
        // The styles are driven by the label's text and set the custom property tankId.
        label.setStyles(new BasicDataset(Arrays.asList("text", "tankId"),
                Arrays.<Class<?>>asList(String.class, Integer.class),
                new Object[][]{{"Full"}, {7}}));

        // Runs without any designer or window, directly on a bare label.
        DynamicPropertyProviderCustomizer.renameProperty(label, "tankId", "tank");
        // Returns only after events queued before it have run, so any work renameProperty posted
        // to the queue is done before the check.
        EventQueue.invokeAndWait(() -> { });

        // The text column is unchanged and only tankId became tank.
        assertEquals(Arrays.asList("text", "tank"), label.getStyles().getColumnNames());
    }

    @Test
    void aNameMustBeAWordThatNoStandardPropertyOrOtherCustomPropertyHas() {
        PMILabel label = new PMILabel();
        // tank stands for a name another custom property of the label already has.
        java.util.Set<String> taken = Collections.singleton("tank");

        // Letters, digits and an underscore pass without an exception.
        DynamicPropertyProviderCustomizer.checkDynamicPropertyName(label, "level_2", taken);
        assertThrows(IllegalArgumentException.class,
                () -> DynamicPropertyProviderCustomizer.checkDynamicPropertyName(label, "tank level", taken));
        assertThrows(IllegalArgumentException.class,
                () -> DynamicPropertyProviderCustomizer.checkDynamicPropertyName(label, null, taken));
        assertThrows(IllegalArgumentException.class,
                () -> DynamicPropertyProviderCustomizer.checkDynamicPropertyName(label, "text", taken));
        assertThrows(IllegalArgumentException.class,
                () -> DynamicPropertyProviderCustomizer.checkDynamicPropertyName(label, "tank", taken));
    }
}
