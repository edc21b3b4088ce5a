/*
 * Builds a project Gantt chart from a Dataset and shows it through the chart panel it extends.
 * Each setter stores its field and calls updateChart, which turns the rows into tasks through
 * createTasks and isValid, then builds new axes, a new renderer, plot and chart, and replaces the
 * panel's chart. Stored titles and task names are translated only while the chart is built, so
 * localeChanged rebuilds the chart to pick up a new language. setPlotBackground is the one setter
 * that changes the current plot in place instead of rebuilding.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.chart.AutoTickDisplayDateAxis;
import com.garvozo.factorypmi.application.components.chart.PMIChartPanel;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.labels.IntervalCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.GanttRenderer;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;

/**
 * A chart of the tasks of a project, each a bar from its start to its end date, split into the
 * part that is complete and the part that remains.
 * <p>
 * The data has one row per task: column 0 the task name, column 1 its start date, column 2 its end
 * date and, optionally, column 3 the percentage (0 to 100) of the task that is complete.
 */
public class PMIGanttChart extends PMIChartPanel implements LocaleListener, DesignerInitializable {

    /**
     * Only the chart handed to the superclass before the first updateChart call. Its collection is
     * empty, and the constructor replaces it straight away.
     */
    private static final JFreeChart DEFAULT_CHART =
            ChartFactory.createGanttChart("Gantt Chart", "Task", "Date", new TaskSeriesCollection(), false, true, false);

    /**
     * Every task goes into this one series, so series index 0 in the renderer covers all bars.
     */
    private static final String SERIES_KEY = "Tasks";

    /**
     * Stored untranslated; getTitle translates the text each time the chart is rebuilt.
     */
    String title = "";
    String taskAxisTitle = "Task";
    String dateAxisTitle = "Date";
    Color taskColor = new Color(0, 0, 255);
    Color completeColor = new Color(0, 200, 0);
    Color incompleteColor = Color.red;
    Color plotBackground = Color.white;
    boolean tooltips = true;
    Font titleFont = JFreeChart.DEFAULT_TITLE_FONT;
    Font axisLabelFont = new Font(Font.DIALOG, Font.PLAIN, 12);
    Font axisTickLabelFont = new Font(Font.DIALOG, Font.PLAIN, 10);

    /**
     * May be null, in which case the chart shows no tasks.
     */
    Dataset data;

    public PMIGanttChart() {
        super(DEFAULT_CHART);
        setPreferredSize(new Dimension(400, 250));
        // Replaces DEFAULT_CHART with a chart built from the field defaults. With no data yet, it
        // has no tasks.
        updateChart();
    }

    /**
     * Example tasks for a component dropped in the designer.
     */
    public void initialize() {
        // Starts at midnight today. Each task starts where the previous one ended, so the example
        // runs Design from day 0 to 5, Build from 5 to 15, Test from 15 to 21 and Deploy from 21
        // to 23.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        DatasetBuilder builder = DatasetBuilder.newBuilder();
        builder.colNames(new String[]{"Task", "Start", "End", "Complete"});
        builder.colTypes(new Class[]{String.class, Date.class, Date.class, Integer.class});

        String[] names = {"Design", "Build", "Test", "Deploy"};
        int[] days = {5, 10, 6, 2};
        int[] done = {100, 60, 10, 0};
        for (int i = 0; i < names.length; i++) {
            Date start = cal.getTime();
            cal.add(Calendar.DAY_OF_MONTH, days[i]);
            builder.addRow(new Object[]{names[i], start, cal.getTime(), done[i]});
        }
        // Goes through setData so the chart is rebuilt and a data property change is fired.
        setData(builder.build());
    }

    /**
     * Checks the column types; an invalid dataset is reported and charted as no tasks.
     */
    private boolean isValid(Dataset ds) {
        // Every failed check shows an error through ErrorUtil and returns false. createTasks then
        // charts an empty series instead of throwing on a bad cast.
        if (ds.getColumnCount() < 3) {
            ErrorUtil.showError("<HTML>Invalid Gantt chart dataset.<BR>It needs the columns task, start date and "
                    + "end date, and optionally percent complete.");
            return false;
        }
        // Columns 1 and 2 must hold Date or a subclass of it.
        for (int c = 1; c <= 2; c++) {
            if (!Date.class.isAssignableFrom(ds.getColumnType(c))) {
                ErrorUtil.showError("<HTML>Invalid Gantt chart dataset.<BR>Column '<code>" + ds.getColumnName(c)
                        + "</code>' is not a date column.");
                return false;
            }
        }
        // Column 3 is checked only when it exists, because the percentage is optional.
        if (ds.getColumnCount() > 3 && !TypeUtilities.isProperNumber(ds.getColumnType(3))) {
            ErrorUtil.showError("<HTML>Invalid Gantt chart dataset.<BR>Column '<code>" + ds.getColumnName(3)
                    + "</code>' is not numeric.");
            return false;
        }
        return true;
    }

