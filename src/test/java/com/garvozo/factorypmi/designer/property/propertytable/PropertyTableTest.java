/*
 * Exercises the designer's property table and the editors it opens. modelFor builds a
 * PropertyTableModel from the bean info of a selection, with one BeanProperty per feature
 * descriptor and the view filter taken from preferences. Tests then edit a cell of a PropertyTable
 * over that model and check the component, the model and whether the table is still editing. Later
 * tests drive the dataset, paint, gradient, stroke and font editors directly, mostly on the event
 * dispatch thread through onEdt, and find the real windows some of them open through
 * Window.getWindows. Editor registrations go to PropertyEditorManager, which is shared by the
 * whole run.
 */
package com.garvozo.factorypmi.designer.property.propertytable;

import static com.garvozo.factorypmi.designer.model.DesignerHarness.find;
import static com.garvozo.factorypmi.designer.model.DesignerHarness.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.components.PMIComboBox;
import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.TemplateRepeater;
import com.garvozo.factorypmi.application.components.shapes.RectangleShape;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.property.MultiBeanInfo;
import com.garvozo.factorypmi.designer.property.TestDesignerContext;
import com.garvozo.factorypmi.designer.property.editors.DataSetEditor;
import com.garvozo.factorypmi.designer.property.editors.PaintPropertyEditor;
import com.garvozo.factorypmi.designer.property.editors.StringPropertyEditor;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingColorEditor;
import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.factorypmi.designer.workspace.color.GradientEditor;
import com.garvozo.factorypmi.designer.workspace.color.GradientParams;
import com.garvozo.factorypmi.designer.workspace.color.PaintEditor;
import com.garvozo.factorypmi.designer.workspace.color.StrokeEditor;
import com.garvozo.factorypmi.designer.workspace.color.StrokeModel;
import com.garvozo.ignition.client.util.gui.SegmentButtons;
import com.garvozo.ignition.client.util.gui.color.picker.ColorPickerPanel;
import com.garvozo.ignition.client.util.gui.paints.MultipleGradientPaint.CycleMethod;
import com.garvozo.ignition.client.util.gui.paints.RelativeLinearGradientPaint;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.designer.gui.tools.DataSetEditorDialog;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.jidesoft.combobox.FontExComboBox;
import com.jidesoft.grid.PropertyTable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.FeatureDescriptor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The designer's property table: the selected component's properties as rows built the way the
 * property table panel builds them, values edited through each row's property editor.
 */
class PropertyTableTest {

    /**
     * PropertyEditorManager registrations last for the whole JVM, so the String and Color editors
     * set here are seen by every test. Editors registered inside later tests also stay in place.
     */
    @BeforeAll
    static void registerEditors() {
        TestDesignerContext.startClient();
        BeanInfoFactory.addSearchPath("com.garvozo.factorypmi.designer.beaninfo");
        PropertyEditorManager.registerEditor(String.class, StringPropertyEditor.class);
        PropertyEditorManager.registerEditor(Color.class, SwingColorEditor.class);
    }

    /**
     * A fresh preferences object carries only the filter, so each model starts with the chosen
     * view. One editor and one renderer instance are shared by every row. The painting test below
     * checks that drawing rows through these shared instances changes no shape's value.
     */
    private static PropertyTableModel modelFor(List<JComponent> selection, String filter) {
        PersistentProperties prefs = new PersistentProperties();
        prefs.setProperty(PropertyTableModel.PROP_FILTER, filter);
        PropertyValueEditor editor = new PropertyValueEditor(null);
        PropertyValueEditor renderer = new PropertyValueEditor(null);
        List<BeanProperty> properties = new ArrayList<>();
        for (FeatureDescriptor fd : new MultiBeanInfo(selection).getFeatureDescriptors()) {
            properties.add(new BeanProperty(null, selection, fd, editor, renderer));
        }
        PropertyTableModel model = new PropertyTableModel(properties, TestDesignerContext.create(prefs));
        model.setOriginalProperties(properties);
        return model;
    }

    /**
     * Searches the visible rows, skipping category rows, and returns -1 when the filter leaves the
     * property out; the filter test relies on that.
     */
    private static int rowOf(PropertyTableModel model, String propertyName) {
        for (int r = 0; r < model.getRowCount(); r++) {
            if (!model.isCategoryRow(r)
                    && ((BeanProperty) model.getPropertyAt(r)).getFeatureDescriptor().getName().equals(propertyName)) {
                return r;
            }
        }
        return -1;
    }

