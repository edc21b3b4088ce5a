/*
 * Runs the client's tag browse tree, tag bindings, tag history, Easy Chart, alarm and alert
 * components against a real gateway started from the sample settings. Each test starts its own
 * gateway on a free port with data in a fresh temporary directory. It logs a designer gateway
 * connection in as the settings' user and starts a ClientHarness whose tag, history and alarm
 * functions are forwarded over that connection. Components are added to a fresh window's root
 * container before client.open. Values are changed through write, and the tests wait with await
 * for results that arrive asynchronously. stop closes the window, the client and the gateway.
 */
package com.garvozo.factorypmi.application.components;

import static com.garvozo.factorypmi.application.components.ClientFixture.children;
import static com.garvozo.factorypmi.application.runtime.ClientHarness.await;
import static com.garvozo.factorypmi.application.runtime.ClientHarness.bind;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.IndirectTagBindingAdapter;
import com.garvozo.factorypmi.application.binding.TagHistoryAdapter;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.binding.UDTTagAdapter;
import com.garvozo.factorypmi.application.binding.interchange.CellUpdateBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.DirectTagBindingConfig;
import com.garvozo.factorypmi.application.components.chart.easychart.PenDataset;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.components.template.PublicCustomProperty;
import com.garvozo.factorypmi.application.components.template.TemplateHolder;
import com.garvozo.factorypmi.application.gateway.TagDensityQuery;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.TestDesignerContext;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.gateway.GatewayHarness;
import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode;
import com.garvozo.ignition.client.tags.tree.node.HistoricalProvidersNode;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.gateway.DesignerGatewayConnection;
import com.garvozo.ignition.designer.host.DesignerLaunchContext;
import com.garvozo.ignition.gateway.host.GatewayHost;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.swing.JideToggleButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.python.core.Py;
import org.python.core.PyStringMap;

/**
 * The client's tag, tag history and alarm components against the example gateway started with the
 * sample settings: a client (ClientHarness) whose tag, history and alarm functions are carried to
 * that gateway by a connection logged in as the settings' user.
 */
class ExampleGatewayTagsTest {
    /**
     * Only these gateway functions are forwarded to the example gateway; start registers one
     * forwarding handler for each.
     */
    private static final List<String> FUNCTIONS = List.of("Tags.read", "Tags.write", "Tags.browse", "Tags.getProviders",
        "Tags.getTypeDefinitions", "TagHistory.query", "TagHistory.queryDensity", "TagHistory.browse", "Alarming.queryStatus",
        "Alarming.queryJournal", "Alarming.acknowledge", "Alarming.cancel", "Alert.queryStatus", "Alert.acknowledge");

    /**
     * JUnit gives each test a new directory. Gateway data and designer files live under it, so
     * every test begins from the sample settings.
     */
    @TempDir
    Path dir;

    GatewayHost host;
    ClientHarness client;
    FPMIWindow window;

