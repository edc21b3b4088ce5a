/*
 * Runs each kind of property-binding adapter end to end inside a client that ClientHarness starts
 * in a temporary directory. A test adds named components to a new window, configures an adapter
 * and binds it to one component property. It then opens the window and polls with
 * ClientHarness.await until the property shows the expected value. Gateway data comes from
 * client.tag, which sets tag values, and from client.handlers, which maps gateway function names
 * to lambdas that receive the call's arguments. Components are changed on the event dispatch
 * thread, and each test shuts its window down there before the client is closed.
 */
package com.garvozo.factorypmi.application.binding;

import static com.garvozo.factorypmi.application.runtime.ClientHarness.bind;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMIPasswordField;
import com.garvozo.factorypmi.application.components.PMISlider;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import java.awt.Component;
import java.awt.EventQueue;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each kind of property binding, started in a window of a running client, sets its component's property. */
class BindingsTest {
    /**
     * JUnit gives each test its own empty directory, which is passed to ClientHarness.start.
     */
    @TempDir
    Path dir;

    /**
     * Both fields are replaced before every test, so no state is carried between tests.
     */
    ClientHarness client;
    FPMIWindow window;

    @BeforeEach
    void startClient() throws Exception {
        client = ClientHarness.start(dir, new RuntimeProject("Plant"));
        window = new FPMIWindow("Main");
    }

    @AfterEach
    void stop() throws Exception {
        // The window is shut down on the event dispatch thread while the client is still running,
        // and only then is the client closed.
        EventQueue.invokeAndWait(window::shutdown);
        client.close();
    }

    /**
     * The name matters because expressions, queries and references find components by path, such
     * as "Root Container.Source.text". The component is returned so the caller can keep a typed
     * handle.
     */
    private <T extends Component> T add(T c, String name) {
        c.setName(name);
        window.getRootContainer().addComponent(c);
        return c;
    }

    @Test
    void tagBindingFollowsTheGatewayTag() throws Exception {
        // The tag is seeded before the window opens, so the first value the binding reads is 42.
        // Changing it to 43 afterwards checks that later updates also reach the label.
        client.tag("[default]Tank/Level", 42);
        PMILabel label = add(new PMILabel(), "Label");
        SimpleBoundTagAdapter a = new SimpleBoundTagAdapter();
        a.setTagPathString("[default]Tank/Level");
        bind(window, label, "text", String.class, a);
        client.open(window);
        ClientHarness.await(() -> "42".equals(label.getText()));

        client.tag("[default]Tank/Level", 43);
        ClientHarness.await(() -> "43".equals(label.getText()));
        assertEquals("43", label.getText());
    }

    @Test
    void aBidirectionalPasswordFieldKeepsItsValueWhileTheGatewayCannotBeRead() throws Exception {
        client.tag("[default]In/Pass", "hidden");
        PMIPasswordField field = add(new PMIPasswordField(), "Pass");
        SimpleBoundTagAdapter a = new SimpleBoundTagAdapter();
        a.setTagPathString("[default]In/Pass");
        a.setBidirectional(true);
        bind(window, field, "text", String.class, a);
        client.open(window);
        ClientHarness.await(() -> "hidden".equals(field.getText()));

        // put returns the previous handler, which is kept so the working read can be restored once
        // the outage has shown up as Bad_GatewayCommOff quality.
        Function<Serializable[], Object> read = client.handlers.put("Tags.read", args -> {
            throw new IllegalStateException("The gateway is down.");
        });
        ClientHarness.await(() -> QualityCode.Bad_GatewayCommOff.equals(
            OverlayUtility.getQuality(field, "text")));
        client.handlers.put("Tags.read", read);
        ClientHarness.await(() -> QualityCode.Good.equals(
            OverlayUtility.getQuality(field, "text")));
        // After the outage the field must still show "hidden". The tag must also still hold
        // "hidden", so the bidirectional binding wrote nothing back during the failed reads.
        assertEquals("hidden", field.getText());
        assertEquals("hidden", client.tag("[default]In/Pass").getValue());
    }

