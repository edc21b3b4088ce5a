/*
 * Checks that binding configs survive being applied through the designer and read back from the
 * window's interaction controller, and that the designer's configurator panels write what a user
 * types into them. setUp builds a fresh window holding a label and a table, and a designer whose
 * context carries preferences and a tag manager seeded with two Int4 tag descriptions and one tag
 * value, so every test starts from unbound properties. The round-trip tests all go through
 * assertRoundTrip, which binds and then compares the read-back config by equals. The later tests
 * start a DesignerHarness, drive Swing panels on the event thread through onEdt, and stop the
 * harness in a finally block so a failing assertion does not leave it running.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.TagHistoryAdapter;
import com.garvozo.factorypmi.application.binding.interchange.BindingConfiguration;
import com.garvozo.factorypmi.application.binding.interchange.CellUpdateBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.DirectTagBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.ExpressionBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.IndirectTagBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.NamedQueryBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.PollingConfig;
import com.garvozo.factorypmi.application.binding.interchange.PropertyBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.PropertyColormapBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SQLQueryBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.SearchablePropertyAdapter;
import com.garvozo.factorypmi.application.binding.interchange.TagHistoryBindingConfig;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.TestDesignerContext;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.db.namedquery.NamedQueryChoicePanel;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.jidesoft.editor.CodeEditor;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each binding configurator turns a binding config into the adapter that runs the binding in the
 * client; the adapter gives back the same config. Configs go in the way the designer pastes a
 * copied binding: through VisionDesignerImpl.configureBinding, which picks the configurator by
 * the config's binding type.
 */
class BindingConfiguratorsTest {

    /**
     * Rebuilt by setUp before each test, so a binding made in one test is never seen by another.
     */
    private FPMIWindow window;
    private PMILabel label;
    private PMITable table;
    private VisionDesignerImpl designer;

    @BeforeEach
    void setUp() {
        TestDesignerContext.startClient();
        window = new FPMIWindow("Main");
        label = new PMILabel();
        label.setName("Label");
        table = new PMITable();
        table.setName("Table");
        // Both components sit in the root container, which is what the paths "Root
        // Container.Table..." and "Root Container.Label.text" used in the configs below refer to.
        window.getRootContainer().addComponent(label);
        window.getRootContainer().addComponent(table);
        designer = new VisionDesignerImpl();
        // The designer context is described by a map from names to values and handed to
        // TestDesignerContext.create; the tag manager is built the same way from its own map.
        Map<String, Object> context = new HashMap<>();
        context.put("getDesignerPrefs", new PersistentProperties());
        Map<String, Object> tags = new HashMap<>();
        // Tank/Level gets both a value (42) and, under its path plus ".NodeDescription", an Int4
        // description; Tank/Alarm gets only a description, no value.
        tags.put("[default]Tank/Level", 42);
        tags.put("[default]Tank/Level.NodeDescription", intTag("Level"));
        tags.put("[default]Tank/Alarm.NodeDescription", intTag("Alarm"));
        context.put("getTagManager", TestDesignerContext.tags(tags));
        designer.setContext(TestDesignerContext.create(context));
    }

    /**
     * A tag description carrying only a name and the Int4 data type; setUp seeds it into the tag
     * manager and the harness test returns it from the gateway's tag read.
     */
    private static NodeDescription intTag(String name) {
        return new NodeDescription.NodeDescriptionBuilder().name(name).dataType(DataType.Int4).build();
    }

    /**
     * Returns whatever adapter the window's interaction controller holds for the component's
     * property; the tests read a null result as "this property is unbound".
     */
    private PropertyAdapter adapter(java.awt.Component c, String property) {
        return window.getInteractionController().getPropertyAdapter(c, property);
    }

    /**
     * The cast throws ClassCastException if the property's adapter is not searchable, and the call
     * fails with a NullPointerException if the property has no adapter at all.
     */
    private BindingConfiguration boundConfig(java.awt.Component c, String property) {
        return ((SearchablePropertyAdapter) adapter(c, property)).getBindingConfiguration();
    }

    /**
     * The binding type doubles as the failure message, so a failing case names itself; calling
     * this again on an already bound property expects the newer config to be the one read back.
     */
    private void assertRoundTrip(java.awt.Component c, String property, BindingConfiguration config) throws Exception {
        assertTrue(designer.configureBinding(c, property, config), config.getBindingType() + " binds");
        assertEquals(config, boundConfig(c, property), config.getBindingType());
    }

