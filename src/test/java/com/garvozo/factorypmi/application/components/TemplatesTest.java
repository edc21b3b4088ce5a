/*
 * Stores templates in a runtime project the way the designer saves them. It then starts a client
 * through ClientHarness, with a window holding a template holder, a repeater or a canvas, and
 * checks the instances that the client's copy of each component loads. template() and motor()
 * build a template whose label text is bound to one of its properties, and saved() or created()
 * serialize it into a project resource. open() starts the client and finds the components by name,
 * while loaded(), text() and template(canvas, name) read back the instances and their label text.
 * Asynchronous loading is waited out with ClientHarness.await, and changes to the client's
 * components run on the event queue.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.SimpleBoundPropertyAdapter;
import com.garvozo.factorypmi.application.components.template.PrivateCustomProperty;
import com.garvozo.factorypmi.application.components.template.PublicCustomProperty;
import com.garvozo.factorypmi.application.components.template.TemplateHolder;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.application.model.TemplateInfo;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Templates stored in the project as the designer stores them, shown in a client's window by a
 * template holder, a repeater and a canvas.
 */
class TemplatesTest {
    /**
     * A fresh temporary folder for each test, handed to the client harness in open().
     */
    @TempDir
    Path dir;
    /**
     * Set by open(); it stays null when a test fails before the client starts, which close()
     * checks for.
     */
    private ClientHarness client;

    @BeforeEach
    void localization() {
        ClientFixture.localization(); // components read it when made
    }

    @AfterEach
    void close() throws Exception {
        if (client != null) {
            client.close();
        }
    }

    /** A 120x40 template with the properties and a label of the name whose text is bound to the template's property source. */
    static VisionTemplate template(String name, String labelName, String source, DynamicPropertyDescriptor... props) {
        VisionTemplate t = new VisionTemplate();
        t.setName(name);
        t.setWidth(120);
        t.setHeight(40);
        // A TreeMap keys the properties by name, so a later property with the same name replaces
        // an earlier one.
        TreeMap<String, DynamicPropertyDescriptor> byName = new TreeMap<>();
        for (DynamicPropertyDescriptor p : props) {
            byName.put(p.getName(), p);
        }
        t.setDynamicProps(byName);
        PMILabel label = new PMILabel();
        label.setName(labelName);
        label.setBounds(0, 0, 120, 40);
        t.addComponent(label);
        // The adapter binds the label's text to the template property named by source, starting
        // from the value "?".
        SimpleBoundPropertyAdapter a = new SimpleBoundPropertyAdapter();
        a.setTargetPropertyName("text");
        a.setValueClass(String.class);
        a.setTarget(label);
        a.setQValue(new BasicQualifiedValue("?"));
        a.getInteraction().setSourceProperty(source);
        a.getInteraction().setSource(t);
        // Registering the adapter with the template's interaction controller ties it to the
        // label's text property.
        t.getInteractionController().setPropertyAdapter(label, "text", a);
        return t;
    }

    /** A 120x40 template with the parameters motor and index, an internal property and a label bound to motor. */
    private static VisionTemplate motor(String name) {
        // These defaults are relied on below: motor starts as "?", index as -1, and the private
        // secret as "s".
        return template(name, "Label", "motor", new PublicCustomProperty("motor", "", String.class, "?"),
            new PublicCustomProperty("index", "", Integer.class, -1), new PrivateCustomProperty("secret", "", String.class, "s"));
    }

    private static byte[] serialize(Object o) throws Exception {
        XMLSerializer s = new XMLSerializer();
        // The serializer is set up the way the designer sets up its own, so the bytes match what
        // the designer writes.
        new VisionDesignerImpl().configureSerializer(s); // the designer context's serializer
        s.addObject(o);
        return s.serializeBinary(true);
    }

    /** A template as the designer's workspace saves it: version 2, the template under template.bin. */
    static ProjectResource saved(String path, VisionTemplate t) throws Exception {
        // The resource sits under the template resource type at the given path, which components
        // name as their template path, and the template bytes go under the template binary key.
        return ProjectResource.newBuilder().setProjectName("Plant").setResourcePath(TemplateManager.RESOURCE_TYPE.subPath(path))
            .setApplicationScope(4).setVersion(2).putData(TemplateInfo.TEMPLATE_BINARY_KEY, serialize(t)).build();
    }

