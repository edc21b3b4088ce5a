/*
 * Tests a save-and-load round trip for Vision windows. One designer, started once for the whole
 * class, builds each window on its workspace and commits it. The test then takes the committed
 * resource's "window.bin" bytes and deserializes them the way a client would. It checks the copy
 * for component names, text, geometry, a property binding, a formatted mask, a table column's
 * progress range, a shape's stroke and fill, and whether deserializing reports any warnings.
 */
package com.garvozo.factorypmi.designer.xmlserialization;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.interchange.PropertyBindingConfig;
import com.garvozo.factorypmi.application.binding.util.NonSerializingDataset;
import com.garvozo.factorypmi.application.components.PMIButton;
import com.garvozo.factorypmi.application.components.PMIComboBox;
import com.garvozo.factorypmi.application.components.PMIFormattedTextField;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.components.shapes.RectangleShape;
import com.garvozo.factorypmi.application.components.table.ColumnAttributes;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.application.runtime.ClientContextImpl;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.ignition.client.util.DoubleDimension;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.paints.PatternPaint;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A window committed by the designer (through the module's serialization delegates) is read back
 * by the client's deserialization handlers with the same components and bindings.
 */
class WindowRoundTripTest {
    /**
     * Shared by every test in the class. Each test must therefore use its own window name:
     * "Round", "Masks", "Choices" or "Drawn".
     */
    static DesignerHarness designer;

    @BeforeAll
    static void start() throws Exception {
        designer = DesignerHarness.start();
    }

    @AfterAll
    static void stop() throws Exception {
        designer.stop();
    }

    /**
     * Searches only the direct children of parent and returns the first one whose name equals the
     * given name, so nested components are not found. It throws AssertionError naming both if none
     * matches, and casting parent to JComponent means any other parent type fails with
     * ClassCastException.
     */
    static Component child(Component parent, String name) {
        return Arrays.stream(((JComponent) parent).getComponents()).filter(c -> name.equals(c.getName()))
            .findFirst().orElseThrow(() -> new AssertionError("no " + name + " in " + parent.getName()));
    }

    @Test
    void committedWindowReadsBackWithItsComponentsAndBindings() throws Exception {
        FPMIWindow window = designer.newWindow("Round");
        VisionContainer root = (VisionContainer) window.getRootContainer();
        // All workspace changes, the binding and the commit happen inside this onEdt callable; it
        // returns null because only the side effects matter.
        onEdt(() -> {
            PMILabel label = new PMILabel();
            label.setName("Source");
            label.setText("Pump 1");
            label.setBounds(10, 10, 100, 20);
            PMIButton button = new PMIButton();
            button.setName("Go");
            button.setBounds(10, 40, 100, 30);
            designer.hook.getWorkspace().add(root, label);
            designer.hook.getWorkspace().add(root, button);
            // The binding path reaches the label through the name "Source" set above, so renaming
            // either breaks the binding that is asserted on the copy.
            designer.hook.configureBinding(button, "text",
                new PropertyBindingConfig("Root Container.Source.text", false, false));
            // Commits under the same subPath("Round") that the resource lookup below uses, so the
            // bytes read back are this window's.
            designer.hook.getWorkspace().commitDesignable(WindowInfo.RESOURCE_TYPE.subPath("Round"));
            return null;
        });

        ProjectResource r = designer.project.getResource(WindowInfo.RESOURCE_TYPE.subPath("Round")).orElseThrow();
        byte[] windowBytes = r.getData("window.bin");

        // the client's handlers, as the client sets them up
        Object read = ClientHarness.readWindow(windowBytes);

        FPMIWindow copy = assertInstanceOf(FPMIWindow.class, read);
        assertEquals("Round", copy.getName());
        Component copyRoot = (Component) copy.getRootContainer();
        PMILabel label = assertInstanceOf(PMILabel.class, child(copyRoot, "Source"));
        assertEquals("Pump 1", label.getText());
        PMIButton button = assertInstanceOf(PMIButton.class, child(copyRoot, "Go"));
        // The button was placed at y = 40 by setBounds(10, 40, 100, 30), so 40 on the copy shows
        // that its bounds were restored.
        assertEquals(40, button.getY());

        // The copy must hold exactly one adapter targeting the button. The adapter is accepted if
        // its toString mentions "text" or its class's simple name contains "Property"; otherwise
        // the failure message is that toString.
        Adapter[] bindings = copy.getInteractionController().getAllAdaptersForTarget(button);
        assertEquals(1, bindings.length);
        assertTrue(bindings[0].toString().contains("text") || bindings[0].getClass().getSimpleName().contains("Property"),
            bindings[0].toString());
    }

    @Test
    void aFormattedFieldsMaskReadsBack() throws Exception {
        // System.setProperty is JVM-wide and nothing resets it, so every test that runs after this
        // one also sees ErrorUtil.NO_DIALOGS_PROPERTY set to "true".
        System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true");
        FPMIWindow window = designer.newWindow("Masks");
        onEdt(() -> {
            VisionContainer root = (VisionContainer) window.getRootContainer();
            PMIFormattedTextField phone = new PMIFormattedTextField();
            phone.setName("Phone");
            phone.setBounds(10, 10, 120, 24);
            designer.hook.getWorkspace().add(root, phone);
            // Mask mode is set before the pattern; swapping these two lines would make the field
            // refuse "(###) ###-####".
            phone.setValidationMode(PMIFormattedTextField.FORMATTED_MASK_MODE);
            phone.setFormattedMaskPattern("(###) ###-####");
            designer.hook.getWorkspace().commitDesignable(WindowInfo.RESOURCE_TYPE.subPath("Masks"));
            return null;
        });
        // the mask is refused (and an error shown) unless the field is in mask mode when it is set
        FPMIWindow copy = (FPMIWindow) ClientHarness.readWindow(designer.project.getResource(WindowInfo.RESOURCE_TYPE.subPath("Masks")).orElseThrow().getData("window.bin"));
        assertEquals("(###) ###-####", ((PMIFormattedTextField) child((Component) copy.getRootContainer(), "Phone")).getFormattedMaskPattern());
    }

    @Test
    void aDropdownsSelectionInDataABindingFillsIsNotSaved() throws Exception {
        FPMIWindow window = designer.newWindow("Choices");
        onEdt(() -> {
            PMIComboBox dropdown = new PMIComboBox();
            dropdown.setName("Dropdown");
            dropdown.setBounds(10, 10, 120, 24);
            designer.hook.getWorkspace().add((VisionContainer) window.getRootContainer(), dropdown);
            // The dataset is wrapped in NonSerializingDataset, and index 1 is then selected on the
            // live dropdown before the commit.
            dropdown.setData(new NonSerializingDataset(new BasicDataset(new String[]{"id", "name"},
                new Class<?>[]{Integer.class, String.class}, new Object[][]{{1, 2}, {"Pump A", "Pump B"}})));
            dropdown.setSelectedIndex(1);
            designer.hook.getWorkspace().commitDesignable(WindowInfo.RESOURCE_TYPE.subPath("Choices"));
            return null;
        });
        byte[] windowBytes = designer.project.getResource(WindowInfo.RESOURCE_TYPE.subPath("Choices")).orElseThrow().getData("window.bin");
        // A deserializer is built here instead of using ClientHarness.readWindow because the test
        // needs the warnings from the result. It is configured through
        // ClientContextImpl.configureDeserializer, and its class-name map is given the defaults.
        XMLDeserializer d = new XMLDeserializer();
        ClientContextImpl.configureDeserializer(d);
        d.getClassNameMap().addDefaults();
        // the saved data has no rows: a saved index 1 fails to be set when the window opens
        assertEquals(List.of(), d.deserialize(windowBytes).getWarnings());
    }

    @Test
    void aTablesProgressRangeAShapesStrokeAndItsPatternReadBack() throws Exception {
        FPMIWindow window = designer.newWindow("Drawn");
        // Width 6, round caps, bevel joins, miter limit 4, a dash of 12 on and 6 off, and dash
        // phase 3. BasicStroke.equals compares each of these, so every one must survive the round
        // trip.
        BasicStroke stroke = new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 4, new float[]{12, 6}, 3);
        BitSet stripes = new BitSet();
        // BitSet.set(0, 4) excludes the upper bound, so bits 0 to 3 are set.
        stripes.set(0, 4);
        PatternPaint pattern = new PatternPaint(stripes, 4, 4, Color.WHITE, Color.BLUE);
        onEdt(() -> {
            VisionContainer root = (VisionContainer) window.getRootContainer();
            PMITable table = new PMITable();
            table.setName("Table");
            table.setBounds(10, 10, 200, 100);
            designer.hook.getWorkspace().add(root, table);
            ColumnAttributes level = new ColumnAttributes();
            level.setTreatAsProgressBar(true);
            // The range 0 to 200 is compared by equals against the copy's "level" column.
            level.setProgressRange(new DoubleDimension(0, 200));
            // The attributes are keyed by the column name "level"; the same key reads them back
            // from the copy.
            table.setColumnAttributes(Map.of("level", level));
            // The rectangle sits at y 120 to 160, below the table's y 10 to 110, as its own child
            // named "Shape".
            PathBasedVisionShape shape = new PathBasedVisionShape(new RectangleShape(new Rectangle2D.Double(10, 120, 80, 40)));
            shape.setName("Shape");
            designer.hook.getWorkspace().add(root, shape);
            shape.setStrokeStyle(stroke);
            shape.setFillPaint(pattern);
            designer.hook.getWorkspace().commitDesignable(WindowInfo.RESOURCE_TYPE.subPath("Drawn"));
            return null;
        });
        FPMIWindow copy = (FPMIWindow) ClientHarness.readWindow(designer.project.getResource(WindowInfo.RESOURCE_TYPE.subPath("Drawn")).orElseThrow().getData("window.bin"));
        Component root = (Component) copy.getRootContainer();
        assertEquals(new DoubleDimension(0, 200), ((PMITable) child(root, "Table")).getColumnAttributes("level").getProgressRange());
        PathBasedVisionShape shape = (PathBasedVisionShape) child(root, "Shape");
        assertEquals(stroke, shape.getStrokeStyle());
        assertEquals(pattern, shape.getFillPaint());
    }
}
