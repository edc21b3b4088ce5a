/*
 * Drives the tag-drop handlers that component bean infos register, as the designer workspace
 * would, and then reads back the bindings each drop created on a fresh window. Helpers build
 * browse nodes for tags and tag properties, fetch a component's bean info handler from the
 * factory, and look up property adapters through the window's interaction controller. Design mode
 * and the bean info search path are set once before all tests, and each test gets its own window
 * so bindings never carry over. The tests cover value and tag property bindings, binding
 * direction, property nodes, type-chosen properties, refused drops and tag history tables.
 */
package com.garvozo.factorypmi.designer.beaninfo.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.SimpleBoundTagAdapter;
import com.garvozo.factorypmi.application.binding.TagHistoryAdapter;
import com.garvozo.factorypmi.application.binding.interchange.DirectTagBindingConfig;
import com.garvozo.factorypmi.application.binding.interchange.TagHistoryBindingConfig;
import com.garvozo.factorypmi.application.components.PMI2StateButton;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMINumericLabel;
import com.garvozo.factorypmi.application.components.PMINumericTextField;
import com.garvozo.factorypmi.application.components.PMIProgressBar;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.TagDropHandler;

import java.lang.reflect.Proxy;
import java.util.List;

import javax.swing.JComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tags dropped on components in a window, as the workspace hands them to the component's bean
 * info drop handler: the properties that the bean info names get tag bindings.
 */
class TagDropTest {

    static final String LEVEL = "[default]Tanks/Level";

    /** The designer context; a drop on a plain tag needs nothing of it. */
    static final DesignerContext CONTEXT = (DesignerContext) Proxy.newProxyInstance(TagDropTest.class.getClassLoader(),
            new Class<?>[]{DesignerContext.class}, (proxy, method, args) -> {
                throw new UnsupportedOperationException(method.getName());
            });

    FPMIWindow window;

    @BeforeAll
    static void designer() {
        // Design mode and the search path must be set before any bean info is looked up by the
        // tests.
        FPMISystem.setMode(FPMISystem.Mode.DESIGN);
        BeanInfoFactory.addSearchPath("com.garvozo.factorypmi.designer.beaninfo");
    }

    @BeforeEach
    void newWindow() {
        window = new FPMIWindow("Drop Target");
    }

    static NodeBrowseInfo node(String path, DataType type, TagObjectType objectType) throws Exception {
        TagPath tp = TagPathParser.parse(path);
        // The node's name is the path's last component, for example "Level" for LEVEL; the data
        // type may be null, as for folders.
        return new NodeBrowseInfo(tp, new NodeDescription.NodeDescriptionBuilder()
                .name(tp.getLastPathComponent()).dataType(type).objectType(objectType).build());
    }

    static NodeBrowseInfo tag(String path, DataType type) throws Exception {
        return node(path, type, TagObjectType.AtomicTag);
    }

    <T extends JComponent> T inWindow(T component) {
        // Components are added to the window's root container, because drops are handled only for
        // components inside a window.
        window.getRootContainer().addComponent(component);
        return component;
    }

    static boolean drop(JComponent target, NodeBrowseInfo... nodes) {
        // The handler is read from the bean descriptor under the tag drop key; a component whose
        // bean info registers none would fail here with a NullPointerException.
        TagDropHandler handler = (TagDropHandler) BeanInfoFactory.getBeanInfo(target.getClass()).getBeanDescriptor()
                .getValue(CommonBeanInfo.TAG_DROP_HANDLER_KEY);
        return handler.handleDrop(CONTEXT, List.of(nodes), target, null);
    }

    PropertyAdapter adapter(JComponent c, String property) {
        // Returns null when the property has no binding, which the tests use to prove nothing was
        // bound.
        return window.getInteractionController().getPropertyAdapter(c, property);
    }

    /** The tag binding of the property, or null when it has none. */
    DirectTagBindingConfig binding(JComponent c, String property) {
        PropertyAdapter pa = adapter(c, property);
        // The cast assumes any adapter found is a simple tag binding; history tables use adapter()
        // directly instead.
        return pa == null ? null : (DirectTagBindingConfig) ((SimpleBoundTagAdapter) pa).getBindingConfiguration();
    }

    static String prop(String path, Property<?> p) throws Exception {
        // The full string of a path altered to one tag property, for example LEVEL's EngUnit, the
        // form that property bindings are expected to hold.
        return new PropertyAlteredTagPath(TagPathParser.parse(path), p).toStringFull();
    }

    @Test
    void droppedTagBindsTheValueAndTheTagPropertiesTheBeanInfoNames() throws Exception {
        PMINumericLabel label = inWindow(new PMINumericLabel());

        assertTrue(drop(label, tag(LEVEL, DataType.Float8)));

        DirectTagBindingConfig value = binding(label, "value");
        assertEquals(LEVEL, value.tagPath);
        // The dropped tag's own value binding writes back, while format string, units and tooltip
        // are bound to tag properties of the same tag.
        assertTrue(value.bidirectional);
        assertEquals(prop(LEVEL, WellKnownTagProps.FormatString), binding(label, "pattern").tagPath);
        assertEquals(prop(LEVEL, WellKnownTagProps.EngUnit), binding(label, "units").tagPath);
        assertEquals(prop(LEVEL, WellKnownTagProps.Tooltip), binding(label, "toolTipText").tagPath);
    }