    /** A template as the designer's new template action creates it: its TemplateInfo, serialized. */
    private static ProjectResource created(String path, VisionTemplate t) throws Exception {
        // Here the serialized template is wrapped in a TemplateInfo, and that object's own
        // serialized bytes become the resource's data; saved(), by contrast, stores the template
        // bytes directly.
        TemplateInfo info = new TemplateInfo();
        info.setSerializedBytes(serialize(t));
        return ProjectResource.newBuilder().setProjectName("Plant").setResourcePath(TemplateManager.RESOURCE_TYPE.subPath(path))
            .setApplicationScope(4).putData(serialize(info)).build();
    }

    /** Starts a client of a project with the templates and a window holding the components; gives them as read. */
    private List<JComponent> open(List<ProjectResource> templates, JComponent... components) throws Exception {
        FPMIWindow w = new FPMIWindow("Window");
        // Components are added to the window before it is stored, so the client reads them back
        // from the window resource.
        for (JComponent c : components) {
            w.getRootContainer().addComponent(c);
        }
        RuntimeProject project = new RuntimeProject("Plant");
        templates.forEach(project::putResource);
        project.putResource(ClientHarness.windowResource("Plant", w, true));
        client = ClientHarness.start(dir, project);
        // The client opens the window asynchronously; the test waits until exactly one window is
        // open.
        ClientHarness.await(() -> client.app().getOpenedWindows().size() == 1);
        BasicContainer root = client.app().getOpenedWindows().get(0).getRootContainer();
        List<JComponent> read = new ArrayList<>();
        // The client's copies are looked up by name in the opened window's root container, so each
        // component given needs a name that is unique there.
        for (JComponent c : components) {
            read.add((JComponent) root.getComponent(c.getName()));
        }
        return read;
    }

    private static <T extends JComponent> T named(T c, String name, int width, int height) {
        c.setName(name);
        // Each component sits at the window's origin with the given size.
        c.setBounds(0, 0, width, height);
        return c;
    }

    private static List<VisionTemplate> loaded(TemplateRepeater r) {
        List<VisionTemplate> ret = new ArrayList<>();
        // The repeater hands out its instances as a Jython sequence, read with __len__ and
        // __getitem__ and turned back into VisionTemplate with __tojava__.
        for (int i = 0; i < r.getLoadedTemplates().__len__(); i++) {
            ret.add((VisionTemplate) r.getLoadedTemplates().__getitem__(i).__tojava__(VisionTemplate.class));
        }
        return ret;
    }

    private static String text(VisionTemplate t) {
        // Every template built here names its label Label.
        return ((PMILabel) t.getComponent("Label")).getText();
    }

    private static Dataset rows(String... motors) {
        // secret matches the private property, and other matches no property.
        DatasetBuilder b = DatasetBuilder.newBuilder().colNames("motor", "secret", "other").colTypes(String.class, String.class, String.class);
        for (String m : motors) {
            b.addRow(m, "x", "y");
        }
        return b.build();
    }

    @Test
    void aHolderShowsTheTemplateWithTheParameterValuesItWasGiven() throws Exception {
        TemplateHolder h = named(new TemplateHolder(), "Holder", 120, 40);
        h.setTemplatePath("Pumps/Motor");
        // The map's motor value becomes the loaded instance's motor property, which the label
        // shows.
        h.setParameterValues(Map.of("motor", "H1"));
        TemplateHolder read = (TemplateHolder) open(List.of(saved("Pumps/Motor", motor("Motor"))), h).get(0);

        // Loading is asynchronous, so the test waits for an instance whose label already shows H1.
        ClientHarness.await(() -> read.getLoadedTemplate() != null && "H1".equals(text(read.getLoadedTemplate())));
        assertEquals("H1", read.getPropertyValue("motor"));
        // Setting the holder's property on the event queue passes the new value to the instance,
        // and the label then follows.
        EventQueue.invokeAndWait(() -> read.setPropertyValue("motor", "H2"));
        ClientHarness.await(() -> "H2".equals(text(read.getLoadedTemplate())));
    }

