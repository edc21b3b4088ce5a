/*
 * Checks that PMIGanttChart turns rows of task name, start, end and percent complete into a
 * JFreeChart task collection. Each task becomes a column of one series, and whole percents become
 * fractions. Rows without both dates are left out, an end earlier than its start is handled, and
 * progress above 100 is capped.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.util.Date;

import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PMIGanttChartTest {

    /**
     * Runs once, before any test in the class builds a chart.
     */
    @BeforeAll
    static void client() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }

    private static final long DAY = 24L * 3600 * 1000;
    private static final long T0 = 1_700_000_000_000L;

    /**
     * Builds a four-column task dataset with the given rows in order; progress is a whole-number
     * percent.
     */
    private static Dataset tasks(Object[]... rows) {
        DatasetBuilder b = DatasetBuilder.newBuilder().colNames("Task", "Start", "End", "Complete")
                .colTypes(String.class, Date.class, Date.class, Integer.class);
        for (Object[] row : rows) {
            b.addRow(row);
        }
        return b.build();
    }

    private static TaskSeriesCollection plotted(PMIGanttChart chart) {
        return (TaskSeriesCollection) chart.getChart().getCategoryPlot().getDataset();
    }

    @Test
    void placesEachTaskFromItsStartToItsEndWithItsProgress() {
        PMIGanttChart chart = new PMIGanttChart();
        // Design runs from day 0 to 5 at 100 %, and Build from day 5 to 15 at 40 %. In series 0,
        // column 1 is Build, spanning T0 + 5 days to T0 + 15 days with 0.4 complete.
        chart.setData(tasks(
                new Object[]{"Design", new Date(T0), new Date(T0 + 5 * DAY), 100},
                new Object[]{"Build", new Date(T0 + 5 * DAY), new Date(T0 + 15 * DAY), 40}));

        TaskSeriesCollection plotted = plotted(chart);
        assertEquals(2, plotted.getColumnCount());
        assertEquals("Build", plotted.getColumnKey(1));
        assertEquals(T0 + 5 * DAY, plotted.getStartValue(0, 1).longValue());
        assertEquals(T0 + 15 * DAY, plotted.getEndValue(0, 1).longValue());
        assertEquals(0.4, plotted.getPercentComplete(0, 1).doubleValue(), 1e-9);
    }

    @Test
    void skipsTasksWithoutDatesAndClampsProgress() {
        PMIGanttChart chart = new PMIGanttChart();
        // "Open" has no end date, so only "Late" is plotted. Its end lies three days before its
        // start, and its 150 % progress is capped at 1.0. The duration's start is the earlier
        // date, T0.
        chart.setData(tasks(
                new Object[]{"Open", new Date(T0), null, 10},
                new Object[]{"Late", new Date(T0 + 3 * DAY), new Date(T0), 150}));

        TaskSeriesCollection plotted = plotted(chart);
        assertEquals(1, plotted.getColumnCount());
        Task late = plotted.getSeries(0).get(0);
        assertEquals(T0, late.getDuration().getStart().getTime(), "an end before the start spans the same days");
        assertEquals(1.0, late.getPercentComplete(), 1e-9);
    }
}
