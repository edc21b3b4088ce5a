/*
 * Tests PMITabStrip by finding its tab components inside the holder panels and pressing them with
 * synthetic mouse events. Selection should follow presses, and hidden tabs should be left out
 * while disabled tabs ignore presses. In automatic size mode tabs should share one width, and
 * arrows should show on the first layout when tabs do not fit, for both vertical and horizontal
 * orientations. Every strip here starts from the default tab data of three tabs named "Tab 1" to
 * "Tab 3".
 */
package com.garvozo.factorypmi.application.components.tabstrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.ignition.common.BasicDataset;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PMITabStripTest {

    @BeforeAll
    static void clientLocalization() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }

    /**
     * Tabs sit inside TabHolderPanel children of the strip. They are collected in order, and each
     * child of a holder is cast to TabComponent.
     */
    private static List<TabComponent> tabs(PMITabStrip strip) {
        List<TabComponent> tabs = new ArrayList<>();
        for (Component c : strip.getComponents()) {
            if (c instanceof TabHolderPanel) {
                for (Component t : ((TabHolderPanel) c).getComponents()) {
                    tabs.add((TabComponent) t);
                }
            }
        }
        return tabs;
    }

    private static void press(TabComponent tab) {
        // A button-1 press at (5, 5) with a click count of 1, dispatched straight to the tab, so
        // no window or event queue is needed.
        tab.dispatchEvent(new MouseEvent(tab, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false,
                MouseEvent.BUTTON1));
    }

    @Test
    void pressingATabSelectsIt() {
        PMITabStrip strip = new PMITabStrip();
        strip.setSize(400, 30);
        strip.doLayout();
        List<TabComponent> tabs = tabs(strip);
        assertEquals(3, tabs.size());
        assertTrue(tabs.get(0).isSelected());

        // Pressing the second tab should move the selection, so exactly one tab is selected
        // afterwards.
        press(tabs.get(1));
        assertEquals("Tab 2", strip.getSelectedTab());
        assertTrue(tabs.get(1).isSelected() && !tabs.get(0).isSelected());
    }

    @Test
    void hiddenTabsAreLeftOutAndDisabledTabsCannotBeSelected() {
        PMITabStrip strip = new PMITabStrip();
        // Edits a copy of the tab data and applies it with setTabData, which rebuilds the tab
        // components.
        BasicDataset data = new BasicDataset(strip.getTabData());
        data.setValueAt(0, data.getColumnIndex(TabAttribute.HIDDEN.toString()), true);
        data.setValueAt(2, data.getColumnIndex(TabAttribute.ENABLED.toString()), false);
        strip.setTabData(data);

        List<TabComponent> tabs = tabs(strip);
        assertEquals(2, tabs.size());
        assertEquals("Tab 3", tabs.get(1).getTabName());
        press(tabs.get(1));
        // Tab 3 is disabled, so pressing it leaves the selection on Tab 1 even though Tab 1 is
        // hidden.
        assertEquals("Tab 1", strip.getSelectedTab());

        // In automatic size mode every tab is as wide as the widest text plus the padding.
        strip.setSize(600, 30);
        strip.doLayout();
        // Each holder panel lays out its own tabs, so the children need doLayout after the strip
        // does.
        for (Component c : strip.getComponents()) {
            c.doLayout();
        }
        assertEquals(tabs.get(0).getWidth(), tabs.get(1).getWidth());
        assertEquals(tabs.get(0).getStringWidth() + strip.getTextPadding(), tabs.get(0).getWidth());
    }

    /** Three tabs in a 40 by 40 strip do not fit, so the first layout must show the arrows. */
    private static void assertArrowsOnFirstLayout(int orientation) {
        // A 40 by 40 strip is too small for three tabs in either orientation.
        PMITabStrip strip = new PMITabStrip();
        strip.setOrientation(orientation);
        strip.setSize(40, 40);
        strip.doLayout();
        for (Component c : strip.getComponents()) {
            if (c instanceof LeftRightArrowPanel || c instanceof UpDownArrowPanel) {
                assertTrue(c.getWidth() > 0 && c.getHeight() > 0, "arrows shown");
            }
        }
    }

    @Test
    void verticalTabsThatDoNotFitShowTheArrowsAtOnce() {
        assertArrowsOnFirstLayout(PMITabStrip.ORIENTATION_LEFT);
    }

    @Test
    void horizontalTabsThatDoNotFitShowTheArrowsAtOnce() {
        assertArrowsOnFirstLayout(PMITabStrip.ORIENTATION_TOP);
    }
}