    /**
     * A two-entry colour map keyed 0 and 10: the entry at 0 sets a single colour, while the entry
     * at 10 uses the four-argument ColorState constructor, so the round trip compares more than
     * one colour per state.
     */
    private static ColorStateTable colors() {
        ColorStateTable t = new ColorStateTable();
        t.getStates().put(0, new ColorState(Color.GREEN));
        t.getStates().put(10, new ColorState(Color.RED, Color.YELLOW, true, 500));
        return t;
    }

    @Test
    void tagBindings() throws Exception {
        // The label's text is bound three times in a row; each call expects the latest config to
        // be read back.
        assertRoundTrip(label, "text", new DirectTagBindingConfig("[default]Tank/Level", true, 2500, false, null));
        Map<Integer, String> refs = new HashMap<>();
        refs.put(1, "Root Container.Table.selectedRow");
        // The map's key 1 matches the {1} placeholder in the indirect path, tying that part of the
        // path to the table's selected row.
        assertRoundTrip(label, "text",
                new IndirectTagBindingConfig("[default]Tank{1}/Level", refs, false, 2500, true, null));
        // A direct tag binding with a colour map, on a colour property, to the tag that has a
        // description but no value.
        assertRoundTrip(label, "background",
                new DirectTagBindingConfig("[default]Tank/Alarm", false, 2500, false, colors()));
    }

    @Test
    void expressionAndPropertyBindings() throws Exception {
        // The expression refers to another component's property in braces, the same reference form
        // the query configs below embed in SQL and in named query arguments.
        assertRoundTrip(label, "text", new ExpressionBindingConfig("'Rows: ' + {Root Container.Table.data}", false));
        assertRoundTrip(label, "text", new PropertyBindingConfig("Root Container.Table.selectedRow", false, false));
        assertRoundTrip(label, "background",
                new PropertyColormapBindingConfig("Root Container.Table.selectedRow", colors()));
    }

    @Test
    void queryBindings() throws Exception {
        // Query configs are filled by assigning their public fields rather than through a
        // constructor.
        SQLQueryBindingConfig sql = new SQLQueryBindingConfig();
        sql.query = "SELECT name FROM tanks WHERE id = {Root Container.Table.selectedRow}";
        sql.datasource = "";
        sql.fallbackValue = "none";
        sql.polling = new PollingConfig(0, 0);
        assertRoundTrip(label, "text", sql);

        // The named query binds the table's data; its one argument takes the label's text, and
        // pushArguments is an empty map rather than null.
        NamedQueryBindingConfig nq = new NamedQueryBindingConfig();
        nq.path = "Tanks/ByName";
        nq.arguments = new HashMap<>();
        nq.arguments.put("name", "{Root Container.Label.text}");
        nq.pushArguments = new HashMap<>();
        nq.polling = new PollingConfig(2, 0);
        assertRoundTrip(table, "data", nq);

        // The history config binds the table's data as well; rangeLength and returnSize are held
        // as strings, not numbers.
        TagHistoryBindingConfig history = new TagHistoryBindingConfig();
        history.tagPaths = new ArrayList<>(Arrays.asList("histprov:db:/drv:gw:default:/tag:tank/level"));
        history.columnAliases = new ArrayList<>(Arrays.asList("Level"));
        history.rangeMode = TagHistoryAdapter.RangeMode.Realtime;
        history.rangeLength = "8";
        history.rangeUnit = TimeUnits.HOUR;
        history.returnMode = TagHistoryAdapter.ReturnMode.Fixed;
        history.returnSize = "300";
        history.aggregationMode = AggregationMode.Average;
        history.returnFormat = ReturnFormat.Wide;
        history.polling = new PollingConfig(2, 0);
        assertRoundTrip(table, "data", history);
    }

    @Test
    void cellUpdateBinding() throws Exception {
        // A cell update config with one spec of three strings, the last a tag reference in braces.
        List<CellUpdateBindingConfig.Spec> specs = new ArrayList<>();
        specs.add(new CellUpdateBindingConfig.Spec("0", "Value", "{[default]Tank/Level}"));
        assertRoundTrip(table, "data", new CellUpdateBindingConfig(specs));
    }

    @Test
    void setToConstantRemovesTheBinding() throws Exception {
        // The return value is not checked here; the round-trip tests already cover this binding.
        designer.configureBinding(label, "text", new PropertyBindingConfig("Root Container.Table.selectedRow", false, false));
        SetToConstantConfigurator constant = new SetToConstantConfigurator();
        // The configurator is initialised with the adapter the binding just created, as it would
        // be when opened on a bound property.
        constant.init(designer, label, "text", adapter(label, "text"), window.getInteractionController());

        assertTrue(constant.tryCommit());
        // After the commit the property has no adapter at all, not an adapter holding a constant.
        assertNull(adapter(label, "text"));
    }