    /**
     * The tasks of the data, in row order. Rows without a start or end date are left out; a null
     * name becomes the empty string, and the complete percentage is clamped to 0..100.
     */
    protected TaskSeriesCollection createTasks() {
        TaskSeries series = new TaskSeries(SERIES_KEY);
        if (data != null && isValid(data)) {
            for (int r = 0; r < data.getRowCount(); r++) {
                Object name = data.getValueAt(r, 0);
                // These casts depend on isValid having already checked the types of columns 1 and
                // 2.
                Date start = (Date) data.getValueAt(r, 1);
                Date end = (Date) data.getValueAt(r, 2);
                // A row with a missing date is dropped without any error message.
                if (start == null || end == null) {
                    continue;
                }
                String key = name == null ? "" : TranslationUtils.t(this, name.toString());
                // A task ending before it starts is drawn over the same span the other way round.
                Task task = end.before(start) ? new Task(key, end, start) : new Task(key, start, end);
                if (data.getColumnCount() > 3) {
                    Object pct = data.getValueAt(r, 3);
                    if (pct instanceof Number) {
                        // The value is clamped and then scaled to a fraction. For example, 60
                        // gives 0.6, 150 gives 1.0 and -5 gives 0. A null or non-numeric cell
                        // leaves the task with no percentage set.
                        double p = Math.max(0, Math.min(100, ((Number) pct).doubleValue()));
                        task.setPercentComplete(p / 100d);
                    }
                }
                series.add(task);
            }
        }
        // Holds the one series even when that series is empty, so the plot always has a series 0.
        TaskSeriesCollection tasks = new TaskSeriesCollection();
        tasks.add(series);
        return tasks;
    }

    /**
     * Each call builds every chart object from scratch, so a setter only needs to store its field.
     * A turned-off tooltip generator does not carry over, because the renderer is new each time.
     */
    private synchronized void updateChart() {
        TaskSeriesCollection tasks = createTasks();

        CategoryAxis taskAxis = new CategoryAxis(getTaskAxisTitle());
        AutoTickDisplayDateAxis dateAxis = new AutoTickDisplayDateAxis(getDateAxisTitle());
        dateAxis.setDisplayDayInTitle(false);
        for (Axis axis : new Axis[]{taskAxis, dateAxis}) {
            axis.setLabelFont(axisLabelFont);
            axis.setTickLabelFont(axisTickLabelFont);
        }

        GanttRenderer renderer = new GanttRenderer();
        // Series 0 is the only series, so this colour applies to every task bar.
        renderer.setSeriesPaint(0, taskColor);
        renderer.setCompletePaint(completeColor);
        renderer.setIncompletePaint(incompleteColor);
        if (tooltips) {
            renderer.setBaseToolTipGenerator(new IntervalCategoryToolTipGenerator(
                    IntervalCategoryToolTipGenerator.DEFAULT_TOOL_TIP_FORMAT_STRING, DateFormat.getDateTimeInstance()));
        }

        // With the horizontal orientation, tasks are listed down the side and dates run across the
        // chart.
        CategoryPlot plot = new CategoryPlot(tasks, taskAxis, dateAxis, renderer);
        plot.setOrientation(PlotOrientation.HORIZONTAL);
        plot.setBackgroundPaint(plotBackground);

        JFreeChart chart = new JFreeChart(getTitle(), titleFont, plot, false);
        // The chart background is left unpainted and isOpaque returns false, so whatever lies
        // behind the component shows through around the plot.
        chart.setBackgroundPaint(null);
        setChart(chart);
        setPopupMenu(createPopupMenu(false, true, true, true));
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public void localeChanged(Locale newLocale) {
        // The superclass is notified first, then the chart is rebuilt so the translated titles and
        // task names follow the new locale.
        super.localeChanged(newLocale);
        updateChart();
    }

    public Dataset getData() {
        return data;
    }

    public void setData(Dataset data) {
        Dataset old = this.data;
        this.data = data;
        // The chart is rebuilt before the event fires, so listeners already see the new chart.
        updateChart();
        firePropertyChange("data", old, data);
    }

    public String getTitle() {
        return TranslationUtils.t(this, title);
    }

    public void setTitle(String title) {
        this.title = title;
        updateChart();
    }

    public String getTaskAxisTitle() {
        return TranslationUtils.t(this, taskAxisTitle);
    }

    public void setTaskAxisTitle(String taskAxisTitle) {
        this.taskAxisTitle = taskAxisTitle;
        updateChart();
    }

    public String getDateAxisTitle() {
        return TranslationUtils.t(this, dateAxisTitle);
    }

    public void setDateAxisTitle(String dateAxisTitle) {
        this.dateAxisTitle = dateAxisTitle;
        updateChart();
    }

    public Color getTaskColor() {
        return taskColor;
    }

    public void setTaskColor(Color taskColor) {
        this.taskColor = taskColor;
        updateChart();
    }

    public Color getCompleteColor() {
        return completeColor;
    }

    public void setCompleteColor(Color completeColor) {
        this.completeColor = completeColor;
        updateChart();
    }

    public Color getIncompleteColor() {
        return incompleteColor;
    }

    public void setIncompleteColor(Color incompleteColor) {
        this.incompleteColor = incompleteColor;
        updateChart();
    }

    public Color getPlotBackground() {
        return plotBackground;
    }

    public void setPlotBackground(Color plotBackground) {
        this.plotBackground = plotBackground;
        // Only the current plot is updated here, without a rebuild. Later rebuilds in updateChart
        // read the stored field, so the colour is kept.
        getChart().getPlot().setBackgroundPaint(plotBackground);
    }

    public boolean isTooltips() {
        return tooltips;
    }

    public void setTooltips(boolean tooltips) {
        this.tooltips = tooltips;
        updateChart();
    }

    public Font getTitleFont() {
        return titleFont;
    }

    public void setTitleFont(Font titleFont) {
        this.titleFont = titleFont;
        updateChart();
    }

    public Font getAxisLabelFont() {
        return axisLabelFont;
    }

    public void setAxisLabelFont(Font axisLabelFont) {
        this.axisLabelFont = axisLabelFont;
        updateChart();
    }

    public Font getAxisTickLabelFont() {
        return axisTickLabelFont;
    }

    public void setAxisTickLabelFont(Font axisTickLabelFont) {
        this.axisTickLabelFont = axisTickLabelFont;
        updateChart();
    }
}
