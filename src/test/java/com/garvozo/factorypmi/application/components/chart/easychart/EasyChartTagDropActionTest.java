package com.garvozo.factorypmi.application.components.chart.easychart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.awt.Color;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EasyChartTagDropActionTest {

    @BeforeAll
    static void client() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }

    /** A client whose default provider is "default" and whose tags have the engineering unit of their name. */
    @SuppressWarnings("unchecked")
    private static ClientContext context() {
        // Only readAsync is answered. For each requested path, a second path component of "Temp"
        // yields "degC" and anything else yields a single space, which stands for a blank unit.
        // The future is already complete, and every other method returns null.
        ClientTagManager tags = (ClientTagManager) Proxy.newProxyInstance(ClientTagManager.class.getClassLoader(),
                new Class[]{ClientTagManager.class}, (p, m, a) -> {
                    if (m.getName().equals("readAsync")) {
                        List<QualifiedValue> units = new ArrayList<>();
                        for (TagPath path : (List<TagPath>) a[0]) {
                            units.add(new BasicQualifiedValue(path.getPathComponent(1).equals("Temp") ? "degC" : " "));
                        }
                        return CompletableFuture.completedFuture(units);
                    }
                    return null;
                });
        // Only the tag manager and the default provider name are answered. The drop action
        // compares a dropped tag's provider with that name to decide whether to write it as [~].
        return (ClientContext) Proxy.newProxyInstance(ClientContext.class.getClassLoader(),
                new Class[]{ClientContext.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getTagManager":
                            return tags;
                        case "getDefaultTagProviderName":
                            return "default";
                        default:
                            return null;
                    }
                });
    }

    private static NodeBrowseInfo node(String provider, String... path) {
        // The node description is null, so only the path is available to the drop action.
        return new NodeBrowseInfo(new BasicTagPath(provider, List.of(path)), null);
    }

    @Test
    void droppedTagsBecomePensWithAnAxisPerUnit() {
        PMIEasyChart chart = new PMIEasyChart();
        // The existing pen counts as having taken RED, so the first dropped pen should get GREEN.
        chart.setAutoColorList(new Color[]{Color.RED, Color.GREEN, Color.BLUE});
        // An existing pen already named "Temp" forces the dropped Temp tag to take a suffixed
        // name.
        chart.setTagPens(DatasetBuilder.newBuilder().colNames("NAME", "TAG_PATH").colTypes(String.class, String.class)
                .addRow("Temp", "[~]Old/Temp").build());

        // One tag is on the default provider and one on "plant", which covers both ways of writing
        // the provider.
        boolean handled = new EasyChartTagDropAction().handleDrop(context(),
                List.of(node("default", "Area", "Temp"), node("plant", "Area", "Flow")), chart);

        assertTrue(handled);
        Dataset pens = chart.getTagPens();
        assertEquals(3, pens.getRowCount());
        assertEquals("Temp 1", pens.getValueAt(1, "NAME"), "names stay unique");
        assertEquals("[~]Area/Temp", pens.getValueAt(1, "TAG_PATH"), "the default provider is written ~");
        assertEquals("[plant]Area/Flow", pens.getValueAt(2, "TAG_PATH"));
        assertEquals(Color.GREEN, pens.getValueAt(1, "COLOR"), "colors go on from the pens already there");
        assertEquals("degC", pens.getValueAt(1, "AXIS"));
        assertEquals("Default Axis", pens.getValueAt(2, "AXIS"), "a blank unit keeps the default axis");

        Dataset axes = chart.getAxes();
        // The Flow tag's blank unit adds no axis, so only degC joins the default axis.
        assertEquals(2, axes.getRowCount(), "the default axis and one for the new unit");
        assertEquals("degC", axes.getValueAt(1, "NAME"));
        assertEquals("degC", axes.getValueAt(1, "LABEL"));
    }
}