    @Test
    void oneWayAndMultiBindingsKeepTheirDirection() throws Exception {
        PMI2StateButton button = inWindow(new PMI2StateButton());
        PMIProgressBar bar = inWindow(new PMIProgressBar());

        assertTrue(drop(button, tag("[default]Pump/Run", DataType.Boolean)));
        assertTrue(drop(bar, tag(LEVEL, DataType.Float8)));

        assertTrue(binding(button, "controlValue").bidirectional);
        // The control value writes back, but the indicator is bound one way to the same tag.
        assertFalse(binding(button, "indicatorValue").bidirectional);
        assertEquals("[default]Pump/Run", binding(button, "indicatorValue").tagPath);
        assertTrue(binding(bar, "value").bidirectional);
        assertFalse(binding(bar, "minimum").bidirectional);
        // The bar's value writes back while its range is bound to tag properties, for example its
        // maximum to EngHigh.
        assertEquals(prop(LEVEL, WellKnownTagProps.EngHigh), binding(bar, "maximum").tagPath);
    }

    @Test
    void textComponentsWriteBackOnlyStringTags() throws Exception {
        PMILabel text = inWindow(new PMILabel());
        PMILabel number = inWindow(new PMILabel());

        assertTrue(drop(text, tag("[default]Batch/Recipe", DataType.String)));
        assertTrue(drop(number, tag(LEVEL, DataType.Float8)));

        assertTrue(binding(text, "text").bidirectional);
        // A text property writes back only for a String tag; a Float8 tag is still bound, but one
        // way.
        assertFalse(binding(number, "text").bidirectional);
        assertEquals(LEVEL, binding(number, "text").tagPath);
    }

    @Test
    void tagPropertyNodeBindsItsMappingElseStandsForTheValue() throws Exception {
        PMINumericLabel units = inWindow(new PMINumericLabel());
        PMINumericLabel high = inWindow(new PMINumericLabel());

        // Dropping a property node binds the component property mapped to it, here units for
        // EngUnit, and leaves value unbound.
        assertTrue(drop(units, node(prop(LEVEL, WellKnownTagProps.EngUnit), DataType.String, TagObjectType.Property)));
        assertTrue(drop(high, node(prop(LEVEL, WellKnownTagProps.EngHigh), DataType.Float8, TagObjectType.Property)));

        assertEquals(prop(LEVEL, WellKnownTagProps.EngUnit), binding(units, "units").tagPath);
        assertNull(adapter(units, "value"));
        // With no mapped property on this component, EngHigh stands in for the value and binds
        // value instead.
        assertEquals(prop(LEVEL, WellKnownTagProps.EngHigh), binding(high, "value").tagPath);
        assertNull(adapter(high, "units"), "a property node binds no other tag property");
    }

    @Test
    void valueBindingFollowsTheTagTypeWhereTheBeanInfoChoosesIt() throws Exception {
        PMINumericTextField field = inWindow(new PMINumericTextField());

        assertTrue(drop(field, tag("[default]Counts/Total", DataType.Int8)));

        // An Int8 tag makes the field bind longValue rather than intValue, and the field's mode is
        // changed to 1.
        assertEquals("[default]Counts/Total", binding(field, "longValue").tagPath);
        assertNull(adapter(field, "intValue"));
        assertEquals(1, field.getMode());
    }

    @Test
    void foldersAndComponentsOutsideAWindowAreRefused() throws Exception {
        PMINumericLabel label = inWindow(new PMINumericLabel());
        PMINumericLabel loose = new PMINumericLabel();

        // A folder node is refused, and so is a component never added to a window; neither drop
        // creates a binding.
        assertFalse(drop(label, node("[default]Tanks", null, TagObjectType.Folder)));
        assertFalse(drop(loose, tag(LEVEL, DataType.Float8)));

        assertNull(adapter(label, "value"));
    }

    @Test
    void historyDropBindsARealtimeQueryAndAddsOnlyNewTags() throws Exception {
        PMITable table = inWindow(new PMITable());

        assertTrue(drop(table, tag(LEVEL, DataType.Float8), tag("[default]Tanks/Temp", DataType.Float8)));
        // Temp is dropped twice, but the tag list holds each tag once, in first-drop order.
        assertTrue(drop(table, tag("[default]Tanks/Temp", DataType.Float8), tag("[default]Tanks/Flow", DataType.Float4)));

        TagHistoryBindingConfig config = (TagHistoryBindingConfig)
                ((TagHistoryAdapter) adapter(table, "data")).getBindingConfiguration();
        assertEquals(List.of(LEVEL, "[default]Tanks/Temp", "[default]Tanks/Flow"), config.tagPaths);
        // Column aliases are the last path components of the tags, in the same order as the paths.
        assertEquals(List.of("Level", "Temp", "Flow"), config.columnAliases);
        assertEquals(TagHistoryAdapter.RangeMode.Realtime, config.rangeMode);
        // A history drop defaults to a realtime range of 10 minutes with on-change return, and
        // sets some aggregation mode.
        assertEquals("10", config.rangeLength);
        assertEquals(TimeUnits.MIN, config.rangeUnit);
        assertEquals(TagHistoryAdapter.ReturnMode.OnChange, config.returnMode);
        assertNotNull(config.aggregationMode);
    }
}