    @Test
    void aRepeaterStacksOneInstancePerRowWithTheRowsParameters() throws Exception {
        TemplateRepeater r = named(new TemplateRepeater(), "Repeater", 200, 300);
        r.setTemplatePath("Pumps/Motor");
        // RepeatBehavior is stored as its ordinal; Dataset mode makes one instance per row of the
        // template parameters.
        r.setRepeatBehavior(TemplateRepeater.RepeatBehavior.Dataset.ordinal());
        r.setTemplateParams(rows("M1", "M2", "M3"));
        TemplateRepeater read = (TemplateRepeater) open(List.of(saved("Pumps/Motor", motor("Motor"))), r).get(0);

        ClientHarness.await(() -> loaded(read).size() == 3);
        // Laying the repeater out on the event queue gives the instances the bounds checked below.
        EventQueue.invokeAndWait(() -> ClientHarness.layout(read));
        List<VisionTemplate> ts = loaded(read);
        for (int i = 0; i < 3; i++) {
            VisionTemplate t = ts.get(i);
            assertEquals("M" + (i + 1), t.getPropertyValue("motor"));
            assertEquals("M" + (i + 1), text(t));
            // index is not a column, so its value comes from the row position: 0, 1 and 2.
            assertEquals(i, t.getPropertyValue("index"));
            assertEquals("s", t.getPropertyValue("secret")); // only public parameters take columns
            // Instances stack top to bottom at the template's height of 40, each as wide as the
            // 200 px repeater, so row 2 sits at y 80.
            assertEquals(new Rectangle(0, 40 * i, 200, 40), t.getBounds());
        }

        // a new value in a dataset of the same shape goes to the instance there; other rows make new instances
        EventQueue.invokeAndWait(() -> read.setTemplateParams(rows("M1", "P2", "M3")));
        // The new motor value reaches the reused instance's property at once, with no wait, while
        // the label updates asynchronously.
        assertEquals("P2", ts.get(1).getPropertyValue("motor"));
        ClientHarness.await(() -> "P2".equals(text(ts.get(1))));
        // The instance for row 1 is the same object as before.
        assertSame(ts.get(1), loaded(read).get(1));
        // Two rows instead of three make a new set of instances.
        EventQueue.invokeAndWait(() -> read.setTemplateParams(rows("N1", "N2")));
        ClientHarness.await(() -> loaded(read).size() == 2);
        assertNotSame(ts.get(0), loaded(read).get(0));
        assertEquals("N2", loaded(read).get(1).getPropertyValue("motor"));
    }

    @Test
    void aRepeaterOfAMissingTemplateOrOfTheTemplateItIsInShowsNone() throws Exception {
        TemplateRepeater missing = named(new TemplateRepeater(), "Missing", 200, 100);
        missing.setTemplatePath("Pumps/Nope");
        // A repeat count asks for two instances without a dataset, but the template path points at
        // nothing stored.
        missing.setRepeatCount(2);
        VisionTemplate loop = motor("Loop");
        TemplateRepeater inner = named(new TemplateRepeater(), "Inner", 100, 40);
        inner.setTemplatePath("Loop");
        inner.setRepeatCount(1);
        // Loop holds a repeater of Loop itself; the outer repeater in the window shows one Loop
        // instance.
        loop.addComponent(inner);
        TemplateRepeater outer = named(new TemplateRepeater(), "Outer", 200, 100);
        outer.setTemplatePath("Loop");
        outer.setRepeatCount(1);
        List<JComponent> read = open(List.of(saved("Loop", loop)), missing, outer);

        TemplateRepeater readMissing = (TemplateRepeater) read.get(0);
        TemplateRepeater readOuter = (TemplateRepeater) read.get(1);
        ClientHarness.await(() -> loaded(readOuter).size() == 1);
        // The nested repeater is found by name inside the outer repeater's only instance.
        TemplateRepeater readInner = (TemplateRepeater) loaded(readOuter).get(0).getComponent("Inner");
        for (TemplateRepeater empty : List.of(readMissing, readInner)) {
            JScrollPane pane = ClientFixture.find(empty, JScrollPane.class).get(0);
            // The view is polled until it is set, so the check below sees what the repeater
            // settled on.
            ClientHarness.await(() -> pane.getViewport().getView() != null);
            // Neither repeater shows its instance view, and neither has loaded any instance.
            assertFalse(pane.getViewport().getView() instanceof TemplateRepeater.AbstractView);
            assertEquals(0, loaded(empty).size());
        }
    }

    private static Dataset canvasRows(Object[]... rows) {
        // One row per instance: its name, template path, bounds, z order and a parameters string.
        DatasetBuilder b = DatasetBuilder.newBuilder().colNames("name", "template", "x", "y", "width", "height", "z", "parameters")
            .colTypes(String.class, String.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, String.class);
        for (Object[] row : rows) {
            b.addRow(row);
        }
        return b.build();
    }