    @Test
    void expressionBindingCombinesAPropertyATagAndFunctions() throws Exception {
        client.tag("[default]Tank/Level", 21);
        PMILabel source = add(new PMILabel(), "Source");
        source.setText("Level");
        PMILabel label = add(new PMILabel(), "Label");
        ExpressionPropertyAdapter a = new ExpressionPropertyAdapter();
        // The expression joins Source's text with twice the tag value, so the text "Level" and the
        // tag value 21 give "Level: 42".
        String source_ = "concat({Root Container.Source.text}, ': ', toStr({[default]Tank/Level} * 2))";
        Expression expr = new ELParserHarness().parse(source_, BindUtilities.newBinder(window,
            client.app().getAdapterContext().getTagManager(), null, DefaultFunctionFactory.getSharedInstance()));
        // The parsed expression is connected to the adapter before it is set. The later changes
        // are expected to re-evaluate it: the text "Tank" gives "Tank: 42", and the tag value 5
        // gives 5 * 2 = 10, so "Tank: 10".
        BindUtilities.connectBindings(window, client.app().getAdapterContext().getTagManager(), expr, a, a);
        a.setExpression(expr);
        a.setExpressionSource(source_);
        bind(window, label, "text", String.class, a);
        client.open(window);
        ClientHarness.await(() -> "Level: 42".equals(label.getText()));

        EventQueue.invokeAndWait(() -> source.setText("Tank"));
        ClientHarness.await(() -> "Tank: 42".equals(label.getText()));
        client.tag("[default]Tank/Level", 5);
        ClientHarness.await(() -> "Tank: 10".equals(label.getText()));
    }

    @Test
    void sqlQueryBindingRunsTheQueryWithTheBoundValueAsParameter() throws Exception {
        // The fake query function echoes its first two arguments joined by " @". The label
        // therefore shows the query text as sent and the datasource, for example "... id = 7
        // @plantdb".
        client.handlers.put("Database.runPrepQuery", args -> DatasetBuilder.newBuilder().colNames("name").colTypes(String.class)
            .addRow(args[0] + " @" + args[1]).build());
        PMILabel id = add(new PMILabel(), "Id");
        id.setText("7");
        PMILabel label = add(new PMILabel(), "Label");
        SQLPropertyAdapter a = new SQLPropertyAdapter();
        a.setPullQuery(BindUtilities.createQueryHolder("SELECT name FROM pumps WHERE id = {Root Container.Id.text}",
            client.app().getAdapterContext().getTagManager(), window, a, "Root Container.Label.text"));
        a.setDatasource("plantdb");
        a.setPollingMode(0);
        bind(window, label, "text", String.class, a);
        client.open(window);
        ClientHarness.await(() -> "SELECT name FROM pumps WHERE id = 7 @plantdb".equals(label.getText()));
        // Changing Id to "8" must trigger a new query with 8 in place of 7.
        EventQueue.invokeAndWait(() -> id.setText("8"));
        ClientHarness.await(() -> "SELECT name FROM pumps WHERE id = 8 @plantdb".equals(label.getText()));
    }

    @Test
    void namedQueryBindingPassesItsArgumentsToTheGateway() throws Exception {
        // The fake returns a one-cell dataset holding the "line" entry of the argument map in
        // args[1]. So "3" appears only if the arguments reach the gateway, and lastArgs then
        // checks that the path was args[0].
        client.handlers.put("NamedQueryFunctions.execute", args -> DatasetBuilder.newBuilder().colNames("n").colTypes(Integer.class)
            .addRow(((Map<?, ?>) args[1]).get("line")).build());
        PMILabel label = add(new PMILabel(), "Label");
        NamedQueryAdapter a = new NamedQueryAdapter();
        a.setPullPath("Lines/Count");
        a.setPullArguments(new java.util.HashMap<>(Map.of("line", 3)));
        a.setPollingMode(0);
        bind(window, label, "text", String.class, a);
        client.open(window);
        ClientHarness.await(() -> "3".equals(label.getText()));
        assertEquals("Lines/Count", client.lastArgs("NamedQueryFunctions.execute")[0]);
    }

    @Test
    void propertyBindingCopiesTheSourcePropertyAndWritesBackWhenBidirectional() throws Exception {
        // This binding is wired by hand. The target, the source and the starting value are set on
        // the adapter, and it is then registered with the window's interaction controller instead
        // of going through bind.
        PMILabel source = add(new PMILabel(), "Source");
        source.setText("A");
        PMILabel label = add(new PMILabel(), "Label");
        SimpleBoundPropertyAdapter a = new SimpleBoundPropertyAdapter();
        a.setTargetPropertyName("text");
        a.setValueClass(String.class);
        a.setTarget(label);
        a.setBidirectional(true);
        a.setQValue(new BasicQualifiedValue(source.getText()));
        a.getInteraction().setSourceProperty("text");
        a.getInteraction().setSource(source);
        window.getInteractionController().setPropertyAdapter(label, "text", a);
        client.open(window);
        ClientHarness.await(() -> "A".equals(label.getText()));
        EventQueue.invokeAndWait(() -> source.setText("B"));
        ClientHarness.await(() -> "B".equals(label.getText()));
        // Because the binding is bidirectional, writing "C" into the target label must flow back
        // into the source label.
        EventQueue.invokeAndWait(() -> label.setText("C"));
        ClientHarness.await(() -> "C".equals(source.getText()));
    }

