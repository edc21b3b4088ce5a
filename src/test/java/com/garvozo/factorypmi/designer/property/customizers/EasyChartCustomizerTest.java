/*
 * Drives EasyChartCustomizer against PMIEasyChart on the Swing event thread. One test edits a tag
 * pen's name and adds a dynamic group, then commits and checks the chart's datasets; another
 * checks that the modal axis editor fits the screen width; a third checks the message shown when a
 * pen without a name is confirmed; the last checks that a calculated pen's labels come from the
 * designer's strings. Local helpers search component trees depth first, and shownDialog polls the
 * open windows; dialog-opening clicks go through invokeLater so that invokeAndWait can return
 * while the dialog is up.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.factorypmi.application.components.chart.easychart.CalcPen;
import com.garvozo.factorypmi.application.components.chart.easychart.Pen;
import com.garvozo.factorypmi.application.components.chart.easychart.PenAttribute;
import com.garvozo.factorypmi.application.components.chart.easychart.PenType;
import com.garvozo.factorypmi.application.components.chart.easychart.TagPen;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.TestDesignerContext;
import com.garvozo.factorypmi.designer.property.customizers.easychart.PenEditPanel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.designer.gui.chart.AxisEditPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The easy chart customizer writes its pens, axes, subplots and dynamic groups back to the chart.
 */
class EasyChartCustomizerTest {

    /**
     * Runs once for the class, before any test builds a component.
     */
    @BeforeAll
    static void startClient() {
        TestDesignerContext.startClient();
    }