    /**
     * Returns the component itself if it is a text field, else the first text field found
     * depth-first among its descendants, or null.
     */
    private static JTextField findTextField(Component c) {
        if (c instanceof JTextField) {
            return (JTextField) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JTextField found = findTextField(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void listsTheComponentsPropertiesAndSetsOneThroughItsEditor() {
        PMILabel label = new PMILabel();
        List<JComponent> selection = new ArrayList<>();
        selection.add(label);
        PropertyTableModel model = modelFor(selection, "STANDARD");
        PropertyTable table = new PropertyTable(model);

        int row = rowOf(model, "text");
        assertTrue(row >= 0, "the label's text is listed");
        // The label's text is listed under the Data category.
        assertEquals("Data", model.getPropertyAt(row).getCategory());

        // Column 1 is the column edited and read as the value throughout these tests.
        assertTrue(table.editCellAt(row, 1));
        JTextField field = findTextField(table.getEditorComponent());
        assertNotNull(field, "a string property is edited in a text field");
        field.setText("Tank Level");
        // Enter in the cell: the table's action ends the edit.
        assertTrue(table.getCellEditor().stopCellEditing());

        // The value reaches the label, the edit closes and the model reports the new text in the
        // same cell.
        assertEquals("Tank Level", label.getText());
        assertFalse(table.isEditing(), "committing the value ends the edit");
        assertEquals("Tank Level", model.getValueAt(row, 1));
    }

    @Test
    void aColourTheEditorRefusesKeepsTheEditOpenAndTheValue() {
        PMILabel label = new PMILabel();
        // Kept to show that the refused text leaves the label's colour as it was.
        Color before = label.getForeground();
        List<JComponent> selection = new ArrayList<>();
        selection.add(label);
        PropertyTableModel model = modelFor(selection, "STANDARD");
        PropertyTable table = new PropertyTable(model);

        int row = rowOf(model, "foreground");
        assertTrue(table.editCellAt(row, 1));
        findTextField(table.getEditorComponent()).setText("not a colour");
        // Text that is no colour makes stopCellEditing return false instead of writing anything.
        assertFalse(table.getCellEditor().stopCellEditing());
        assertTrue(table.isEditing(), "the edit stays open to be corrected or cancelled");
        assertEquals(before, label.getForeground());
    }

    /**
     * The filter names come from the preferences set in modelFor. A hidden property stays out even
     * under ALL.
     */
    @Test
    void theFilterChoosesRowsButHiddenPropertiesNeverShow() {
        List<JComponent> selection = new ArrayList<>();
        selection.add(new PMILabel());

        // "text" is neither preferred nor expert: shown by the standard view, not the basic one.
        assertTrue(rowOf(modelFor(selection, "STANDARD"), "text") >= 0);
        assertEquals(-1, rowOf(modelFor(selection, "BASIC"), "text"));
        // "dynamicProps" is hidden, so no view shows it.
        assertEquals(-1, rowOf(modelFor(selection, "ALL"), "dynamicProps"));
    }

    @Test
    void rowsAddedToTheDataWhileItsCellIsEditedAreKeptWhenTheEditEnds() {
        // This registration also stays for the rest of the run.
        PropertyEditorManager.registerEditor(Dataset.class, DataSetEditor.class);
        PMIComboBox dropdown = new PMIComboBox();
        List<JComponent> selection = new ArrayList<>();
        selection.add(dropdown);
        PropertyTableModel model = modelFor(selection, "ALL");
        PropertyTable table = new PropertyTable(model);

        // the Data cell clicked: its dataset editor is in the cell
        assertTrue(table.editCellAt(rowOf(model, "data"), 1));
        // then a row added through the dataset editor that a double-click on the dropdown opens
        Dataset added = DatasetBuilder.newBuilder().colNames("Value", "Label").colTypes(Integer.class, String.class)
                .addRow(1, "One").build();
        // The dropdown's data is replaced while its Data cell is still being edited.
        dropdown.setData(added);
        // another row clicked: the edit ends
        assertTrue(table.getCellEditor().stopCellEditing());

        // Ending the edit must not write the cell's earlier value back; the one row set during the
        // edit is still there.
        assertEquals(1, dropdown.getData().getRowCount());
        assertFalse(table.isEditing());
    }

    @Test
    void aRepeatersEmptyTemplateParametersTakeAColumnAndARowInTheDatasetEditor() throws Exception {
        DataSetEditor editor = new DataSetEditor();
        // The repeater's template parameters start with no columns and no rows.
        editor.setValue(new TemplateRepeater().getTemplateParams());
        JButton open = find(editor.getCustomEditor(), JButton.class);
        // Posted with invokeLater so the click that opens the dialog does not hold the test
        // thread, which then polls until the dialog shows.
        EventQueue.invokeLater(open::doClick);
        DesignerHarness.await(() -> dialog() != null);
        DataSetEditorDialog dialog = dialog();
        // Add Column, named Speed (String, the first type), then Add Row and a value typed in its cell
        DesignerHarness.answerNextDialog("Speed");
        EventQueue.invokeLater(find(dialog, JButton.class, b -> "Add Column".equals(b.getText()))::doClick);
        JTable table = find(dialog, JTable.class);
        // Waits until the prompt has been answered and the column exists before a row is added.
        DesignerHarness.await(() -> table.getColumnCount() == 1);
        // Add Row, the cell value and OK run in that order as one task on the event dispatch
        // thread, so the value is in the table when OK is pressed.
        EventQueue.invokeAndWait(() -> {
            find(dialog, JButton.class, b -> "Add Row".equals(b.getText())).doClick();
            table.setValueAt("1200", 0, 0);
            find(dialog, JButton.class, b -> "OK".equals(b.getText())).doClick();
        });
        // Lets the events posted by OK run before the editor's value is read.
        DesignerHarness.flush();

        Dataset params = (Dataset) editor.getValue();
        assertEquals(List.of("Speed"), params.getColumnNames());
        assertEquals("1200", params.getValueAt(0, "Speed"));
    }

    /**
     * Returns the first showing DataSetEditorDialog among all windows, or null while none is up;
     * the await above polls on this.
     */
    private static DataSetEditorDialog dialog() {
        return (DataSetEditorDialog) Arrays.stream(Window.getWindows())
            .filter(w -> w instanceof DataSetEditorDialog && w.isShowing()).findFirst().orElse(null);
    }

    @Test
    void drawingThePaintRowsOfTwoShapesLeavesEachItsOwnPaints() {
        PropertyEditorManager.registerEditor(Paint.class, PaintPropertyEditor.class);
        List<JComponent> selection = new ArrayList<>();
        // Two 50 by 30 rectangles, filled red then blue, both with black strokes; each property
        // row covers both shapes.
        for (Color fill : new Color[]{Color.RED, Color.BLUE}) {
            PathBasedVisionShape shape = new PathBasedVisionShape(new RectangleShape(new Rectangle2D.Double(0, 0, 50, 30)));
            shape.setFillPaint(fill);
            shape.setStrokePaint(Color.BLACK);
            selection.add(shape);
        }
        PropertyTable table = new PropertyTable(modelFor(selection, "ALL"));
        // Sized to its preferred height and laid out so that painting reaches every row.
        table.setSize(400, table.getPreferredSize().height);
        table.doLayout();

        // the table drawn (the first shape's paints shown), its Fill Paint and Stroke Paint rows by one paint editor
        BufferedImage image = new BufferedImage(400, table.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The clip spans the whole table, so every row is drawn.
        g.setClip(0, 0, 400, table.getHeight());
        table.paint(g);
        g.dispose();

        // After the rows are drawn with the shared renderer, the second shape must still hold its
        // own blue fill.
        assertEquals(Color.BLUE, ((PathBasedVisionShape) selection.get(1)).getFillPaint());
    }

    @Test
    void eachPaintTypeFitsInThePaintPopupAndAColourAndALinearGradientChosenThereFillTheShape() throws Exception {
        PropertyEditorManager.registerEditor(Paint.class, PaintPropertyEditor.class);
        PathBasedVisionShape shape = new PathBasedVisionShape(new RectangleShape(new Rectangle2D.Double(0, 0, 50, 30)));
        PropertyTableModel model = modelFor(new ArrayList<>(List.of(shape)), "ALL");
        PropertyTable table = new PropertyTable(model);
        // the Fill Paint cell's pencil button pressed: the paint popup opens
        EditorButton pencil = onEdt(() -> {
            table.editCellAt(rowOf(model, "fillPaint"), 1);
            return find(table.getEditorComponent(), EditorButton.class);
        });
        // The popup opens in a window of its own, so every showing window is searched for a
        // PaintEditor; orElseThrow fails the test when none shows.
        PaintEditor popup = onEdt(() -> {
            pencil.doClick();
            return Arrays.stream(Window.getWindows()).filter(Window::isShowing).map(w -> find(w, PaintEditor.class))
                .filter(Objects::nonNull).findFirst().orElseThrow();
        });
        // its type buttons: None, Solid Color, Linear Gradient, Radial Gradient, Pattern
        IntFunction<JToggleButton> segment = i -> (JToggleButton) find(popup, SegmentButtons.class).getComponent(i);
        try {
            // The types are pressed in the order None, Solid Color, Radial, Pattern, Linear, so
            // the last choice left on the shape is a linear gradient.
            for (int type : new int[]{0, 1, 3, 4, 2}) {
                onEdt(() -> {
                    // each type's button pressed: the type buttons, and the colour picker where the type shows one, fit in the popup
                    segment.apply(type).doClick();
                    // Validating the popup's window lays it out for the new type before sizes are
                    // checked.
                    popup.getTopLevelAncestor().validate();
                    // Checks the Pattern button, the last type button, and the colour picker,
                    // which is skipped when the type shows none. Each one's preferred bounds,
                    // converted to popup coordinates, must fit inside the popup.
                    for (Component c : new Component[]{segment.apply(4), find(popup, ColorPickerPanel.class)}) {
                        Rectangle at = c == null ? null : SwingUtilities.convertRectangle(c.getParent(),
                            new Rectangle(c.getLocation(), c.getPreferredSize()), popup);
                        assertTrue(at == null || new Rectangle(popup.getSize()).contains(at), type + ": " + at + " in " + popup.getSize());
                    }
                    return null;
                });
            }
            assertTrue(shape.getFillPaint() instanceof RelativeLinearGradientPaint);
            onEdt(() -> {
                // Solid Color pressed, then the picker's pure red swatch (fifth row, first column)
                segment.apply(1).doClick();
                Component swatches = find(popup, ColorPickerPanel.class).getComponent(0);
                // y = 4 * 17 + 5 = 73 and x = 5: five pixels into the fifth 17-pixel row and the
                // first column of the swatch grid, pressed with the left button.
                swatches.dispatchEvent(new MouseEvent(swatches, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 4 * 17 + 5, 1, false, MouseEvent.BUTTON1));
                return null;
            });
            // The pressed swatch sets the shape's fill at once.
            assertEquals(Color.RED, shape.getFillPaint());
        } finally {
            // Runs even after a failed assertion, pressing once more the pencil that opened the
            // popup.
            onEdt(() -> {
                pencil.doClick();
                return null;
            });
        }
    }

    @Test
    void theLinearGradientEditorsStripShowsTheGradientFromItsFirstStopsColourToItsLasts() throws Exception {
        // the editor with its first gradient, white to black, its strip above the stops painted
        BufferedImage image = onEdt(() -> {
            GradientEditor editor = new GradientEditor();
            // At 235 by 300 the editor lays out its parts. The strip is found by its class's
            // simple name, and its parent is laid out as well so the strip has a size to paint.
            editor.setSize(235, 300);
            editor.doLayout();
            JComponent strip = find(editor, JComponent.class, c -> c.getClass().getSimpleName().equals("PreviewStrip"));
            strip.getParent().doLayout();
            BufferedImage i = new BufferedImage(strip.getWidth(), strip.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = i.createGraphics();
            strip.paint(g);
            g.dispose();
            return i;
        });
        // Samples the middle row four pixels in from each end. A red value above 220 on the left
        // reads as near white, and below 35 on the right as near black.
        int y = image.getHeight() / 2;
        assertTrue(new Color(image.getRGB(4, y)).getRed() > 220, "white at the left end");
        assertTrue(new Color(image.getRGB(image.getWidth() - 5, y)).getRed() < 35, "black at the right end");
    }

    @Test
    void stopsDraggedTogetherNearTheEndStillGiveAGradientOfIncreasingStops() throws Exception {
        // Four stops, at 0, 0.93, 0.97 and 1, coloured white, red, green and black from left to
        // right.
        GradientParams gradient = new GradientParams(new RelativeLinearGradientPaint(
            new Point2D.Float(0, 0), new Point2D.Float(1, 0), new float[]{0, 0.93f, 0.97f, 1},
            new Color[]{Color.WHITE, Color.RED, Color.GREEN, Color.BLACK}, CycleMethod.NO_CYCLE));
        // The stops are only iterated here, so the loop keeps the last one it sees.
        GradientParams.Stop last = null;
        for (GradientParams.Stop stop : gradient.getStops()) {
            last = stop;
        }
        // the last stop dragged onto the one at 0.97
        last.setFraction(0.97f);
        float[] fractions = gradient.createLinearPaint(new Point2D.Float(0, 0),
            new Point2D.Float(1, 0)).getFractions();
        // Each fraction must be strictly above the one before, so the two stops at 0.97 must come
        // out apart. The failure message prints all the fractions.
        for (int i = 1; i < fractions.length; i++) {
            assertTrue(fractions[i - 1] < fractions[i], Arrays.toString(fractions));
        }
    }

    @Test
    void theStrokeEditorsWidthStepsUpFromTheWidthOfTheStrokeItShows() throws Exception {
        // Minimal stroke model: always enabled, and setStroke fires a change so an editor shown on
        // it can follow the new stroke.
        class Model extends AbstractChangeable implements StrokeModel {
            Stroke stroke;

            public boolean isEnabled() {
                return true;
            }

            public Stroke getStroke() {
                return stroke;
            }

            public void setStroke(Stroke stroke) {
                this.stroke = stroke;
                fireStateChanged();
            }
        }
        Model model = new Model();
        float width = onEdt(() -> {
            // The editor is built before the stroke is set, so it has to follow the model's change
            // event to show width 2.
            StrokeEditor editor = new StrokeEditor(model);
            // a shape with a line 2 wide selected
            model.setStroke(new BasicStroke(2f));
            // the width spinner's up arrow
            JSpinner spinner = find(editor, JSpinner.class);
            spinner.setValue(spinner.getNextValue());
            return ((BasicStroke) model.getStroke()).getLineWidth();
        });
        // Worked step: one step up from 2 gives 2.25, a step of 0.25, which reaches the model as
        // the width of a BasicStroke.
        assertEquals(2.25f, width);
    }

    @Test
    void aSizeTypedAndAFamilyChosenFromItsListInTheFontPopupApplyWhenItsOkIsPressed() throws Exception {
        PMILabel label = new PMILabel();
        // The label is placed in a window's root container before its properties are listed.
        new FPMIWindow("Fonts").getRootContainer().addComponent(label);
        List<JComponent> selection = new ArrayList<>();
        selection.add(label);
        PropertyTableModel model = modelFor(selection, "ALL");
        PropertyTable table = new PropertyTable(model);
        // The table goes into a visible frame so the font box's popup can be shown; the frame is
        // disposed in the finally block.
        JFrame frame = onEdt(() -> {
            JFrame f = new JFrame("fonts");
            f.add(new JScrollPane(table));
            f.setSize(500, 600);
            f.setVisible(true);
            return f;
        });
        try {
            // the Font cell clicked: its font box opens its chooser
            FontExComboBox box = onEdt(() -> {
                table.editCellAt(rowOf(model, "font"), 1);
                // The font cell's editor component is the font combo box itself, and showPopup
                // opens its chooser.
                FontExComboBox b = (FontExComboBox) table.getEditorComponent();
                b.showPopup();
                return b;
            });
            // The size spinner and the family combo box are both searched for inside the popup
            // panel.
            JSpinner size = find(box.getPopupPanel(), JSpinner.class);
            JTextField sizeField = ((JSpinner.DefaultEditor) size.getEditor()).getTextField();
            onEdt(() -> {
                // a click into the size field takes the focus into the chooser
                FocusEvent toSize = new FocusEvent(box, FocusEvent.FOCUS_LOST, false, sizeField);
                for (FocusListener l : box.getFocusListeners()) {
                    l.focusLost(toSize);
                }
                sizeField.setText("20"); // typed, not entered
                return null;
            });
            assertTrue(box.isPopupVisible() && table.isEditing(), "the chooser stays open for more choices");
            onEdt(() -> {
                // the family list opened, a family clicked in it: the list closes
                JComboBox<?> family = find(box.getPopupPanel(), JComboBox.class);
                family.showPopup();
                family.setSelectedItem("Serif");
                family.hidePopup();
                return null;
            });
            assertTrue(box.isPopupVisible() && table.isEditing(), "the chooser stays open after the family list");
            onEdt(() -> {
                find(box.getPopupPanel(), JButton.class, b -> "OK".equals(b.getText())).doClick();
                return null;
            });
            // Both choices reach the label only when OK is pressed: size 20 from the field's typed
            // text and the Serif family. Pressing OK also ends the edit.
            assertEquals(20, label.getFont().getSize());
            assertEquals("Serif", label.getFont().getFamily());
            assertFalse(table.isEditing());
        } finally {
            // Disposes the frame whatever happened, so the window does not carry over into later
            // tests.
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        }
    }
}
