/*
 * Opens the tab strip customizer inside a dialog against a running designer harness. Checks how
 * adding tabs, choosing an orientation and applying one tab's settings to all reach the strip. The
 * harness starts once for the class and stops after the last test, so both tests share one
 * designer. Clicks run on the event dispatch thread. Apart from the attribute columns filled in
 * when the customizer opens, changes reach the strip's tab data, selected tab and orientation only
 * through tryCommit.
 */
package com.garvozo.factorypmi.designer.property.customizers.tabstrip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.factorypmi.application.components.tabstrip.PMITabStrip;
import com.garvozo.factorypmi.application.components.tabstrip.TabAttribute;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.property.TestDesignerContext;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tab strip customizer edits a copy of the strip and copies its tabs and settings back when
 * committed.
 */
class TabStripCustomizerTest {

    /**
     * Static because the BeforeAll and AfterAll methods that set and stop it are static; both
     * tests share it.
     */
    private static DesignerHarness designer;

    @BeforeAll
    static void startDesigner() throws Exception {
        designer = DesignerHarness.start();
    }

    @AfterAll
    static void stopDesigner() throws Exception {
        designer.stop();
    }

    /**
     * Depth-first search collecting every descendant of the given type in component order, nested
     * ones included.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Returns the first button, in that search order, whose text matches exactly, and fails the
     * test when none does.
     */
    private static JButton button(Container root, String text) {
        for (JButton b : find(root, JButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Tab names in row order, read through the NAME attribute.
     */
    private static List<String> names(Dataset tabs) {
        List<String> names = new ArrayList<>();
        for (int r = 0; r < tabs.getRowCount(); r++) {
            names.add(TabAttribute.NAME.getString(r, tabs));
        }
        return names;
    }

    @Test
    void addsATabAfterTheSelectedOneAndCommitsTheCopysSettings() throws Exception {
        PMITabStrip strip = new PMITabStrip();
        // Tab data of an older strip: only names, the other attributes are filled in.
        strip.setTabData(new BasicDataset(Arrays.asList("NAME", "DISPLAY_NAME"),
                Arrays.<Class<?>>asList(String.class, String.class),
                new Object[][]{{"Tab 1", "Tab 2"}, {"Overview", "Alarms"}}));
        // The tab data above holds one array per column, so Tab 1 shows Overview and Tab 2 shows
        // Alarms, and every other attribute column is missing. With Tab 1 selected, the new tab
        // goes in right after it, at index 1.
        strip.setSelectedTab("Tab 1");
        TabStripCustomizer customizer = customizerFor(strip);

        EventQueue.invokeAndWait(() -> {
            button(customizer, "Add Tab").doClick();
            // The orientation combo lists Top, Left, Bottom, Right.
            find(customizer, JComboBox.class).get(0).setSelectedItem("Left");
        });

        // After the customizer opens, and before any commit, the strip's tab data already has one
        // column per TabAttribute.
        assertEquals(TabAttribute.values().length, strip.getTabData().getColumnCount(),
                "the strip's tab data gets every attribute");
        assertEquals(Arrays.asList("Tab 1", "Tab 2"), names(strip.getTabData()), "unchanged until the commit");

        EventQueue.invokeAndWait(customizer::tryCommit);

        Dataset tabs = strip.getTabData();
        // Worked result: Tab 1 and Tab 2 exist, so the new tab is named Tab 3. It is placed at
        // index 1, displays its own name and becomes the selected tab.
        assertEquals(Arrays.asList("Tab 1", "Tab 3", "Tab 2"), names(tabs));
        assertEquals("Tab 3", TabAttribute.DISPLAY_NAME.getString(1, tabs));
        assertEquals("Tab 3", strip.getSelectedTab());
        // Left is the second entry of the orientation list and is stored as 1.
        assertEquals(1, strip.getOrientation());
    }

    @Test
    void applyingTheSelectedTabKeepsTheOtherTabsValues() throws Exception {
        PMITabStrip strip = new PMITabStrip();
        // Three columns, one array each: names, display names and mouse-over texts for the two
        // tabs.
        Object[][] columns = {{"Tab 1", "Tab 2"}, {"Overview", "Alarms"}, {"Plant", "Alarm list"}};
        strip.setTabData(new BasicDataset(Arrays.asList("NAME", "DISPLAY_NAME", "MOUSEOVER_TEXT"),
                Arrays.<Class<?>>asList(String.class, String.class, String.class), columns));
        strip.setSelectedTab("Tab 1");
        TabStripCustomizer customizer = customizerFor(strip);

        EventQueue.invokeAndWait(() -> {
            // Every tab takes the selected tab's settings; a later edit of that tab keeps them.
            button(customizer, "Apply To All").doClick();
            TabAttributesPanel.GeneralPanel general =
                    find(customizer, TabAttributesPanel.GeneralPanel.class).get(0);
            // The general panel's first colour editor sets tab 0's hover colour, which is asserted
            // as red after the commit.
            find(general, ColorEditor.class).get(0).setSelectedColor(Color.RED);
        });
        EventQueue.invokeAndWait(customizer::tryCommit);

        Dataset tabs = strip.getTabData();
        assertEquals(Arrays.asList("Tab 1", "Tab 2"), names(tabs));
        // Tab 2 keeps its own mouse-over text and display name after Apply To All and after the
        // later edit of tab 0.
        assertEquals("Plant", TabAttribute.MOUSEOVER_TEXT.getString(1, tabs));
        assertEquals("Alarms", TabAttribute.DISPLAY_NAME.getString(1, tabs));
        assertEquals(Color.RED, TabAttribute.HOVER_COLOR.getObject(0, tabs));
    }

    /** A customizer for the strip, in a dialog, as the designer shows one. */
    static TabStripCustomizer customizerFor(PMITabStrip strip) throws Exception {
        // The context comes from the shared harness, so the harness must already be started.
        TabStripCustomizer customizer = new TabStripCustomizer();
        customizer.setContext(TestDesignerContext.started(designer));
        // The dialog is built and filled on the event dispatch thread. The owner and parent are
        // set before setObjects loads the strip.
        EventQueue.invokeAndWait(() -> {
            JDialog dialog = new JDialog();
            customizer.setOwner(dialog);
            dialog.add(customizer);
            customizer.setObjects(Collections.singletonList(strip));
        });
        return customizer;
    }
}