    private static VisionTemplate template(TemplateCanvas c, String name) {
        return (VisionTemplate) c.getTemplate(name).__tojava__(VisionTemplate.class);
    }

    @Test
    void aCanvasPlacesEachRowsTemplateWhereTheRowSaysWithItsParameters() throws Exception {
        TemplateCanvas c = named(new TemplateCanvas(), "Canvas", 400, 300);
        // Row A's parameters use unquoted keys with single-quoted values and row B's use JSON, and
        // both forms are read.
        c.setTemplates(canvasRows(new Object[]{"A", "Pumps/Motor", 10, 20, 120, 40, 1, "motor: 'P1'"},
            new Object[]{"B", "Pumps/Motor", 200, 100, 60, 20, 0, "{\"motor\": \"P2\", \"index\": 4}"}));
        TemplateCanvas read = (TemplateCanvas) open(List.of(created("Pumps/Motor", motor("Motor"))), c).get(0);

        ClientHarness.await(() -> read.getAllTemplates().size() == 2);
        // The canvas is laid out on the event queue so that each instance takes the bounds its row
        // gives.
        EventQueue.invokeAndWait(() -> ClientHarness.layout(read));
        VisionTemplate a = template(read, "A");
        VisionTemplate b = template(read, "B");
        assertEquals(new Rectangle(10, 20, 120, 40), a.getBounds());
        assertEquals(new Rectangle(200, 100, 60, 20), b.getBounds());
        assertEquals("P1", text(a));
        // The row's name becomes the instance name.
        assertEquals(List.of("P2", 4, "B"), List.of(b.getPropertyValue("motor"), b.getPropertyValue("index"), b.getInstanceName()));
        // z orders the instances: B (z 0) lies under A (z 1)
        assertSame(b, read.getAllTemplates().get(0).__tojava__(VisionTemplate.class));
    }

    @Test
    void aCanvasSkipsBadRowsKeepsDefaultsForBadParametersAndShowsWhenNothingIsLeft() throws Exception {
        TemplateCanvas c = named(new TemplateCanvas(), "Canvas", 400, 300);
        // Of the five rows, three load: B names a missing template and the second A repeats a name
        // already used, so both are skipped, leaving A, C and D.
        c.setTemplates(canvasRows(new Object[]{"A", "Pumps/Motor", 0, 0, 120, 40, 0, "motor: 'P1'"},
            new Object[]{"B", "Pumps/Nope", 0, 50, 120, 40, 0, null},
            new Object[]{"A", "Pumps/Motor", 0, 100, 120, 40, 0, "motor: 'P3'"},
            new Object[]{"C", "Pumps/Motor", 0, 150, 120, 40, 0, "motor: 'P4"},
            new Object[]{"D", "Pumps/Motor", 0, 200, 120, 40, 0, "index: 'four', motor: 'P5'"}));
        TemplateCanvas none = named(new TemplateCanvas(), "None", 100, 100);
        none.setTemplates(canvasRows(new Object[]{"X", "Pumps/Nope", 0, 0, 10, 10, 0, null}));
        List<JComponent> read = open(List.of(saved("Pumps/Motor", motor("Motor"))), c, none);

        TemplateCanvas canvas = (TemplateCanvas) read.get(0);
        ClientHarness.await(() -> canvas.getAllTemplates().size() == 3);
        assertEquals("P1", template(canvas, "A").getPropertyValue("motor"));
        // C's parameters end without a closing quote, so motor keeps its default of "?".
        assertEquals("?", template(canvas, "C").getPropertyValue("motor"));
        // In D, 'four' is not an Integer, so index keeps -1, yet motor still takes P5 from the
        // same string.
        assertEquals(List.of(-1, "P5"), List.of(template(canvas, "D").getPropertyValue("index"), template(canvas, "D").getPropertyValue("motor")));

        // The canvas whose only row names a missing template shows a label as its second child,
        // carrying the message as its tooltip.
        JLabel error = (JLabel) read.get(1).getComponent(1);
        ClientHarness.await(error::isVisible);
        assertEquals("No valid templates to load.", error.getToolTipText());
        // That canvas loaded no instance at all.
        assertTrue(((TemplateCanvas) read.get(1)).getAllTemplates().isEmpty());
    }
}