    /**
     * A depth-first, pre-order search that checks the component itself first and returns the first
     * match, or null when none of the tree matches.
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

    /**
     * Same search order as find, with a button matched by either its text or its tooltip.
     */
    private static AbstractButton button(Component c, String text) {
        if (c instanceof AbstractButton && (text.equals(((AbstractButton) c).getText())
                || text.equals(((AbstractButton) c).getToolTipText()))) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton found = button(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog showing a component of the type, once it shows (null after 10 s). */
    private static JDialog shownDialog(Class<?> content) throws InterruptedException {
        // Checks every 50 ms for up to 10 s, about 200 passes, and returns the first showing
        // dialog whose tree holds a component of the type.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && find(w, content) != null) {
                    return (JDialog) w;
                }
            }
        }
        return null;
    }

    @Test
    void writesTheEditedPensAndGroupsToTheChart() throws Exception {
        // The chart starts with one tag pen named "Tank Level", no group name, and one dynamic
        // group, group_Line1.
        PMIEasyChart chart = new PMIEasyChart();
        TagPen pen = new TagPen();
        pen.set(PenAttribute.NAME, "Tank Level");
        pen.set(PenAttribute.TAG_PATH, "[default]Tank/Level");
        chart.setTagPens(Pen.toDataset(Collections.singletonList(pen), PenAttribute.values(), PenType.Tag));
        Map<String, String> groups = new HashMap<>();
        groups.put("group_Line1", "line = 1");
        chart.setGroupWheres(groups);
        // The axes and subplots are kept to compare them after the commit, though this test never
        // edits them.
        Dataset axes = chart.getAxes();
        Dataset subplots = chart.getSubplots();
        EasyChartCustomizer customizer = new EasyChartCustomizer();

        EventQueue.invokeAndWait(() -> {
            customizer.setObjects(Collections.singletonList(chart));
            // The pens tab: the tag pens' table comes first. "group/name" puts the pen in a group.
            find(customizer.getComponentAt(0), JTable.class).setValueAt("Tanks/Level", 0, 0);
            // The dynamic groups tab offers the pens' groups.
            customizer.setSelectedIndex(3);
            Component groupTab = customizer.getComponentAt(3);
            // The group name comes from the pen renamed above: "Tanks/Level" yields the group
            // Tanks.
            find(groupTab, JComboBox.class).setSelectedItem("Tanks");
            button(groupTab, BundleUtil.get().getStringLenient("words.add")).doClick();
        });
        // Committed in a separate event-thread task, after the edits above have run.
        EventQueue.invokeAndWait(() -> assertTrue(customizer.tryCommit()));

        Dataset tagPens = chart.getTagPens();
        assertEquals(1, tagPens.getRowCount());
        // The name cell's "Tanks/Level" is stored as the name Level with the group name Tanks; the
        // tag path is untouched.
        assertEquals("Level", tagPens.getValueAt(0, PenAttribute.NAME.toString()));
        assertEquals("Tanks", tagPens.getValueAt(0, PenAttribute.GROUP_NAME.toString()));
        assertEquals("[default]Tank/Level", tagPens.getValueAt(0, PenAttribute.TAG_PATH.toString()));
        Map<String, String> expected = new HashMap<>();
        expected.put("group_Line1", "line = 1");
        // The new group is stored under its name with the "group_" prefix and an empty where
        // clause, next to the existing group.
        expected.put("group_Tanks", "");
        assertEquals(expected, chart.getGroupWheres());
        // The axes and subplots, not edited, are written back as they were.
        assertEquals(axes, chart.getAxes());
        assertEquals(subplots, chart.getSubplots());
    }

    @Test
    void theAxisEditorFitsOnTheScreen() throws Exception {
        EasyChartCustomizer customizer = new EasyChartCustomizer();
        EventQueue.invokeAndWait(() -> {
            customizer.setObjects(Collections.singletonList(new PMIEasyChart()));
            // The axes tab: its edit button opens the modal axis editor on the selected axis.
            Component axesTab = customizer.getComponentAt(1);
            find(axesTab, JTable.class).setRowSelectionInterval(0, 0);
            // invokeLater queues the click behind the current task, so the modal editor opens
            // after invokeAndWait has returned instead of blocking it.
            EventQueue.invokeLater(button(axesTab, BundleUtil.get().getStringLenient("words.edit"))::doClick);
        });
        JDialog shown = shownDialog(AxisEditPanel.class);
        // The dialog is disposed before the assertion, and the width read afterwards is the size
        // it was shown at.
        EventQueue.invokeAndWait(shown::dispose);
        // Its fields, the bounds' spinners among them, and their labels show within the screen.
        assertTrue(shown.getWidth() <= Toolkit.getDefaultToolkit().getScreenSize().width, "width " + shown.getWidth());
    }

    @Test
    void thePenEditorShowsWhyItRefusesAPenOnce() throws Exception {
        // Adds the designer's strings, so the error is shown as text rather than as a key.
        BundleUtil.get().addBundle("fpmi", VisionDesignerImpl.class, "fpmi_designer");
        // Cleared so the error dialog is actually shown; the old value is put back in finally only
        // if there was one.
        String noDialogs = System.clearProperty(ErrorUtil.NO_DIALOGS_PROPERTY);
        try {
            EasyChartCustomizer customizer = new EasyChartCustomizer();
            EventQueue.invokeAndWait(() -> {
                customizer.setObjects(Collections.singletonList(new PMIEasyChart()));
                EventQueue.invokeLater(button(customizer.getComponentAt(0), "Add Pen")::doClick);
            });
            JDialog editor = shownDialog(PenEditPanel.class);
            // OK is pressed on a new pen whose name was never filled in.
            EventQueue.invokeLater(button(editor, "OK")::doClick); // a pen with no name
            JDialog error = shownDialog(JOptionPane.class);
            // The message is read before the error dialog is disposed.
            Object message = find(error, JOptionPane.class).getMessage();
            EventQueue.invokeAndWait(() -> {
                error.dispose();
                editor.dispose();
            });
            assertEquals("Every pen needs a name.", message);
        } finally {
            if (noDialogs != null) {
                System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, noDialogs);
            }
        }
    }

    @Test
    void aCalculatedPensParameterLabelShowsItsTextNotItsKey() throws Exception {
        // The designer's strings, as VisionDesignerImpl adds them at its start.
        BundleUtil.get().addBundle("fpmi", VisionDesignerImpl.class, "fpmi_designer");
        CalcPen pen = new CalcPen();
        pen.set(PenAttribute.NAME, "Setpoint");
        pen.set(PenAttribute.FUNCTION, "Constant");
        pen.set(PenAttribute.DRIVING_PEN, "");
        pen.set(PenAttribute.FUNCTION_PARAM, "5");
        EasyChartCustomizer customizer = new EasyChartCustomizer();
        List<String> labels = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            customizer.setObjects(Collections.singletonList(new PMIEasyChart()));
            // The pen editor's data part for a Constant relabels its parameter with the function's key.
            Component data = find(new PenEditPanel(new JDialog(), customizer, pen), PenEditPanel.CalcPenEditSubPanel.class);
            for (Component c : ((Container) data).getComponents()) {
                if (c instanceof JLabel) {
                    labels.add(((JLabel) c).getText());
                }
            }
        });
        // The labels in their component order; the third is the Constant function's parameter
        // label, read through the designer's strings.
        assertEquals(List.of("Function", "Driving Pen", "Constant"), labels);
    }
}
