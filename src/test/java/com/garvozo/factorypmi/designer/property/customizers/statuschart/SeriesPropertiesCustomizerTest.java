/*
 * Gives a status chart two series and a properties dataset, opens the series customizer on it,
 * adds a value to the first series, applies that series' map to all, then commits. Buttons are
 * found by their text or tool tip anywhere in the customizer, and clicks run on the event dispatch
 * thread. The chart's properties are compared row by row after tryCommit.
 */
package com.garvozo.factorypmi.designer.property.customizers.statuschart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.factorypmi.application.components.statuschart.PMIStatusChart;
import com.garvozo.factorypmi.designer.property.TestDesignerContext;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The status chart's series customizer edits each series' value-to-colour map and writes all of
 * them to the chart's properties dataset when committed.
 */
class SeriesPropertiesCustomizerTest {

    @BeforeAll
    static void startClient() {
        TestDesignerContext.startClient();
    }

    /**
     * Depth-first search for the first button whose text or tool tip equals the string. It returns
     * null when none matches, so a missing button fails the test with a NullPointerException at
     * doClick.
     */
    private static AbstractButton button(Container root, String textOrTip) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton && (textOrTip.equals(((AbstractButton) c).getText())
                    || textOrTip.equals(((AbstractButton) c).getToolTipText()))) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton found = button((Container) c, textOrTip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads only the first three columns (series name, value, colour), one list per row, so row
     * order and content compare directly.
     */
    private static List<List<Object>> rows(Dataset ds) {
        List<List<Object>> rows = new ArrayList<>();
        for (int r = 0; r < ds.getRowCount(); r++) {
            rows.add(Arrays.asList(ds.getValueAt(r, 0), ds.getValueAt(r, 1), ds.getValueAt(r, 2)));
        }
        return rows;
    }

    @Test
    void addsAValueToASeriesAppliesItToAllAndWritesTheProperties() throws Exception {
        PMIStatusChart chart = new PMIStatusChart();
        // Columns t_stamp, Pump and Valve, one array per column: two timestamps, with Pump going 0
        // then 1 and Valve 1 then 0.
        chart.setData(new BasicDataset(Arrays.asList("t_stamp", "Pump", "Valve"),
                Arrays.<Class<?>>asList(Date.class, Integer.class, Integer.class),
                new Object[][]{{new Date(0), new Date(60000)}, {0, 1}, {1, 0}}));
        // "Mixer" is no series of the data: its colours are dropped.
        Dataset properties = new BasicDataset(Arrays.asList("SeriesName", "Value", "Color"),
                Arrays.<Class<?>>asList(String.class, Double.class, Color.class),
                new Object[][]{{"Pump", "Pump", "Mixer"}, {0d, 1d, 0d}, {Color.GRAY, Color.BLUE, Color.PINK}});
        // Pump has colours for 0 and 1, so the value that Add Property creates for it below is 2.
        chart.setProperties(properties);
        SeriesPropertiesCustomizer customizer = new SeriesPropertiesCustomizer();

        EventQueue.invokeAndWait(() -> {
            // The first series ("Pump") is selected; the new value is the lowest one it lacks.
            customizer.setObjects(Collections.singletonList(chart));
            button(customizer, "Add Property").doClick();
            button(customizer, "Apply To All").doClick();
        });
        // Until the commit, the chart's properties are still equal, value for value, to the
        // dataset passed in.
        assertEquals(properties, chart.getProperties(), "the chart is unchanged until the commit");

        EventQueue.invokeAndWait(customizer::tryCommit);

        // Worked result: Mixer's row is gone. Pump keeps gray and blue for 0 and 1 and gains black
        // for the new 2, and Valve takes the same three rows, listed after Pump's.
        assertEquals(Arrays.asList(
                Arrays.asList("Pump", 0d, Color.GRAY),
                Arrays.asList("Pump", 1d, Color.BLUE),
                Arrays.asList("Pump", 2d, Color.BLACK),
                // Valve had the default colours (0 red, 1 green, 2 yellow): Pump's replace them.
                Arrays.asList("Valve", 0d, Color.GRAY),
                Arrays.asList("Valve", 1d, Color.BLUE),
                Arrays.asList("Valve", 2d, Color.BLACK)), rows(chart.getProperties()));
    }
}