    @Test
    void aBindingTypeWithoutAConfiguratorOrAPropertyThatIsNotThereIsRefused() {
        // A lambda stands in for a config whose binding type no configurator handles.
        BindingConfiguration unknown = () -> "no-such-binding";
        assertThrows(IllegalArgumentException.class, () -> designer.configureBinding(label, "text", unknown));
        // The second refusal comes from the property name, with a config type that binds fine
        // elsewhere.
        assertThrows(IllegalArgumentException.class, () -> designer.configureBinding(label, "noSuchProperty",
                new PropertyBindingConfig("Root Container.Table.selectedRow", false, false)));
        // Neither refused call left an adapter behind on the label's text.
        assertNull(adapter(label, "text"));
    }

    @Test
    void theTagConfiguratorShowsThePathOfThePropertysOwnBindingOrNone() throws Exception {
        DesignerHarness harness = DesignerHarness.start();
        try {
            // The gateway answers every "Tags.read" call with one qualified value wrapping an Int4
            // tag description.
            harness.gateway.handlers.put("Tags.read", a -> new ArrayList<>(List.of(new BasicQualifiedValue(intTag("Level")))));
            SimpleBoundTagConfigurator tag = new SimpleBoundTagConfigurator();
            tag.setDDCParent(new ConfiguratorMultiplexor(new SetToConstantConfigurator()));
            // On the event thread: commit a path for the unbound text property, then reopen the
            // same configurator instance on a different, unbound property; the returned field is
            // the editable combo box's editor.
            JTextField path = DesignerHarness.onEdt(() -> {
                tag.init(harness.hook, label, "text", null, window.getInteractionController());
                tag.displayed();
                JTextField field = (JTextField) find(tag, JComboBox.class).getEditor().getEditorComponent();
                field.setText("[default]Tank/Level");
                assertTrue(tag.tryCommit());
                tag.init(harness.hook, label, "toolTipText", null, window.getInteractionController());
                tag.displayed();
                return field;
            });
            // Reopening on an unbound property clears the path typed earlier for the text
            // property.
            assertEquals("", path.getText(), "an unbound property starts from an empty path");
            DesignerHarness.onEdt(() -> {
                // Reopened once more, now with the adapter that the earlier commit created on the
                // label's text.
                tag.init(harness.hook, label, "text", adapter(label, "text"), window.getInteractionController());
                tag.displayed();
                return null;
            });
            // Polled with await rather than checked at once, so the field may fill in after
            // displayed returns.
            DesignerHarness.await(() -> "[default]Tank/Level".equals(path.getText()));
        } finally {
            harness.stop();
        }
    }

    @Test
    void aNamedQueryChosenInItsConfiguratorOffersItsParametersForTheBinding() throws Exception {
        // This local variable hides the designer field; inside this test "designer" is the
        // harness, not the VisionDesignerImpl built in setUp.
        DesignerHarness designer = DesignerHarness.start();
        try {
            // A named query with one Int4 parameter called "level", serialised and stored as a
            // project resource at the top level under the name LevelMarks.
            NamedQuery levelMarks = new NamedQuery();
            levelMarks.setQuery("SELECT :level");
            levelMarks.setParameters(new ArrayList<>(List.of(
                    new NamedQuery.Parameter(NamedQuery.ParameterType.Parameter, "level", DataType.Int4))));
            byte[] data = new XMLSerializer().serializeBinary(levelMarks, true);
            designer.project.createResource(new ResourcePath(NamedQuery.RESOURCE_TYPE, "LevelMarks"), b -> b.putData(data));
            FPMIWindow bound = designer.newWindow("Marks");
            PMITable marks = DesignerHarness.onEdt(() -> {
                PMITable t = new PMITable();
                t.setName("Marks");
                designer.hook.getWorkspace().add((VisionContainer) bound.getRootContainer(), t);
                return t;
            });

            NamedQueryConfigurator configurator = DesignerHarness.onEdt(() -> {
                NamedQueryConfigurator c = new NamedQueryConfigurator();
                // A null adapter: the configurator opens on an unbound data property.
                c.init(designer.hook, marks, "data", null, bound.getInteractionController());
                return c;
            });
            NamedQueryChoicePanel select = find(configurator, NamedQueryChoicePanel.class);
            DesignerHarness.onEdt(() -> {
                // Typing the name into the choice panel's text field is what selects the query.
                find(select, JTextField.class).setText("LevelMarks");
                return null;
            });
            // One row for each of the query's parameters: a single row here.
            assertEquals(1, select.getTable().getRowCount(), "a row for the query's parameter");
            DesignerHarness.onEdt(() -> {
                // Row 0's value cell takes a property reference; tryCommit then writes the binding
                // from the panel's state.
                select.getTable().setValueAt("{Root Container.Marks.selectedRow}", 0, select.getTableValueColumn());
                return configurator.tryCommit();
            });

            NamedQueryBindingConfig config = (NamedQueryBindingConfig) ((SearchablePropertyAdapter) bound
                    .getInteractionController().getPropertyAdapter(marks, "data")).getBindingConfiguration();
            assertEquals("LevelMarks", config.path);
            // The arguments map is keyed by parameter name, holding the text typed into the value
            // cell.
            assertEquals(Map.of("level", "{Root Container.Marks.selectedRow}"), config.arguments);
        } finally {
            designer.stop();
        }
    }