    @BeforeEach
    void start() throws Exception {
        // The settings come from the sample file, with their data directory redirected into this
        // test's directory.
        Properties settings = GatewayHarness.settings("sample/gateway.properties", dir.resolve("data"));
        host = GatewayHost.fromSettings(settings);
        // Port 0 lets the system pick a free port; serve returns the one chosen.
        int port = host.serve(0);
        // Clears any invoker factory set earlier in this JVM (ClientFixture.gateway installs one
        // that answers calls itself), so this connection makes real calls to the started gateway.
        AbstractGatewayConnection.setInvokerFactory(null);
        DesignerGatewayConnection gateway = new DesignerGatewayConnection(
            new DesignerLaunchContext(new GatewayAddress("http", "127.0.0.1", port), "sample", dir.resolve("designer")));
        gateway.connect(List.of(new HttpURL("127.0.0.1", port, 0, false)));
        // Logs in with the user and password from the settings, so forwarded calls run as that
        // user.
        gateway.login("sample", new BasicAuthChallenge(settings.getProperty("user"), settings.getProperty("password")));
        ClientFixture.localization(); // components read it when made
        RuntimeProject project = new RuntimeProject("sample");
        // The project carries the "Motor" template that the UDT binding test loads into a
        // TemplateHolder.
        project.putResource(motorTemplate());
        client = ClientHarness.start(dir, project);
        for (String f : FUNCTIONS) {
            // A Function cannot throw the checked GatewayException, so it is rethrown unchecked
            // with the gateway's message kept.
            client.handlers.put(f, a -> {
                try {
                    return gateway.getGatewayInterface().invoke(f, a);
                } catch (GatewayException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            });
        }
        // Each test builds its components into a new window, which stop shuts down.
        window = new FPMIWindow("Main");
    }

    @AfterEach
    void stop() throws Exception {
        // The window is shut down on the event thread and waited for. The client and then the
        // gateway are closed, the reverse of start.
        EventQueue.invokeAndWait(window::shutdown);
        client.close();
        host.close();
    }

    /**
     * Names the component and gives it a 600x400 size before adding it to the root container, so
     * it is part of the window when the client opens it.
     */
    private <T extends Component> T add(T c, String name) {
        c.setName(name);
        c.setSize(600, 400);
        window.getRootContainer().addComponent(c);
        return c;
    }

    /** Writes the values to the tag one after the other, as the client writes them. */
    private void write(String path, Object... values) throws Exception {
        // The 20 ms pause before each write keeps consecutive values apart in time. The history
        // test counts on this when it expects one row per value (42, 50, 60, 70). get() waits for
        // each write to finish before the next.
        for (Object v : values) {
            Thread.sleep(20);
            client.app().getAdapterContext().getTagManager()
                .writeAsync(List.of(TagPathParser.parse(path)), new ArrayList<>(List.of(v))).get();
        }
    }

    @Test
    void theTagBrowseTreeListsTheProviderItsFoldersAndTags() throws Exception {
        TagBrowseTree tree = add(new TagBrowseTree(), "Tags");
        client.open(window);
        // The tree model and its root are built asynchronously; this waits until the root lists
        // the "default" provider.
        await(() -> tree.getTree().getModel() != null && tree.getTree().getModel().getRoot() != null
                && children(tree.getTree().getModel(), tree.getTree().getModel().getRoot()).contains("default"));
        TreeModel model = tree.getTree().getModel();
        Object root = model.getRoot();
        AbstractBrowseNode provider = (AbstractBrowseNode) model.getChild(root, children(model, root).indexOf("default"));
        // Children load asynchronously on request, so each level is browsed and then awaited.
        provider.maybeBrowseAsync();
        await(() -> children(model, provider).containsAll(List.of("Motors", "Tank")));

        AbstractBrowseNode tank = (AbstractBrowseNode) model.getChild(provider, children(model, provider).indexOf("Tank"));
        tank.maybeBrowseAsync();
        // Tank holds a single tag, whose full path includes the provider in brackets.
        await(() -> model.getChildCount(tank) == 1);
        assertEquals("[default]Tank/Level", ((AbstractBrowseNode) model.getChild(tank, 0)).getTagPath().toStringFull());
    }

    @Test
    void theTagBrowseTreeInHistoryModeListsTheHistoryProviderAndTheTagsItRecords() throws Exception {
        TagBrowseTree tree = add(new TagBrowseTree(), "History");
        tree.setTreeMode(TagBrowseTree.MODE_HISTORICAL);
        client.open(window);
        // In historical mode the root is a HistoricalProvidersNode rather than the live provider
        // tree.
        await(() -> tree.getTree().getModel() != null && tree.getTree().getModel().getRoot() instanceof HistoricalProvidersNode);
        TreeModel model = tree.getTree().getModel();
        assertEquals(List.of("default"), children(model, model.getRoot()));
        HistoricalProvidersNode.HistoricalBrowseResultNode provider = (HistoricalProvidersNode.HistoricalBrowseResultNode) model.getChild(model.getRoot(), 0);
        // blockLoad loads the node's children before returning, so no await is needed at this
        // level.
        provider.blockLoad();
        HistoricalProvidersNode.HistoricalBrowseResultNode driver = (HistoricalProvidersNode.HistoricalBrowseResultNode) model.getChild(provider, 0);
        // The provider's child is named with a ":default" suffix.
        assertTrue(driver.toString().endsWith(":default"), driver.toString());
        driver.blockLoad();
        // the recorded tag, not the tags without history (Motors/M1/Speed)
        assertEquals(List.of("Tank/Level"), children(model, driver));
    }

    private VisionDesignerImpl designer() {
        // The designer uses the client's tag manager, so binding checks see the example gateway's
        // tags and their types.
        return TestDesignerContext.visionDesigner(client.app().getAdapterContext().getTagManager());
    }

    @Test
    void theDesignersTagBindingTakesAMemoryTagOfTheTypeOfTheProperty() throws Exception {
        PMINumericTextField field = add(new PMINumericTextField(), "Level");
        // configureBinding returns true when the binding is accepted.
        assertTrue(designer().configureBinding(field, "intValue", new DirectTagBindingConfig("[default]Tank/Level", true, 2500, false, null)));
        client.open(window);
        // 42 is the value Tank/Level has before any test writes to it, the same first value the
        // history test expects.
        await(() -> field.getIntValue() == 42);
    }

    @Test
    void aCellUpdateMadeInTheDesignerFollowsItsTagInTheClient() throws Exception {
        PMIBarChart chart = add(new PMIBarChart(), "Bars");
        chart.initialize();
        // The spec updates row 0, column "North Area" of the chart's data from the expression
        // reading Tank/Level.
        assertTrue(designer().configureBinding(chart, "data", new CellUpdateBindingConfig(
            List.of(new CellUpdateBindingConfig.Spec("0", "North Area", "{[default]Tank/Level}")))));
        // the window as the designer saves it and the client reads it
        window = (FPMIWindow) ClientHarness.readWindow(ClientHarness.windowResource("sample", window, true).getData("window.bin"));
        // The window read back holds new components, so the chart is found again by type and name
        // in the deserialized window.
        PMIBarChart saved = ClientHarness.find((Container) window.getRootContainer(), PMIBarChart.class, "Bars");
        client.open(window);
        await(() -> Integer.valueOf(42).equals(saved.getData().getValueAt(0, "North Area")));
        // The update follows later writes, not only the first read.
        write("[default]Tank/Level", 55);
        await(() -> Integer.valueOf(55).equals(saved.getData().getValueAt(0, "North Area")));
        // The data property's quality overlay reports Good once the cell update has values.
        assertEquals(QualityCode.Good, OverlayUtility.getQuality(saved, "data"));
    }

    @Test
    void aLabelBoundToTheQualityOrTheEngUnitOfATagShowsItWithoutAnOverlay() throws Exception {
        PMILabel label = add(new PMILabel(), "Label");
        // Binding text to the tag's Quality property yields the quality's name, "Good".
        assertTrue(designer().configureBinding(label, "text", new DirectTagBindingConfig("[default]Tank/Level.Quality", false, 2500, false, null)));
        // a property every tag has (a dropped tag binds a numeric label's units to it), not set: its default
        PMILabel units = add(new PMILabel(), "Units");
        assertTrue(designer().configureBinding(units, "text", new DirectTagBindingConfig("[default]Tank/Level.EngUnit", false, 2500, false, null)));
        client.open(window);
        // Waits for both labels: the first by its text, the second by its quality entry for
        // "text", since its text may be empty.
        await(() -> "Good".equals(label.getText()) && OverlayUtility.getQualities(units).containsKey("text"));
        assertEquals(QualityCode.Good, OverlayUtility.getQuality(label, "text"));
        assertEquals(QualityCode.Good, OverlayUtility.getQuality(units, "text"));
    }

    @Test
    void theDesignersTagBindingRefusesAFolderAndATagOfAnotherType() throws Exception {
        // With no dialogs, a refused binding is reported without opening a window. The property is
        // cleared in finally so later tests see it unset.
        System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true");
        try {
            PMINumericTextField field = add(new PMINumericTextField(), "Level");
            VisionDesignerImpl designer = designer();
            // A folder path is refused for a numeric property.
            assertFalse(designer.configureBinding(field, "intValue", new DirectTagBindingConfig("[default]Tank", false, 2500, false, null)));
            PMITable table = add(new PMITable(), "Table");
            // The Dataset data property of a table is refused a numeric tag, while the numeric
            // Speed tag is accepted for intValue.
            assertFalse(designer.configureBinding(table, "data", new DirectTagBindingConfig("[default]Tank/Level", false, 2500, false, null)));
            assertTrue(designer.configureBinding(field, "intValue", new DirectTagBindingConfig("[default]Motors/M1/Speed", false, 2500, false, null)));
        } finally {
            System.clearProperty(ErrorUtil.NO_DIALOGS_PROPERTY);
        }
    }

    @Test
    void aTagHistoryBindingListsTheValuesTheTagTookAndNoneOfATagNotRecorded() throws Exception {
        // Three values follow the tag's starting 42, giving four history rows.
        write("[default]Tank/Level", 50, 60, 70);
        PMITable table = add(new PMITable(), "Table");
        TagHistoryAdapter a = new TagHistoryAdapter();
        a.setPathList(List.of(new TagHistoryAdapter.HistoricalTagPath(IndirectTagBindingAdapter.parseIndirect("[default]Tank/Level"), "Level"),
            new TagHistoryAdapter.HistoricalTagPath(IndirectTagBindingAdapter.parseIndirect("[default]Motors/M1/Speed"), "Speed")));
        // Realtime mode over the last one hour, returning a row each time a value changes.
        a.setRangeMode(TagHistoryAdapter.RangeMode.Realtime);
        a.setRangeLengthLiteral(1);
        a.setRangeUnit(TimeUnits.HOUR);
        a.setReturnMode(TagHistoryAdapter.ReturnMode.OnChange);
        a.setReferences(new HashMap<>());
        a.setPollingMode(0);
        bind(window, table, "data", Dataset.class, a);
        client.open(window);
        await(() -> table.getData() != null && table.getData().getRowCount() == 4);
        Dataset data = table.getData();
        List<Object> levels = new ArrayList<>();
        for (int r = 0; r < data.getRowCount(); r++) {
            levels.add(data.getValueAt(r, "Level"));
            // Speed has no history, so its column is null in every row and its absence does not
            // stop the Level values.
            assertEquals(null, data.getValueAt(r, "Speed"));
        }
        assertEquals(List.of(42, 50, 60, 70), levels);
    }

    @Test
    void anEasyChartTagPenShowsTheValuesTheTagTookAndItsDensityBesideAPenOnATagTheHistoryDoesntHold() throws Exception {
        long start = System.currentTimeMillis();
        write("[default]Tank/Level", 50, 60, 70);
        PMIEasyChart chart = add(new PMIEasyChart(), "Chart");
        // Manual mode with polling off: the chart queries only the fixed range from just before
        // the writes to just after them.
        chart.setChartMode(PMIEasyChart.CHART_MODE_MANUAL);
        chart.setPollRate(0);
        chart.setStartDate(new Date(start));
        chart.setEndDate(new Date(System.currentTimeMillis() + 1));
        chart.setTagPens(DatasetBuilder.newBuilder().colNames("NAME", "TAG_PATH", "AGGREGATION_MODE")
            .colTypes(String.class, String.class, String.class).addRow("Ghost", "[default]Nope/Ghost", "MinMax")
            .addRow("Level", "[default]Tank/Level", "MinMax").build());
        client.open(window);
        // the Level pen, after the Ghost pen (no values), still draws its values: nothing stopped the pens after Ghost
        Set<Double> values = new HashSet<>();
        await(() -> {
            PenDataset ds = PMIEasyChartTest.find(chart, "Level");
            values.clear();
            // ds stays null until the Level pen's dataset exists, so the loop tolerates that while
            // the await retries.
            for (int i = 0; ds != null && i < ds.getItemCount(ds.indexOf("Level")); i++) {
                values.add(ds.getYValue(ds.indexOf("Level"), i));
            }
            return values.containsAll(Set.of(42.0, 50.0, 60.0, 70.0));
        });
        assertEquals(Set.of(42.0, 50.0, 60.0, 70.0), values);

        // Queries the gateway's density for Tank/Level over the span of the test's writes.
        Dataset density = new TagDensityQuery(List.of(QualifiedPath.of("prov", "default", "tag", "Tank/Level")),
            new Date(start), new Date()).execute(client.connection.getGatewayInterface());
        float max = 0;
        for (int r = 0; r < density.getRowCount(); r++) {
            // The density column is read as Float; its highest value over the rows is expected to
            // be 1.
            max = Math.max(max, (Float) density.getValueAt(r, 1));
        }
        assertEquals(1f, max);
    }

    /** The row's values by column name. */
    private static Map<String, Object> row(Dataset data, int r) {
        // A TreeMap keeps the columns in name order, so a row prints the same way in failure
        // messages.
        Map<String, Object> row = new TreeMap<>();
        for (int c = 0; c < data.getColumnCount(); c++) {
            row.put(data.getColumnName(c), data.getValueAt(r, c));
        }
        return row;
    }

    /** The alarm's row of the source's display path, or null. */
    private static Map<String, Object> row(Dataset alarms, String displayPath) {
        // Also returns null while the table has no alarms dataset yet, so awaits can poll it from
        // the start.
        for (int r = 0; alarms != null && r < alarms.getRowCount(); r++) {
            if (displayPath.equals(alarms.getValueAt(r, "displayPath"))) {
                return row(alarms, r);
            }
        }
        return null;
    }

    @Test
    void theAlarmStatusTableListsTheAlarmPastItsSetpointWithItsModeAndShowsItAcknowledged() throws Exception {
        AlarmStatusTable table = add(new AlarmStatusTable(), "Alarms");
        // A 200 ms refresh keeps the waits for new alarm states short.
        table.setRefreshRate(200);
        client.open(window);
        // 90 is past the alarm's setpoint, so the alarm goes active.
        write("[default]Tank/Level", 90);
        await(() -> row(table.getAlarms(), "Tank/Level") != null);
        // The alarms are read on the event thread once the row has appeared.
        Map<String, Object> alarm = row(DesignerHarness.onEdt(table::getAlarms), "Tank/Level");
        assertEquals("High level", alarm.get("name"));
        assertEquals(AlarmState.ActiveUnacked.toString(), String.valueOf(alarm.get("state")));
        // its details show the mode of the settings' operator (">80")
        EventQueue.invokeAndWait(() -> ClientFixture.find(table, SortableTable.class).get(0).getSelectionModel().setSelectionInterval(0, 0));
        // The details toggle is found by its action name. It is enabled only once a row is
        // selected, hence the await before the click.
        JideToggleButton view = ClientFixture.find(table, JideToggleButton.class).stream()
            .filter(b -> "view".equals(b.getAction().getValue(Action.NAME))).findFirst().orElseThrow();
        await(view::isEnabled);
        EventQueue.invokeAndWait(view::doClick);
        // The details table lists each alarm property by name with its value.
        PropertyTableModel<?> details = ClientFixture.find(table, PropertyTable.class).get(0).getPropertyTableModel();
        Map<String, Object> shown = new HashMap<>();
        for (int r = 0; r < details.getRowCount(); r++) {
            shown.put(details.getPropertyAt(r).getName(), details.getPropertyAt(r).getValue());
        }
        assertEquals("Above setpoint", shown.get("Mode"));

        // Acknowledges through the scripting function with the event id from the table. The state
        // then changes from ActiveUnacked to ActiveAcked.
        PyStringMap locals = client.app().getScriptManager().createLocalsMap();
        locals.__setitem__("id", Py.java2py(String.valueOf(alarm.get("eventId"))));
        client.app().getScriptManager().runCode("system.alarm.acknowledge([id], 'seen')", locals, "<test>");
        await(() -> AlarmState.ActiveAcked.toString().equals(String.valueOf(row(table.getAlarms(), "Tank/Level").get("state"))));

        // cleared once acknowledged, it leaves the status
        write("[default]Tank/Level", 10);
        // 10 is below the setpoint, and an acknowledged alarm that clears drops out of the status
        // table.
        await(() -> row(table.getAlarms(), "Tank/Level") == null);
    }

    @Test
    void systemAlarmCancelClearsTheAlarmUnacknowledged() throws Exception {
        AlarmStatusTable table = add(new AlarmStatusTable(), "Alarms");
        table.setRefreshRate(200);
        client.open(window);
        write("[default]Tank/Level", 90);
        await(() -> row(table.getAlarms(), "Tank/Level") != null);
        PyStringMap locals = client.app().getScriptManager().createLocalsMap();
        Map<String, Object> alarm = row(DesignerHarness.onEdt(table::getAlarms), "Tank/Level");
        locals.__setitem__("id", Py.java2py(String.valueOf(alarm.get("eventId"))));
        // Canceling clears the active alarm, but it stays unacknowledged, so it remains listed as
        // ClearUnacked.
        client.app().getScriptManager().runCode("system.alarm.cancel([id])", locals, "<test>");
        await(() -> AlarmState.ClearUnacked.toString().equals(String.valueOf(row(table.getAlarms(), "Tank/Level").get("state"))));
    }

    @Test
    void systemAlarmQueryStatusListsTheActiveAlarmsOfThePrioritiesAndStatesAsked() throws Exception {
        write("[default]Tank/Level", 90);
        PyStringMap locals = client.app().getScriptManager().createLocalsMap();
        // One filter by priority list, state and path pattern finds the "High level" alarm. Asking
        // only for the Low priority finds nothing.
        client.app().getScriptManager().runCode("active = ', '.join(['%s %s' % (a.getName(), a.getState()) for a in "
            + "system.alarm.queryStatus(priority=['High', 'Critical'], state='ActiveUnacked', path='*Tank*')])\n"
            + "low = len(system.alarm.queryStatus(priority='Low'))", locals, "<test>");
        assertEquals("High level ActiveUnacked", locals.__getitem__("active").toString());
        assertEquals(0, locals.__getitem__("low").asInt());
    }

    @Test
    void theAlarmJournalTableListsEachTransitionOfTheAlarm() throws Exception {
        long start = System.currentTimeMillis();
        // 90 activates the alarm, 95 keeps it active, and 10 clears it. The journal therefore
        // holds two transitions, one Active and one Clear.
        write("[default]Tank/Level", 90, 95, 10);
        AlarmJournalTable table = add(new AlarmJournalTable(), "Journal");
        client.open(window);
        EventQueue.invokeAndWait(() -> {
            // The range is widened by a second on each side of the writes and is set on the event
            // thread.
            table.setStartDate(new Date(start - 1000));
            table.setEndDate(new Date(System.currentTimeMillis() + 1000));
        });
        await(() -> table.getAlarms() != null && table.getAlarms().getRowCount() == 2);
        Set<Object> states = new HashSet<>();
        for (int r = 0; r < 2; r++) {
            states.add(DesignerHarness.onEdt(table::getAlarms).getValueAt(r, "eventState"));
        }
        assertEquals(Set.of("Active", "Clear"), states);

        // a journal the gateway doesn't have: the query fails
        EventQueue.invokeAndWait(() -> table.setJournalName("Elsewhere"));
        // A journal name the gateway does not have makes the fetch fail, shown as an Error_IO
        // quality on the table's fetch.
        await(() -> QualityCode.Error_IO.equals(OverlayUtility.getQuality(table, "alarms$FETCH")));
    }

    @Test
    void theAlertSummaryTableListsTheActiveAlarmAsAnAlertAndAcknowledgesIt() throws Exception {
        AlertSummaryTable table = add(new AlertSummaryTable(), "Alerts");
        table.setRefreshRate(200);
        // Active alarms are kept in the table after acknowledgement, so the same row can show who
        // acknowledged it.
        table.setActiveAndAcked(true);
        client.open(window);
        write("[default]Tank/Level", 90);
        await(() -> table.getAlerts() != null && table.getAlerts().getRowCount() == 1);
        Map<String, Object> row = row(table.getAlerts(), 0);
        assertTrue(row.values().contains("Tank/Level"), row.toString());
        assertTrue(row.values().contains("High level"), row.toString());

        // the row selected, its Acknowledge button clicked
        EventQueue.invokeAndWait(() -> {
            ClientFixture.find(table, JTable.class).get(0).setRowSelectionInterval(0, 0);
            // The Acknowledge button works on the selected row, so the row is selected first in
            // the same event-thread task.
            ClientFixture.find(table, JButton.class).stream().filter(b -> "Acknowledge".equals(b.getText())).findFirst().orElseThrow().doClick();
        });
        // The row stays listed, now with "admin" as the acknowledging user.
        await(() -> table.getAlerts().getRowCount() == 1 && "admin".equals(row(table.getAlerts(), 0).get("AckUser")));
    }

    /** The template "Motor": a parameter of the sample's UDT type Motor and a label showing its member Speed. */
    private static ProjectResource motorTemplate() throws Exception {
        // The template's label Speed shows the member "Speed" of its "motor" parameter, whose UDT
        // type is Motor.
        return TemplatesTest.saved("Motor", TemplatesTest.template("Motor", "Speed", "motor::Speed",
            new PublicCustomProperty("motor", "", UDTProperty.class, new UDTProperty(TagPathParser.parse("[default]_types_/Motor")))));
    }

    @Test
    void theCustomPropertiesCustomizerShowsTheUdtTypeOfAPropertyWhenItOpens() throws Exception {
        PMILabel label = add(new PMILabel(), "Label");
        TreeMap<String, DynamicPropertyDescriptor> props = new TreeMap<>();
        props.put("motor", new DynamicPropertyDescriptor("motor", "", UDTProperty.class,
            new UDTProperty(TagPathParser.parse("[default]_types_/Motor"))));
        label.setDynamicProps(props);
        DynamicPropertyProviderCustomizer customizer = new DynamicPropertyProviderCustomizer();
        customizer.setContext(designer().getDesignerContext());
        // The array carries the cell value out of the lambda run on the event thread.
        Object[] type = new Object[1];
        EventQueue.invokeAndWait(() -> {
            customizer.setObjects(List.of(label));
            // the type cell as first drawn: the type tree's UDT branches are loaded by its search
            type[0] = DesignerHarness.find(customizer, JTable.class).getValueAt(0, 1);
        });
        // The type cell holds a tree path whose last node is the Motor type.
        assertEquals("Motor", String.valueOf(((TreePath) type[0]).getLastPathComponent()));
    }

    @Test
    void aUdtBindingFillsATemplateFromTheInstancesTags() throws Exception {
        TemplateHolder holder = add(new TemplateHolder(), "Motor");
        holder.setTemplatePath("Motor");
        UDTTagAdapter a = new UDTTagAdapter();
        // The adapter points at the instance M1, and its value goes to the holder's dynamic
        // "motor" property.
        a.setTagPathString("[default]Motors/M1");
        a.setTargetPropertyDynamic(true);
        bind(window, holder, "motor", UDTProperty.class, a);
        client.open(window);
        // 1500 is M1's Speed before any write; the template's label shows it once the template has
        // loaded.
        await(() -> holder.getLoadedTemplate() != null
            && "1500".equals(((PMILabel) holder.getLoadedTemplate().getComponent("Speed")).getText()));
        // A later write to the member tag reaches the label in the loaded template.
        write("[default]Motors/M1/Speed", 1600);
        await(() -> "1600".equals(((PMILabel) holder.getLoadedTemplate().getComponent("Speed")).getText()));
    }
}
