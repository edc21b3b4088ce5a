/*
 * Checks that PMIBoxWhiskerChart groups rows by their first column and reduces each value column
 * to box-and-whisker statistics for each group. The plotted dataset keys series by value column
 * name and categories by group. Giving the chart new values for the same groups redraws them, and
 * data containing a null is refused.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.DatasetBuilder;

import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PMIBoxWhiskerChartTest {

    /**
     * Runs once, before any test in the class builds a chart.
     */
    @BeforeAll
    static void client() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }


    /**
     * The cast holds because the chart's category plot is given a box-and-whisker dataset.
     */
    private static BoxAndWhiskerCategoryDataset plotted(PMIBoxWhiskerChart chart) {
        return (BoxAndWhiskerCategoryDataset) chart.getChart().getCategoryPlot().getDataset();
    }

    @Test
    void valuesAreSummarizedPerCategoryAndColumn() {
        PMIBoxWhiskerChart chart = new PMIBoxWhiskerChart();
        // Group A holds 1 to 5 and group B holds 10, 20 and 30, all in the single value column
        // "Granite". The result is one series and two categories. The medians are 3 for A and 20
        // for B, and 5 is A's largest regular (non-outlier) value.
        chart.setData(DatasetBuilder.newBuilder().colNames("Lot", "Granite")
                .colTypes(String.class, Integer.class)
                .addRow("A", 1).addRow("A", 2).addRow("A", 3).addRow("A", 4).addRow("A", 5)
                .addRow("B", 10).addRow("B", 20).addRow("B", 30)
                .build());

        BoxAndWhiskerCategoryDataset ds = plotted(chart);
        assertEquals("Granite", ds.getRowKey(0));
        assertEquals(2, ds.getColumnCount());
        assertEquals(3.0, ds.getMedianValue("Granite", "A").doubleValue());
        assertEquals(20.0, ds.getMedianValue("Granite", "B").doubleValue());
        assertEquals(5.0, ds.getMaxRegularValue("Granite", "A").doubleValue());
    }

    @Test
    void newValuesForTheSameCategoriesAreDrawn() {
        PMIBoxWhiskerChart chart = new PMIBoxWhiskerChart();
        chart.setData(DatasetBuilder.newBuilder().colNames("Lot", "Granite")
                .colTypes(String.class, Integer.class)
                .addRow("A", 1).addRow("A", 2).addRow("A", 3)
                .build());
        // The second call reuses category A with new values 10, 20 and 30. A median of 20 shows
        // the statistics were recomputed rather than kept from the first call's median of 2.
        chart.setData(DatasetBuilder.newBuilder().colNames("Lot", "Granite")
                .colTypes(String.class, Integer.class)
                .addRow("A", 10).addRow("A", 20).addRow("A", 30)
                .build());

        assertEquals(20.0, plotted(chart).getMedianValue("Granite", "A").doubleValue());
    }

    @Test
    void dataWithNullsIsRejected() {
        PMIBoxWhiskerChart chart = new PMIBoxWhiskerChart();
        // Captures whatever data the new chart starts with, so the assertion can show that the
        // null-containing dataset did not replace it.
        Dataset before = chart.getData();
        chart.setData(DatasetBuilder.newBuilder().colNames("Lot", "Granite").colTypes(String.class, Integer.class)
                .addRow("A", null).build());
        assertSame(before, chart.getData());
    }
}