    @Test
    void colorMapBindingPicksTheColorOfTheValuesRange() throws Exception {
        PMISlider source = add(new PMISlider(), "Source");
        // With states at keys 0 and 10, the test expects the value 5 to pick the green state at 0.
        // After the slider moves to 12, it expects the red state at 10.
        source.setValue(5);
        PMILabel label = add(new PMILabel(), "Label");
        ColorStateTable table = new ColorStateTable();
        TreeMap<Number, ColorState> states = table.getStates();
        states.put(0, new ColorState(Color.GREEN));
        // the colour map editor adds its rows with Long keys beside the table's Integer 0
        states.put(10L, new ColorState(Color.RED));
        SimpleBoundColorAdapter a = new SimpleBoundColorAdapter();
        a.setTargetPropertyName("foreground");
        a.setValueClass(Color.class);
        a.setTarget(label);
        a.setMode(2);
        a.setTranslationTable(table);
        a.setQValue(new BasicQualifiedValue(5));
        a.getInteraction().setSourceProperty("value");
        a.getInteraction().setSource(source);
        window.getInteractionController().setPropertyAdapter(label, "foreground", a);
        client.open(window);
        ClientHarness.await(() -> Color.GREEN.equals(label.getForeground()));
        EventQueue.invokeAndWait(() -> source.setValue(12));
        ClientHarness.await(() -> Color.RED.equals(label.getForeground()));
    }

    @Test
    void indirectTagBindingBuildsItsPathFromAProperty() throws Exception {
        client.tag("[default]Pumps/P1/Speed", 100).tag("[default]Pumps/P2/Speed", 200);
        PMILabel pump = add(new PMILabel(), "Pump");
        pump.setText("P1");
        PMILabel label = add(new PMILabel(), "Label");
        IndirectTagBindingAdapter a = new IndirectTagBindingAdapter();
        // parseIndirect splits the path around the {1} placeholder. Reference 1 below supplies
        // Pump.text, so "P1" builds [default]Pumps/P1/Speed (value 100) and "P2" builds the P2
        // path (value 200).
        a.setPathParts(IndirectTagBindingAdapter.parseIndirect("[default]Pumps/{1}/Speed"));
        PropertyListenerDescriptor ref = BindUtilities.getPLDForPath(window, "Root Container.Pump.text");
        // The reference descriptor gets the adapter in both roles, so a change to Pump.text is
        // expected to rebuild the tag path.
        ref.setAdapter(a);
        ref.setInteractionListener(a);
        // References are keyed by the placeholder number used in the path.
        a.setReferences(new java.util.HashMap<>(Map.of(1, ref)));
        bind(window, label, "text", String.class, a);
        client.open(window);
        ClientHarness.await(() -> "100".equals(label.getText()));
        EventQueue.invokeAndWait(() -> pump.setText("P2"));
        ClientHarness.await(() -> "200".equals(label.getText()));
    }

    @Test
    void cellUpdateBindingWritesTheBoundValueIntoTheDatasetCell() throws Exception {
        client.tag("[default]Pumps/P2/Speed", 250);
        PMITable table = add(new PMITable(), "Table");
        // Both rows start with speed 0, so a change to one row can be told apart from the other.
        table.setData(DatasetBuilder.newBuilder().colNames("name", "speed").colTypes(String.class, Integer.class)
            .addRow("P1", 0).addRow("P2", 0).build());
        CellUpdateAdapter a = new CellUpdateAdapter();
        // The row identifier "1" is expected to address the second row ("P2"). The test checks
        // that row 1 takes the tag's 250 and row 0 keeps 0.
        a.setUpdates(List.of(new CellUpdateAdapter.CellUpdateSpec(CellUpdateAdapter.RowIdentifier.parse("1"), "speed",
            BindUtilities.createQueryHolder("{[default]Pumps/P2/Speed}", client.app().getAdapterContext().getTagManager(),
                window, a, "Root Container.Table.data"))));
        a.setGetterMethodName("getData");
        bind(window, table, "data", Dataset.class, a);
        client.open(window);
        ClientHarness.await(() -> Integer.valueOf(250).equals(table.getData().getValueAt(1, "speed")));
        assertEquals(0, table.getData().getValueAt(0, "speed"));
    }

