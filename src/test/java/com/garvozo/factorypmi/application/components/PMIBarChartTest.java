/*
 * Checks that PMIBarChart turns a Dataset whose first column holds category labels into the
 * JFreeChart category dataset it plots, and that the chart draws it. By default each value column
 * becomes a series and each row a category; EXTRACT_COLUMN swaps the two. Data with a text value
 * column is refused and the earlier data stays plotted. The last test saves a window holding the
 * chart, reads it back, and looks for the chart's right-click menu.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.factorypmi.application.runtime.ClientHarness;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;

import org.jfree.data.category.CategoryDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PMIBarChartTest {

    /**
     * Runs once, before any test in the class builds a chart.
     */
    @BeforeAll
    static void client() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }


    /**
     * Two categories by two series: Jan holds North 10 and South 30, Feb holds North 20 and South
     * 40.
     */
    private static Dataset sales() {
        return DatasetBuilder.newBuilder().colNames("Month", "North", "South")
                .colTypes(String.class, Integer.class, Integer.class)
                .addRow("Jan", 10, 30)
                .addRow("Feb", 20, 40)
                .build();
    }

    /**
     * Reads the dataset the plot actually draws, so the tests check what setData produced rather
     * than the stored property.
     */
    private static CategoryDataset plotted(PMIBarChart chart) {
        return chart.getChart().getCategoryPlot().getDataset();
    }

    @Test
    void barsAreDrawnForEachValueOfTheData() {
        PMIBarChart chart = new PMIBarChart();
        chart.setData(sales());

        // With the default extract order, the value column names are the series keys and the
        // first-column values are the categories. So row key 0 is "North", column key 1 is "Feb",
        // and South in Feb is 40.
        CategoryDataset ds = plotted(chart);
        assertEquals("North", ds.getRowKey(0));
        assertEquals("Feb", ds.getColumnKey(1));
        assertEquals(40.0, ds.getValue("South", "Feb").doubleValue());

        // Paints the whole chart into a 300 by 300 image so the bars can be checked pixel by
        // pixel.
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        chart.getChart().draw(g, new Rectangle2D.Double(0, 0, 300, 300));
        g.dispose();
        int blue = 0;
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                Color c = new Color(img.getRGB(x, y));
                // A pixel counts when it is strongly blue with little red or green. The assertion
                // expects more than 100 such pixels, which the test takes to be the North series'
                // bars.
                if (c.getBlue() > 150 && c.getRed() < 100 && c.getGreen() < 100) {
                    blue++;
                }
            }
        }
        assertTrue(blue > 100, "the North bars are painted: " + blue);
    }

    @Test
    void extractOrderByColumnMakesEachRowASeries() {
        PMIBarChart chart = new PMIBarChart();
        chart.setData(sales());
        // Switching the extract order rebuilds the plot with each row as a series keyed by its
        // first column, and the value columns as categories, so Jan in South reads 30.
        chart.setExtractOrder(PMIBarChart.EXTRACT_COLUMN);

        CategoryDataset ds = plotted(chart);
        assertEquals("Jan", ds.getRowKey(0));
        assertEquals("South", ds.getColumnKey(1));
        assertEquals(30.0, ds.getValue("Jan", "South").doubleValue());
    }

    @Test
    void dataWithATextValueIsRejectedAndTheOldDataKept() {
        PMIBarChart chart = new PMIBarChart();
        Dataset good = sales();
        chart.setData(good);
        // The replacement's only value column is typed String. assertSame shows setData kept the
        // very same Dataset instance, and the plot still reads 10 for North in Jan.
        chart.setData(DatasetBuilder.newBuilder().colNames("Month", "North")
                .colTypes(String.class, String.class).addRow("Jan", "lots").build());
        assertSame(good, chart.getData());
        assertEquals(10.0, plotted(chart).getValue("North", "Jan").doubleValue());
    }

    @Test
    void aSavedWindowsBarChartKeepsItsRightClickMenu() throws Exception {
        FPMIWindow window = new FPMIWindow("Bars");
        PMIBarChart chart = new PMIBarChart();
        chart.setName("Bars");
        // The chart's name "Bars" is what the lookup below uses to find it again after the round
        // trip.
        window.getRootContainer().addComponent(chart);
        // the window as the designer saves it and the client reads it
        FPMIWindow saved = (FPMIWindow) ClientHarness.readWindow(
                ClientHarness.windowResource("Plant", window, true).getData("window.bin"));
        // Finds the chart in the read-back window by class and by name.
        PMIBarChart read = ClientHarness.find((Container) saved.getRootContainer(), PMIBarChart.class, "Bars");
        // The menu must still hold an item whose action command is "SAVE" after the window is
        // written out and read back.
        assertNotNull(DesignerHarness.find(read.getPopupMenu(), JMenuItem.class, i -> "SAVE".equals(i.getActionCommand())));
    }
}