    @Test
    void aSqlQueryConvertedToANamedQueryInAFolderIsSavedShownUnderItInTheProjectBrowserAndItsBindingOpensOnIt() throws Exception {
        DesignerHarness designer = DesignerHarness.start();
        try {
            FPMIWindow bound = designer.newWindow("Pumps");
            PMITable pumps = pumpsTable(designer, bound);
            NamedQueryConfigurator named = new NamedQueryConfigurator();
            SQLConfigurator sql = new SQLConfigurator();
            DesignerHarness.onEdt(() -> {
                // The configurators are grouped under a multiplexor, with
                // SetToConstantConfigurator first, and the SQL configurator is then initialised
                // again on its own.
                new ConfiguratorMultiplexor(new SetToConstantConfigurator(), named, sql)
                        .init(designer.hook, pumps, "data", null, bound.getInteractionController());
                sql.init(designer.hook, pumps, "data", null, bound.getInteractionController());
                find(sql, CodeEditor.class).setText("SELECT name FROM pumps");
                return null;
            });
            // The conversion button is found by its visible text.
            JButton convert = find(sql, JButton.class, b -> "Convert to Named Query".equals(b.getText()));
            // The dialog's answer is supplied before the click; the name "Lists/PumpList" puts the
            // query in a folder named Lists.
            DesignerHarness.answerNextDialog("Lists/PumpList");
            // Clicked through invokeLater rather than onEdt, so the test thread does not wait for
            // the click's handling and can go on polling.
            EventQueue.invokeLater(convert::doClick);
            DesignerHarness.await(() -> designer.project.getResource(new ResourcePath(NamedQuery.RESOURCE_TYPE, "Lists/PumpList")).isPresent());
            // The browser shows the folder as its own node: Named Queries, then Lists, then
            // PumpList.
            assertTrue(DesignerHarness.onEdt(() -> designer.browserRoot.findChild("Named Queries").findChild("Lists").findChild("PumpList") != null));
            // The named query configurator in the same multiplexor ends up showing the new query's
            // full path.
            DesignerHarness.await(() -> "Lists/PumpList".equals(find(find(named, NamedQueryChoicePanel.class), JTextField.class).getText()));
        } finally {
            designer.stop();
        }
    }

    @Test
    void aPropertyUsedTwiceInASqlQueryGivesItsNamedQueryOneParameter() throws Exception {
        DesignerHarness designer = DesignerHarness.start();
        try {
            FPMIWindow bound = designer.newWindow("Pumps");
            PMITable pumps = pumpsTable(designer, bound);
            SQLConfigurator sql = new SQLConfigurator();
            NamedQuery select = DesignerHarness.onEdt(() -> {
                new ConfiguratorMultiplexor(new SetToConstantConfigurator(), sql)
                        .init(designer.hook, pumps, "data", null, bound.getInteractionController());
                sql.init(designer.hook, pumps, "data", null, bound.getInteractionController());
                String row = "{Root Container.Pumps.selectedRow}";
                find(sql, CodeEditor.class).setText(
                        "SELECT * FROM pumps WHERE line = " + row + " OR spare = " + row);
                // The same property reference appears twice in the query; createNamedQueries is
                // called with null as its second argument, and only the select query is kept.
                return sql.createNamedQueries("PumpList", null).getSelect();
            });
            // The query text is the failure message, so a failure shows how the placeholders were
            // rewritten.
            assertEquals(1, select.getParameters().size(), select.getQuery());
        } finally {
            designer.stop();
        }
    }

    /** A table named Pumps, added to the window through the designer's workspace. */
    static PMITable pumpsTable(DesignerHarness designer, FPMIWindow bound) throws Exception {
        return DesignerHarness.onEdt(() -> {
            PMITable t = new PMITable();
            t.setName("Pumps");
            designer.hook.getWorkspace().add((VisionContainer) bound.getRootContainer(), t);
            return t;
        });
    }
}