    @Test
    void tagHistoryBindingQueriesTheGatewaysHistory() throws Exception {
        // The fake history returns one row whose value is the number of tag paths requested. The
        // expected 1 therefore shows that exactly one path was sent.
        client.handlers.put("TagHistory.query", args -> DatasetBuilder.newBuilder().colNames("t_stamp", "Level")
            .colTypes(java.util.Date.class, Integer.class).addRow(new java.util.Date(0), ((List<?>) args[0]).size()).build());
        PMITable table = add(new PMITable(), "Table");
        TagHistoryAdapter a = new TagHistoryAdapter();
        a.setPathList(List.of(new TagHistoryAdapter.HistoricalTagPath(
            IndirectTagBindingAdapter.parseIndirect("[default]Tank/Level"), "Level")));
        a.setRangeMode(TagHistoryAdapter.RangeMode.Realtime);
        a.setRangeLengthLiteral(1);
        a.setRangeUnit(com.garvozo.ignition.common.util.TimeUnits.HOUR);
        a.setReturnMode(TagHistoryAdapter.ReturnMode.Natural);
        // The path has no placeholders, so the reference map is empty.
        a.setReferences(new java.util.HashMap<>());
        a.setPollingMode(0);
        bind(window, table, "data", Dataset.class, a);
        client.open(window);
        ClientHarness.await(() -> table.getData() != null && table.getData().getRowCount() == 1
            && Integer.valueOf(1).equals(table.getData().getValueAt(0, 1)));
        // The sent path is turned back into source form by a literal prefix replacement before it
        // is compared.
        assertEquals("[default]Tank/Level", String.valueOf(((List<?>) client.lastArgs("TagHistory.query")[0]).get(0)).replace("prov:default:/tag:", "[default]"));
    }

    @Test
    void aMissingTagOrAFailingExpressionMarksThePropertysQuality() throws Exception {
        PMILabel tagged = add(new PMILabel(), "Tagged");
        SimpleBoundTagAdapter t = new SimpleBoundTagAdapter();
        t.setTagPathString("[default]No/Such/Tag");
        bind(window, tagged, "text", String.class, t);
        PMILabel computed = add(new PMILabel(), "Computed");
        ExpressionPropertyAdapter e = new ExpressionPropertyAdapter();
        // Converting the text 'not a number' to an integer is expected to fail, which gives
        // Error_ExpressionEval. The tag that does not exist gives Bad_NotFound. Both bindings run
        // in the same window.
        Expression expr = new ELParserHarness().parse("toInt('not a number') + 1", BindUtilities.newBinder(window,
            client.app().getAdapterContext().getTagManager(), null, DefaultFunctionFactory.getSharedInstance()));
        e.setExpression(expr);
        bind(window, computed, "text", String.class, e);
        client.open(window);
        ClientHarness.await(() -> QualityCode.Bad_NotFound.equals(OverlayUtility.getQuality(tagged, "text")));
        ClientHarness.await(() -> QualityCode.Error_ExpressionEval.equals(OverlayUtility.getQuality(computed, "text")));
    }

    @Test
    void udtBindingFillsTheMembersOfAUdtPropertyFromTheInstancesTags() throws Exception {
        TagPath motorType = TagPathParser.parse("[default]Motor");
        TagPath speed = new BasicTagPath("", List.of("Speed"));
        // Both the type's tag under _types_ and the instance's Speed member are seeded. The type
        // definition itself comes from the fake getTypeDefinitions below.
        client.tag("[default]_types_/Motor", "definition").tag("[default]Motors/M1/Speed", 1500);
        TagPath typePath = TagConstants.makeTypePath(motorType);
        // The fake returns one definition, keyed by the type path. It has a single atomic Int4
        // member named Speed, at the relative path speed.
        client.handlers.put("Tags.getTypeDefinitions", args -> new java.util.HashMap<>(Map.of(typePath,
            new UdtDefinitionInfo(typePath, null, Map.of(speed, new NodeDescription.NodeDescriptionBuilder()
                .name("Speed").objectType(TagObjectType.AtomicTag).dataType(DataType.Int4).build())))));
        PMILabel label = add(new PMILabel(), "Label");
        TreeMap<String, DynamicPropertyDescriptor> props = new TreeMap<>();
        // The target is a dynamic property holding a UDTProperty for the Motor type. This is why
        // the adapter is marked setTargetPropertyDynamic(true) below.
        props.put("motor", new DynamicPropertyDescriptor("motor", "", UDTProperty.class, new UDTProperty(motorType)));
        label.setDynamicProps(props);
        UDTTagAdapter a = new UDTTagAdapter();
        a.setTagPathString("[default]Motors/M1");
        a.setTargetPropertyDynamic(true);
        bind(window, label, "motor", UDTProperty.class, a);
        client.open(window);
        ClientHarness.await(() -> {
            // The member is looked up by the relative path speed and may be null until the binding
            // fills it, hence the null check.
            QualifiedValue v = ((UDTProperty) label.getPropertyValue("motor")).getValue(speed);
            return v != null && Integer.valueOf(1500).equals(v.getValue());
        });
        client.tag("[default]Motors/M1/Speed", 1600);
        ClientHarness.await(() -> Integer.valueOf(1600).equals(((UDTProperty) label.getPropertyValue("motor")).getValue(speed).getValue()));
    }
}
