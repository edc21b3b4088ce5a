/*
 * Chart component that turns a sorted map of named dataset properties into a JFreeChart, either a
 * category chart or an XY chart. Each enabled dataset is grouped by its subplot number, drawn with
 * its own renderer, and tied to X and Y axes looked up by name in the axis config maps. With more
 * than one subplot, the plots are merged into one combined plot that shares either the domain axis
 * or the range axis. Setters that change structure call createChart to rebuild, and
 * createChartImpl runs a configureChart extension function on each new chart. Value updates and
 * series toggles instead find the dataset's subplot position and index and fire a change on that
 * dataset, while clicks on data items, when selection is enabled, set a text description and draw
 * an outline.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.chart.AxisConfig;
import com.garvozo.factorypmi.application.components.chart.DataSetDescriptor;
import com.garvozo.factorypmi.application.components.chart.DateAxisConfig;
import com.garvozo.factorypmi.application.components.chart.NumberAxisConfig;
import com.garvozo.factorypmi.application.components.chart.PMILineChartPanel;
import com.garvozo.factorypmi.application.components.chart.PlotProperties;
import com.garvozo.factorypmi.application.components.chart.runtime.AutoAnnotateXYPlot;
import com.garvozo.factorypmi.application.components.chart.runtime.CategoryDataSet;
import com.garvozo.factorypmi.application.components.chart.runtime.XYNumericDataSet;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.gateway_interface.OptimizedDataSet;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ScientificNumberFormat;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.model.XTraceAction;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.LegendItemEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CombinedRangeCategoryPlot;
import org.jfree.chart.plot.CombinedRangeXYPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.DefaultCategoryItemRenderer;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Holds the chart's configuration (datasets, axis configs, per-subplot properties, orientation,
 * combine mode) and rebuilds the JFreeChart from it. It also acts as a dynamic property provider,
 * so each dataset is exposed as a bindable property keyed by name.
 */
public class PMIChart extends PMILineChartPanel
        implements MutableDynamicPropertyProvider, DesignerInitializable, ExtensibleComponent, LocaleListener {
    /**
     * Key under which the constructor stores the initial date X axis config; setDynamicProps may
     * assign it to datasets that arrive without axis names.
     */
    public static final String DEFAULT_X_AXIS_NAME = "Default X Axis";
    public static final String DEFAULT_Y_AXIS_NAME = "Default Y Axis";

    /**
     * The two chart types handled by the switches in this class; any other value makes
     * createChartImpl return null and entityToString return an empty string.
     */
    public static final int CHART_CATEGORY = 0;
    public static final int CHART_XY = 2;

    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;

    /**
     * Chosen by subplotMode and only consulted when two or more subplots are built; with a single
     * subplot neither mode has any effect.
     */
    public static final int SHARED_DOMAIN = 0;
    public static final int SHARED_RANGE = 1;

    /**
     * The chartType, one of {@link PMIChart#CHART_CATEGORY} or {@link PMIChart#CHART_XY}.
     */
    int chartType = CHART_XY;
    /**
     * Passed unchanged into each CategoryDataSet built for a category chart; XY charts ignore it.
     */
    int extractOrder = 0;
    /**
     * Indicates whether the chart has a horizontal or vertical orientation.
     */
    int orientation = ORIENTATION_VERTICAL;
    /**
     * The way datasets are shared on combine plots.
     */
    int subplotMode = SHARED_DOMAIN;

    /**
     * The dynamic property descriptors, one per dataset.
     */
    protected TreeMap<String, DynamicPropertyDescriptor> dynamicProps;

    /**
     * Axis configs keyed by name, and datasets refer to them through their X and Y axis names.
     * Building a chart fails, returning null, when a dataset names an axis that has no entry here.
     */
    protected HashMap<String, AxisConfig> xAxes;
    protected HashMap<String, AxisConfig> yAxes;
    /**
     * Per-subplot settings, where subplot number n reads entry n - 1. A subplot whose number is
     * beyond the list size keeps weight 1 and the default background.
     */
    protected List<PlotProperties> plotProperties;

    protected Color selectionHighlightColor = Color.YELLOW;
    protected float selectionHighlightWidth = 2;

    /**
     * The entity last clicked while selection was enabled; paintComponent outlines its area, and
     * null means nothing is highlighted.
     */
    protected ChartEntity selectedEntity = null;
    protected boolean selectionEnabled = false;
    /**
     * Text form of the selected entity as produced by entityToString, or the empty string when
     * nothing is selected; changes are published as the "selectedData" bound property.
     */
    protected String selectedData = "";

    private LoggerEx log = VisionModule.getLogger("ClassicChart");

    /**
     * Starts with one date X axis, one numeric Y axis and properties for subplot 1, so a chart can
     * be built as soon as datasets are supplied.
     */
    public PMIChart() {
        super();

        // Default axes
        xAxes = new HashMap<>(2);
        // The HashMaps are sized for two entries, but one axis of each kind is all that exists
        // until setXAxes or setYAxes replaces them.
        xAxes.put(DEFAULT_X_AXIS_NAME, new DateAxisConfig());
        xAxes.get(DEFAULT_X_AXIS_NAME).setLabel("Date");

        yAxes = new HashMap<>(2);
        yAxes.put(DEFAULT_Y_AXIS_NAME, new NumberAxisConfig());
        yAxes.get(DEFAULT_Y_AXIS_NAME).setLabel("Value");

        plotProperties = new ArrayList<>(3);
        plotProperties.add(new PlotProperties());

        // Set a default size
        setPreferredSize(new Dimension(371, 296));
        // Tell the layout not to scale our fonts.
        putClientProperty("FPMILayout.disableFontScale", true);

        // dynamicProps is still null here, so createXYChart returns null; the call mainly installs
        // the XY popup menu and records the chart type.
        setChartType(CHART_XY);

        // Click handling turns the clicked entity into selection state; mouse movement is ignored.
        addChartMouseListener(new ChartMouseListener() {
            public void chartMouseClicked(ChartMouseEvent event) {
                if (selectionEnabled) // only do things if user has enabled selection
                {
                    ChartEntity entity = event.getEntity();

                    // Legend clicks are skipped, so clicking a legend item leaves the previous
                    // selection in place. Clicks on empty plot area or axes still pass through and
                    // produce an empty selectedData string.
                    if (!(entity instanceof LegendItemEntity)) {
                        setSelectedData(entityToString(entity));
                        setSelectedEntity(entity);
                    }
                }
            }

            public void chartMouseMoved(ChartMouseEvent event) {
            }
        });
    }

    /**
     * Gets the color used to draw the selection highlight.
     */
    public Color getSelectionHighlightColor() {
        return selectionHighlightColor;
    }

    /**
     * Sets the color used to draw the selection highlight.
     */
    public void setSelectionHighlightColor(Color selectionHighlightColor) {
        this.selectionHighlightColor = selectionHighlightColor;
    }

    /**
     * Gets the width of the selection highlight.
     */
    public float getSelectionHighlightWidth() {
        return selectionHighlightWidth;
    }

    /**
     * Sets the width of the selection highlight.
     */
    public void setSelectionHighlightWidth(float selectionHighlightWidth) {
        this.selectionHighlightWidth = selectionHighlightWidth;
    }

    protected ChartEntity getSelectedEntity() {
        return selectedEntity;
    }

    /**
     * Repaints only when the entity actually changes, compared with TypeUtilities.equals, so
     * repeated clicks on the same item don't trigger extra painting.
     */
    protected void setSelectedEntity(ChartEntity selectedEntity) {
        ChartEntity oldEntity = this.selectedEntity;
        this.selectedEntity = selectedEntity;

        if (!TypeUtilities.equals(oldEntity, selectedEntity))
            repaint();
    }

    /**
     * Clear any selected data.
     */
    public void clearSelection() {
        // Clears the text first, firing its property change, then drops the entity, which repaints
        // if one was highlighted.
        setSelectedData("");
        setSelectedEntity(null);
    }

    /**
     * Gets whether chart selection is enabled.
     */
    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    /**
     * Enables data selection.
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        // Turning selection off also clears any existing selection, so no stale highlight or
        // selectedData value remains while selection is disabled.
        this.selectionEnabled = selectionEnabled;
        if (!selectionEnabled)
            clearSelection();
    }

    /**
     * Gets the selected data.
     */
    public String getSelectedData() {
        return selectedData;
    }

    /**
     * Sets the selected data.
     */
    public void setSelectedData(String selectedData) {
        // Swing's firePropertyChange skips notification when old and new values are equal and
        // non-null, so reselecting an item with the same description notifies no listener.
        String old = this.selectedData;
        this.selectedData = selectedData;
        firePropertyChange("selectedData", old, selectedData);
    }

    @Override
    public void localeChanged(Locale newLocale) {
        // setChartType with the current type rebuilds the popup menu and the chart, which
        // recreates the axes under the new locale. Failures are only logged at debug level, so the
        // superclass locale handling below still runs.
        try {
            // regenerate the axes with the new locale
            setChartType(chartType);
        } catch (Exception e) {
            log.debug("Error reloading chart: ", e);
        }
        super.localeChanged(newLocale);
    }

    /**
     * Converts a ChartEntity to a string of Dataset, Series Info, and other Chart Info if the
     * selected entity is a data item.  Returns the empty string otherwise.
     */
    public String entityToString(ChartEntity entity) {
        // Output formats are "datasetName;columnKey;rowKey;value" for category items and
        // "datasetName;seriesKey;x;y" for XY items. For example, an XY point in series "Process
        // Temp" at y = 62 gives "<dataset>;Process Temp;<date>;62".
        StringBuilder sb = new StringBuilder();

        if (entity != null) {
            switch (chartType) {
                case CHART_CATEGORY: {
                    // Clicks on anything other than a data item in a category chart yield an
                    // empty string.
                    if (entity instanceof CategoryItemEntity) {
                        CategoryItemEntity ce = (CategoryItemEntity) entity;
                        // The cast assumes every category dataset on the chart is a
                        // CategoryDataSet, which holds because createCategoryChart only installs
                        // that type.
                        CategoryDataSet cds = (CategoryDataSet) ce.getDataset();
                        Comparable colKey = ce.getColumnKey();
                        Comparable rowKey = ce.getRowKey();

                        sb.append(cds.getName()).append(";");
                        sb.append(colKey).append(";");
                        sb.append(rowKey).append(";");
                        sb.append(cds.getValue(rowKey, colKey));
                    }
                    break;
                }

                case CHART_XY: {
                    if (entity instanceof XYItemEntity) {
                        XYItemEntity xye = (XYItemEntity) entity;
                        int series = xye.getSeriesIndex();
                        int item = xye.getItem();

                        XYDataset xyds = xye.getDataset();
                        // The dataset's toString is used as its name in the output text.
                        String dsName = xyds.toString();
                        Comparable seriesKey = xyds.getSeriesKey(series);
                        double xVal = xyds.getXValue(series, item);
                        String xValStr;
                        // An X value below _MINDATE is printed as a plain number. Larger values
                        // are treated as epoch milliseconds and printed as a Date, so time-based
                        // and purely numeric X axes both read sensibly.
                        if (xVal < _MINDATE)
                            xValStr = TypeUtilities.toString(xVal);
                        else
                            xValStr = TypeUtilities.toString(new Date((long) xVal));
                        String yVal = TypeUtilities.toString(xyds.getY(series, item));

                        sb.append(dsName).append(";");
                        sb.append(seriesKey).append(";");
                        sb.append(xValStr).append(";");
                        sb.append(yVal);
                    }
                    break;
                }
            }
        }

        return sb.toString();
    }

    /**
     * Draws the chart first, then outlines the selected entity on top, so the highlight always
     * sits above the plot contents.
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (selectionEnabled && selectedEntity != null) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setStroke(new BasicStroke(selectionHighlightWidth));
            g2d.setColor(selectionHighlightColor);

            // Shifts the origin by the border insets so the entity area is drawn in the chart's
            // own coordinate space, then shifts back so the Graphics origin is left as it was.
            Insets i = getInsets();
            g2d.translate(i.left, i.top);
            g2d.draw(selectedEntity.getArea());
            g2d.translate(-i.left, -i.top);
        }
    }

    /**
     * When the parent is a VisionContainer, the rename is offered as a vetoable "name" change
     * first. A veto leaves the old name in place; without such a parent the name is set directly.
     */
    @Override
    public void setName(String newName) {
        String oldName = getName();

        if (getParent() != null && getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer) getParent();

            try {
                //got the vision container; fire vetoableChange and setName
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            } catch (PropertyVetoException vetoed) {
                //vetoableChange was vetoed; no name change
                return;
            }

            super.setName(newName);
        } else {
            //no vision container; just setName
            super.setName(newName);
        }
    }

    /**
     * Fills the chart with sample data: 200 hourly rows ending at the current hour, with two
     * integer columns that random-walk from 60 and 40.
     */
    public void initialize() {
        final int ROWS = 200;

        DatasetBuilder builder = DatasetBuilder.newBuilder();

        builder.colNames(new String[]{"t_stamp", "Process Temp", "Output Temp"});
        builder.colTypes(new Class[]{Date.class, Integer.class, Integer.class});

        Calendar calendar = Calendar.getInstance();

        // Moving back 200 hours before the loop, then forward one hour per row, makes the last row
        // fall on the current time.
        calendar.add(Calendar.HOUR, -1 * ROWS);

        Random rand = new Random();

        int c1Val = 60;
        int c2Val = 40;

        for (int i = 0; i < ROWS; i++) {
            // nextInt(11) - 5 gives a step from -5 to +5, for example 60 + (7 - 5) = 62. Math.abs
            // keeps a value that would step below zero non-negative, so -3 becomes 3.
            c1Val = Math.abs(c1Val + (rand.nextInt(11) - 5));
            c2Val = Math.abs(c2Val + (rand.nextInt(11) - 5));

            builder.addRow(new Object[]{calendar.getTime(), c1Val, c2Val});

            // Add 1 hour
            calendar.add(Calendar.HOUR, 1);
        }

        // The sample goes in as a plain DynamicPropertyDescriptor; setDynamicProps wraps it into a
        // DataSetDescriptor bound to the default axes and rebuilds the chart.
        TreeMap<String, DynamicPropertyDescriptor> map = new TreeMap<>();

        map.put("Data",
                new DynamicPropertyDescriptor("Data", "Default DataSet", Dataset.class, builder.build()));

        setDynamicProps(map);
    }

    /**
     * Script extension functions keyed by name; createChartImpl and onStartup use the
     * "configureChart" entry to adjust each chart after it is built.
     */
    Map<String, ExtensionFunction> extensionFunctions = null;

    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    /**
     * Rebuilds immediately so a changed configureChart function is applied to a fresh chart.
     */
    public void setExtensionFunctions(Map<String, ExtensionFunction> x) {
        extensionFunctions = x;
        createChart();
    }

    /**
     * Chart creation and setup
     */
    protected JFreeChart createChartImpl() {
        // Builds the chart for the current type, then lets the configureChart extension modify it.
        // A null result from either builder (no datasets shown, or a bad axis) skips the
        // extension.
        JFreeChart chart = null;

        switch (chartType) {
            case CHART_CATEGORY:
                chart = createCategoryChart();
                break;

            case CHART_XY:
                chart = createXYChart();
                break;
        }

        if (chart != null) {
            ExtensionFunction.invoke(this, log, "configureChart", Void.class, null, chart);
        }
        return chart;
    }

    /**
     * Runs configureChart again on the chart that already exists at startup, since it may have
     * been built before the extension functions could run.
     */
    @Override
    protected void onStartup() {
        super.onStartup();
        if (getChart() != null) {
            ExtensionFunction.invoke(this, log, "configureChart", Void.class, null, getChart());
        }
    }

    /**
     * Working state for one subplot during a build: its subplot number, the datasets assigned to
     * it, the axes created for it (by name), and the plot made by initPlot.
     */
    private abstract class PlotScratch {
        int number;
        Map<String, AxisNumber> yAxes;
        Map<String, AxisNumber> xAxes;
        List<DataSetDescriptor> datasets;
        Plot plot;

        /**
         * The axis maps are used as per-subplot caches by createXYChart; createCategoryChart keeps
         * its own chart-wide maps instead.
         */
        PlotScratch(int number) {
            this.number = number;
            yAxes = new HashMap<>(8);
            xAxes = new HashMap<>(8);
            datasets = new ArrayList<>(4);
        }

        void addDataset(DataSetDescriptor desc) {
            datasets.add(desc);
        }

        abstract void initPlot(int plotIdx, int plotCount);
    }

    private class XYPlotScratch extends PlotScratch {
        XYPlotScratch(int number) {
            super(number);
        }

        /**
         * Index and count tell the AutoAnnotateXYPlot its position among the subplots; the
         * XTraceAction is built against the chart current at build time.
         */
        @Override
        void initPlot(int plotIdx, int plotCount) {
            plot = new AutoAnnotateXYPlot(plotIdx, plotCount, new XTraceAction(PMIChart.this, getChart(), log));

            ((XYPlot) plot).setOrientation(getPlotOrientation());
            plot.setBackgroundPaint(plotBackground);
            ((AutoAnnotateXYPlot) plot).setAnnotationFont(getFont().deriveFont(getFont().getSize2D() - 2));
        }
    }

    /**
     * Set only by createXYChart; a category build fills a local array instead, so this field keeps
     * whatever the last XY build stored.
     */
    private AutoAnnotateXYPlot[] plots = null;

    @Override
    protected AutoAnnotateXYPlot[] getPlots() {
        return plots;
    }

    /*
     *  Setup a JFreeChart with a single plot, or a combined plot according to subplotMode
     */
    private JFreeChart createCategoryChart() {
        // Returns null while no dataset properties are set, for example during construction.
        if (dynamicProps == null) {
            return null;
        }

        Iterator<DynamicPropertyDescriptor> dataSets = dynamicProps.values().iterator();

        // These caches cover the whole chart, unlike the per-subplot caches used for XY charts, so
        // axis numbers count across all subplots and an axis object named by datasets in several
        // subplots is shared.
        Map<String, AxisNumber> xAxes = new HashMap<>();
        Map<String, AxisNumber> yAxes = new HashMap<>();

        // Keyed by subplot number, so iterating values visits subplots in ascending number order,
        // and that order decides their position in a combined plot.
        TreeMap<Integer, CategoryPlotScratch> subplots = new TreeMap<>();

        while (dataSets.hasNext()) {
            DataSetDescriptor desc = (DataSetDescriptor) dataSets.next();
            // Disabled datasets are skipped entirely, so a subplot whose datasets are all disabled
            // is never built.
            if (!shouldDatasetBeShown(desc))
                continue;
            int num = desc.getSubplotNumber();

            if (!subplots.containsKey(num))
                subplots.put(num, new CategoryPlotScratch(num));

            subplots.get(num).addDataset(desc);
        }

        // Complete the plots..
        int numSubPlots = subplots.size();
        for (PlotScratch plot : subplots.values()) {
            // Category plots don't use the index and count, so dummy values are passed.
            plot.initPlot(-1, -1);
        }

        // No enabled datasets means no chart.
        if (numSubPlots == 0)
            return null;


        // This array is local and shadows the XY plots field, so it doesn't change what getPlots
        // returns.
        CategoryPlot[] plots = new CategoryPlot[numSubPlots];
        int idx = 0;
        for (CategoryPlotScratch scratch : subplots.values()) {
            plots[idx++] = (CategoryPlot) scratch.plot;
        }


        // Both flags stay false with a single subplot, so each dataset then gets its own numbered
        // axis slot.
        boolean combineDomain = numSubPlots > 1 && subplotMode == SHARED_DOMAIN;
        boolean combineRange = numSubPlots > 1 && subplotMode == SHARED_RANGE;

        // The axis shared by all subplots when they are combined
        Axis combinedAxis = null;
        AxisLocation combinedAxisLocation = null;

        // Every dataset needs to be placed in one category plot
        for (PlotScratch subplot : subplots.values()) {
            CategoryPlot plot = (CategoryPlot) subplot.plot;
            for (int dsIndex = 0; dsIndex < subplot.datasets.size(); dsIndex++) {
                DataSetDescriptor desc = (DataSetDescriptor) subplot.datasets.get(dsIndex);

                CategoryDataset ds = new CategoryDataSet(desc, extractOrder);
                plot.setDataset(dsIndex, ds);

                // Get renderer
                Object renderer;
                try {
                    // The renderer factory may return an XY renderer; the cast catches that,
                    // reports it, and falls back to a default category renderer so the chart still
                    // builds.
                    renderer = (CategoryItemRenderer) desc.getRenderer().createRenderer();
                } catch (ClassCastException ex) {
                    ErrorUtil.showError("Invalid renderer type for dataset \"" + desc.getName() +
                            "\" on chart \"" + getName() + "\". Please use category renderer.");
                    renderer = new DefaultCategoryItemRenderer();
                }
                // Format fields {0}, {1} and {2} are the series, the category and the value, with
                // the value formatted by the component's scientific number format.
                if (tooltips) {
                    ((CategoryItemRenderer) renderer).setBaseToolTipGenerator(
                            new StandardCategoryToolTipGenerator("({0}, {1}) = {2}", getScientificNumberFormat()));
                }

                plot.setRenderer(dsIndex, (CategoryItemRenderer) renderer);

                // =============================================================================
                // X Axis setup
                AxisNumber xAxis = getAxis(desc.getXAxisName(), xAxes, PMIChart.this.xAxes, CategoryAxis.class);
                if (xAxis == null)
                    return null;

                // In shared-domain mode each dataset's X axis overwrites combinedAxis, so the last
                // dataset visited decides the shared axis and its location. The axis is also set
                // on the subplot itself.
                if (combineDomain) {
                    combinedAxis = xAxis.axis;
                    combinedAxisLocation = xAxis.location;
                    plot.setDomainAxis((CategoryAxis) combinedAxis);
                } else {
                    // Each distinct axis name gets its own slot, and the dataset is mapped to that
                    // slot; this is how one plot can show several domain axes.
                    plot.setDomainAxis(xAxis.number, (CategoryAxis) xAxis.axis);
                    // This combined with the xAxis.number above allows us to have multiple domain
                    // axes.
                    plot.setDomainAxisLocation(xAxis.number, xAxis.location);
                    // we map the dataset to which domain axis it will use
                    plot.mapDatasetToDomainAxis(dsIndex, xAxis.number);
                }

                // =============================================================================
                // Y Axis Setup
                AxisNumber yAxis = getAxis(desc.getYAxisName(), yAxes, PMIChart.this.yAxes, ValueAxis.class);
                if (yAxis == null)
                    return null;

                // Mirrors the X axis handling: in shared-range mode the last dataset's Y axis
                // becomes the shared range axis.
                if (combineRange) {
                    combinedAxis = yAxis.axis;
                    combinedAxisLocation = yAxis.location;
                    plot.setRangeAxis((ValueAxis) combinedAxis);
                } else {
                    plot.setRangeAxis(yAxis.number, (ValueAxis) yAxis.axis);
                    plot.setRangeAxisLocation(yAxis.number, yAxis.location);
                    plot.mapDatasetToRangeAxis(dsIndex, yAxis.number);
                }
            }
        }


        JFreeChart returnChart = null;
        // =================================================================================
        // Set up Chart

        if (numSubPlots > 1) {
            switch (subplotMode) {
                case SHARED_DOMAIN: {
                    // Add each plot to one combined domain plot
                    CombinedDomainCategoryPlot combinedDomain = new CombinedDomainCategoryPlot((CategoryAxis) combinedAxis);
                    combinedDomain.setDomainAxisLocation(combinedAxisLocation);
                    combinedDomain.setOrientation(getPlotOrientation());
                    for (PlotScratch subplot : subplots.values()) {
                        int weight = 1;

                        if (plotProperties != null && plotProperties.size() >= subplot.number) {
                            PlotProperties pp = plotProperties.get(subplot.number - 1);
                            if (pp.isOverrideBackground())
                                subplot.plot.setBackgroundPaint(pp.getBackground());
                            weight = pp.getWeight();
                        }
                        combinedDomain.add((CategoryPlot) subplot.plot, weight);
                    }
                    returnChart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, combinedDomain, legend);
                    break;
                }

                case SHARED_RANGE: {
                    // Add each subplot to one combined range plot
                    CombinedRangeCategoryPlot combinedRange = new CombinedRangeCategoryPlot((ValueAxis) combinedAxis);
                    combinedRange.setRangeAxisLocation(combinedAxisLocation);
                    combinedRange.setOrientation(getPlotOrientation());
                    for (PlotScratch subplot : subplots.values()) {
                        int weight = 1;

                        if (plotProperties != null && plotProperties.size() >= subplot.number) {
                            PlotProperties pp = plotProperties.get(subplot.number - 1);
                            if (pp.isOverrideBackground())
                                subplot.plot.setBackgroundPaint(pp.getBackground());
                            weight = pp.getWeight();
                        }
                        combinedRange.add((CategoryPlot) subplot.plot, weight);
                    }
                    returnChart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, combinedRange, legend);
                    break;
                }
            }
        } else {
            // Exactly one subplot exists here, since zero returned earlier. Its weight is not
            // used, but a background override still applies.
            PlotScratch subplot = subplots.values().iterator().next();
            if (plotProperties != null && plotProperties.size() >= subplot.number) {
                PlotProperties pp = plotProperties.get(subplot.number - 1);
                if (pp.isOverrideBackground())
                    subplot.plot.setBackgroundPaint(pp.getBackground());
            }
            returnChart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, subplot.plot, legend);
        }

        return returnChart;
    }

    private class CategoryPlotScratch extends PlotScratch {

        CategoryPlotScratch(int number) {
            super(number);
        }

        @Override
        void initPlot(int plotIdx, int plotCount) {
            plot = new CategoryPlot();
            ((CategoryPlot) plot).setOrientation(getPlotOrientation());
            plot.setBackgroundPaint(plotBackground);
        }
    }

    /**
     * Same flow as the category build, but with XY plots, per-subplot axis caches, and the built
     * plots stored in the plots field.
     */
    private JFreeChart createXYChart() {
        if (dynamicProps == null)
            return null;

        Iterator<DynamicPropertyDescriptor> dataSets = dynamicProps.values().iterator();

        //===========================================
        // Now assemble the XYPlots
        //---------------------------------------------------------------
        TreeMap<Integer, XYPlotScratch> subplots = new TreeMap<>();

        // Assemble the xy plots per subplot
        while (dataSets.hasNext()) {
            DataSetDescriptor desc = (DataSetDescriptor) dataSets.next();
            if (!shouldDatasetBeShown(desc))
                continue;
            int num = desc.getSubplotNumber();

            if (!subplots.containsKey(num))
                subplots.put(num, new XYPlotScratch(num));

            subplots.get(num).addDataset(desc);
        }

        // Complete the plots..
        int numSubPlots = subplots.size();
        // Each XY subplot learns its zero-based position and the total count, for example position
        // 1 of 3 for the second-lowest subplot number.
        int plotIdx = 0;
        for (PlotScratch plot : subplots.values()) {
            plot.initPlot(plotIdx++, numSubPlots);
        }

        if (numSubPlots == 0)
            return null;

        // Filled in ascending subplot number order, the same order in which the combined plot
        // receives the subplots.
        plots = new AutoAnnotateXYPlot[numSubPlots];
        int idx = 0;
        for (XYPlotScratch scratch : subplots.values()) {
            plots[idx++] = (AutoAnnotateXYPlot) scratch.plot;
        }
        //---------------------------------------------------------------

        boolean combineDomain = numSubPlots > 1 && subplotMode == SHARED_DOMAIN;
        boolean combineRange = numSubPlots > 1 && subplotMode == SHARED_RANGE;

        // The axis shared by all subplots when they are combined
        Axis combinedAxis = null;
        AxisLocation combinedAxisLocation = null;
        for (XYPlotScratch subplot : subplots.values()) {
            AutoAnnotateXYPlot plot = (AutoAnnotateXYPlot) subplot.plot;
            for (int dsIndex = 0; dsIndex < subplot.datasets.size(); dsIndex++) {
                DataSetDescriptor desc = (DataSetDescriptor) subplot.datasets.get(dsIndex);

                // XY datasets are built straight from the descriptor; extractOrder is not used
                // here.
                XYNumericDataSet ds = new XYNumericDataSet(desc);

                plot.setDataset(dsIndex, ds);

                // Get renderer
                Object renderer;
                try {
                    // A category renderer from the factory fails the cast and is replaced by a
                    // StandardXYItemRenderer after an error is shown.
                    renderer = (XYItemRenderer) desc.getRenderer().createRenderer();
                } catch (ClassCastException ex) {
                    ErrorUtil.showError("Invalid renderer type for dataset \"" + desc.getName() +
                            "\" on chart \"" + getName() + "\". Please use XY renderer.");
                    renderer = new StandardXYItemRenderer();
                }
                if (tooltips) {
                    // X values are formatted as numbers when the dataset's X axis config is
                    // numeric; otherwise, including when the axis name is unknown, they are
                    // formatted as dates.
                    AxisConfig axisType = xAxes.get(desc.getXAxisName());
                    if (axisType != null && axisType instanceof NumberAxisConfig) {
                        ((XYItemRenderer) renderer).setBaseToolTipGenerator(
                                new StandardXYToolTipGenerator("{0}: ({1}, {2})",
                                        ScientificNumberFormat.getShared(),
                                        getScientificNumberFormat()));
                    } else {
                        ((XYItemRenderer) renderer).setBaseToolTipGenerator(
                                new StandardXYToolTipGenerator("{0}: ({1}, {2})",
                                        DateFormat.getInstance(),
                                        getScientificNumberFormat()));
                    }
                }

                plot.setRenderer(dsIndex, (XYItemRenderer) renderer);

                // =============================================================================
                // X Axis setup
                AxisNumber xAxis = getAxis(desc.getXAxisName(), subplot.xAxes, xAxes, ValueAxis.class);
                if (xAxis == null)
                    return null;

                if (combineDomain) {
                    combinedAxis = xAxis.axis;
                    combinedAxisLocation = xAxis.location;
                    // In shared-domain mode the subplot keeps no domain axis of its own, since the
                    // combined plot supplies the one shared axis.
                    plot.setDomainAxis(null);
                } else {
                    // Only add each axis to the plot once
                    if (xAxis.isNew) {
                        plot.setDomainAxis(xAxis.number, (ValueAxis) xAxis.axis);
                        plot.setDomainAxisLocation(xAxis.number, xAxis.location);
                        xAxis.isNew = false;
                    }
                    plot.mapDatasetToDomainAxis(dsIndex, xAxis.number);
                }

                // =============================================================================
                // Y Axis Setup
                AxisNumber yAxis = getAxis(desc.getYAxisName(), subplot.yAxes, yAxes, ValueAxis.class);
                if (yAxis == null)
                    return null;

                if (combineRange) {
                    combinedAxis = yAxis.axis;
                    combinedAxisLocation = yAxis.location;
                    // In shared-range mode the subplot keeps no range axis of its own; the
                    // combined plot provides it.
                    plot.setRangeAxis(null);
                } else {
                    if (yAxis.isNew) {
                        plot.setRangeAxis(yAxis.number, (ValueAxis) yAxis.axis);
                        plot.setRangeAxisLocation(yAxis.number, yAxis.location);
                        yAxis.isNew = false;
                    }
                    plot.mapDatasetToRangeAxis(dsIndex, yAxis.number);
                }
            }
        }

        // =================================================================================
        // Set up Chart
        JFreeChart returnChart = null;

        if (numSubPlots > 1) {
            switch (subplotMode) {
                case SHARED_DOMAIN: {
                    // Add each plot to one combined domain plot
                    CombinedDomainXYPlot combinedDomain = new CombinedDomainXYPlot((ValueAxis) combinedAxis);
                    combinedDomain.setDomainAxisLocation(combinedAxisLocation);
                    combinedDomain.setOrientation(getPlotOrientation());
                    for (PlotScratch subplot : subplots.values()) {
                        int weight = 1;

                        if (plotProperties != null && plotProperties.size() >= subplot.number) {
                            PlotProperties pp = plotProperties.get(subplot.number - 1);
                            if (pp.isOverrideBackground())
                                subplot.plot.setBackgroundPaint(pp.getBackground());
                            weight = pp.getWeight();
                        }
                        combinedDomain.add((XYPlot) subplot.plot, weight);
                    }
                    returnChart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, combinedDomain, legend);
                    break;
                }

                case SHARED_RANGE: {
                    // Add each subplot to one combined range plot
                    CombinedRangeXYPlot combinedRange = new CombinedRangeXYPlot((ValueAxis) combinedAxis);
                    combinedRange.setRangeAxisLocation(combinedAxisLocation);
                    combinedRange.setOrientation(getPlotOrientation());
                    for (PlotScratch subplot : subplots.values()) {
                        int weight = 1;

                        if (plotProperties != null && plotProperties.size() >= subplot.number) {
                            PlotProperties pp = plotProperties.get(subplot.number - 1);
                            if (pp.isOverrideBackground())
                                subplot.plot.setBackgroundPaint(pp.getBackground());
                            weight = pp.getWeight();
                        }
                        combinedRange.add((XYPlot) subplot.plot, weight);
                    }
                    returnChart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, combinedRange, legend);
                    break;
                }
            }
        } else {
            PlotScratch subplot = subplots.values().iterator().next();
            if (plotProperties != null && plotProperties.size() >= subplot.number) {
                PlotProperties pp = plotProperties.get(subplot.number - 1);
                if (pp.isOverrideBackground())
                    subplot.plot.setBackgroundPaint(pp.getBackground());
            }
            returnChart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, subplot.plot, legend);
        }

        return returnChart;
    }

    /**
     * Returns the named axis from the cache, creating it from its config if it isn't cached yet.
     * Returns null if the axis is undefined, badly positioned or of the wrong type.
     */
    private AxisNumber getAxis(String name, Map<String, AxisNumber> cache, Map<String, AxisConfig> axisConfig, Class mustBeType) {
        AxisNumber axis = cache.get(name);

        if (axis == null) {
            AxisConfig config = axisConfig.get(name);
            if (config == null) {
                ErrorUtil.showError("Axis '" + name + "' not defined.");
                return null;
            }

            axis = new AxisNumber();
            axis.axis = config.createAxis();
            // Position codes 0 to 3 map to the four AxisLocation corners; any other code is
            // reported and rejected.
            switch (config.getPosition()) {

                case 0:
                    axis.location = AxisLocation.BOTTOM_OR_LEFT;
                    break;

                case 1:
                    axis.location = AxisLocation.BOTTOM_OR_RIGHT;
                    break;

                case 2:
                    axis.location = AxisLocation.TOP_OR_LEFT;
                    break;

                case 3:
                    axis.location = AxisLocation.TOP_OR_RIGHT;
                    break;

                default:
                    ErrorUtil.showError("Axis position '" + config.getPosition() + "' is not defined");
                    return null;
            }

            // Category charts need a CategoryAxis on the domain, and value axes elsewhere; a
            // config that creates another kind is rejected here.
            if (!mustBeType.isInstance(axis.axis)) {
                ErrorUtil.showError("<HTML><P>Axis '" + name + "' is the wrong type." +
                        "<P>It is a " + axis.axis.getClass().getSimpleName() +
                        " and it must be a " + mustBeType.getSimpleName());
                return null;
            }

            // The slot number is the count of axes already cached, so the first axis gets 0 and
            // the second 1. That is why numbers in an XY subplot start at 0 for each subplot.
            axis.number = cache.size();
            axis.isNew = true;
            cache.put(name, axis);
        }

        return axis;
    }

    // Quick helper class
    private class AxisNumber {
        public Axis axis;
        public int number;
        boolean isNew;
        public AxisLocation location;
    }

    /**
     * Returns the orientation of the plot.
     */
    private PlotOrientation getPlotOrientation() {
        // Any orientation value other than the two constants yields null.
        switch (orientation) {
            case ORIENTATION_HORIZONTAL:
                return PlotOrientation.HORIZONTAL;
            case ORIENTATION_VERTICAL:
                return PlotOrientation.VERTICAL;
            default:
                return null;
        }
    }

    /**
     * Pokes the dataset's plot to get the chart to refresh.
     */
    public void refreshChart(String dataSetName) {
        DataSetDescriptor dsd = (DataSetDescriptor) dynamicProps.get(dataSetName);
        if (!shouldDatasetBeShown(dsd))
            return;

        int index = findDataSetIndex(dataSetName);

        if (index >= 0) {
            // subplotPosition turns the subplot number into the one-based position among built
            // subplots, which the two-argument overload expects.
            refreshChart(subplotPosition(dsd.getSubplotNumber()), index);
        } else {
            System.err.println("Unable to find dataset for chart refresh: '" + dataSetName + "'");
        }
    }

    /**
     * Pokes the plot to get the chart to refresh.
     */
    public void refreshChart(int subplotIndex, int index) {
        switch (chartType) {
            case CHART_CATEGORY: {
                CategoryPlot categorySubPlot;
                if (getChart().getCategoryPlot() instanceof CombinedDomainCategoryPlot) {
                    CombinedDomainCategoryPlot plot = (CombinedDomainCategoryPlot) getChart().getCategoryPlot();
                    categorySubPlot = (CategoryPlot) plot.getSubplots().get(subplotIndex - 1);
                } else if (getChart().getCategoryPlot() instanceof CombinedRangeCategoryPlot) {
                    CombinedRangeCategoryPlot plot = (CombinedRangeCategoryPlot) getChart().getCategoryPlot();
                    categorySubPlot = (CategoryPlot) plot.getSubplots().get(subplotIndex - 1);
                } else
                    categorySubPlot = getChart().getCategoryPlot();

                // A slot that holds no dataset returns null and the refresh is skipped.
                CategoryDataSet cds = (CategoryDataSet) categorySubPlot.getDataset(index);

                if (cds != null)
                    cds.fireChange();
                break;
            }

            case CHART_XY: {
                XYPlot subplot;
                if (getChart().getXYPlot() instanceof CombinedDomainXYPlot) {
                    CombinedDomainXYPlot plot = (CombinedDomainXYPlot) getChart().getXYPlot();
                    subplot = (XYPlot) plot.getSubplots().get(subplotIndex - 1);
                } else if (getChart().getXYPlot() instanceof CombinedRangeXYPlot) {
                    CombinedRangeXYPlot plot = (CombinedRangeXYPlot) getChart().getXYPlot();
                    subplot = (XYPlot) plot.getSubplots().get(subplotIndex - 1);
                } else
                    subplot = getChart().getXYPlot();
                XYNumericDataSet ds = (XYNumericDataSet) subplot.getDataset(index);

                if (ds != null)
                    ds.fireChange();
                break;
            }
        }
    }

    /**
     * True when the dataset is disabled or none of its series is enabled. The loop starts at
     * column 1, so column 0 is left out of the check; a dataset with a single column also counts
     * as all disabled.
     */
    private boolean allSeriesDisabled(DataSetDescriptor ds) {
        if (ds.isEnabled()) {
            Dataset dataset = (Dataset) ds.getValue();
            boolean anyEnabledSeries = false;
            for (int i = 1; i < dataset.getColumnCount(); i++) {
                if (ds.isSeriesEnabled((String) dataset.getColumnNames().get(i))) {
                    anyEnabledSeries = true;
                    break;
                }
            }

            return !anyEnabledSeries;
        }

        return true;
    }

    /**
     * Reports whether any other dataset in the same plot maps to an equal range axis.
     * setSeriesEnabled uses it so it only hides axes that belong to one dataset alone.
     */
    private boolean isRangeAxisShared(int datasetIndex, XYPlot plot) {
        ValueAxis axis = plot.getRangeAxisForDataset(datasetIndex);

        for (int i = 0; i < plot.getDatasetCount(); i++) {
            if (i != datasetIndex && plot.getRangeAxisForDataset(i).equals(axis)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Enables or disables a particular series on the dataset, and causes
     * repainting of that chart.
     */
    public void setSeriesEnabled(String dataSetName, String seriesName, boolean vis)
    {
        // The series flag is stored on the descriptor even when the dataset is disabled, so it
        // takes effect once the dataset is enabled again.
        DataSetDescriptor dsd = (DataSetDescriptor) dynamicProps.get(dataSetName);
        if (dsd == null) {
            System.err.println("Unable to find dataset for series enable: '" + dataSetName + "'");
            return;
        }

        dsd.setSeriesEnabled(seriesName, vis);
        if (!dsd.isEnabled())
            return;

        int index = findDataSetIndex(dataSetName); // index of the dataset within its plot
        // One-based position of the subplot among the subplots that were actually built.
        int subplotIndex = subplotPosition(dsd.getSubplotNumber());

        // A negative index means the dataset is not shown, so there is no plot slot to update.
        if (index < 0) {
            System.err.println("Unable to find dataset, or dataset disabled for series enable: '" + dataSetName + "'");
            return;
        }

        switch (chartType) {
            // Category charts only record the new series state here; nothing is redrawn.
            case CHART_CATEGORY: {
                break;
            }

            case CHART_XY: {
                XYPlot subplot;
                if (getChart().getXYPlot() instanceof CombinedDomainXYPlot) {
                    CombinedDomainXYPlot plot = (CombinedDomainXYPlot) getChart().getXYPlot();
                    subplot = (XYPlot) plot.getSubplots().get(subplotIndex - 1);
                } else if (getChart().getXYPlot() instanceof CombinedRangeXYPlot) {
                    CombinedRangeXYPlot plot = (CombinedRangeXYPlot) getChart().getXYPlot();
                    subplot = (XYPlot) plot.getSubplots().get(subplotIndex - 1);
                } else
                    subplot = getChart().getXYPlot();

                // With every series off and no other dataset on the axis, the range axis is
                // hidden, and it shows again once any series is re-enabled.
                boolean allDisabled = allSeriesDisabled(dsd);
                // If the axis is not shared with another dataset, hide it when all its series are disabled
                if (!isRangeAxisShared(index, subplot)) {
                    subplot.getRangeAxisForDataset(index).setVisible(!allDisabled);
                }
                // Firing a change on the dataset makes the plot redraw with the new series state.
                XYNumericDataSet ds = (XYNumericDataSet) subplot.getDataset(index);

                if (ds != null)
                    ds.fireChange();
                break;
            }
        }
    }

    /**
     * One-based position of a shown dataset's subplot among the subplots that were actually built.
     */
    private int subplotPosition(int subPlot) {
        // Subplot numbers are gathered only from shown datasets, matching the subplots that
        // were actually built.
        ArrayList<Integer> subplotNums = new ArrayList<>();
        // The set removes duplicates while the list keeps the numbers to be sorted, for example
        // shown datasets on subplots 3, 1 and 3 give [1, 3].
        Set<Integer> subplotSet = new HashSet<>();

        for (DynamicPropertyDescriptor dsd2 : dynamicProps.values()) {
            int subNum = ((DataSetDescriptor) dsd2).getSubplotNumber();
            if (shouldDatasetBeShown((DataSetDescriptor) dsd2) && subplotSet.add(subNum))
                subplotNums.add(subNum);
        }
        Collections.sort(subplotNums);

        // binarySearch gives the zero-based position of this subplot among the sorted numbers.
        // One is added because the callers subtract one before indexing the combined plot's
        // subplots.
        return Collections.binarySearch(subplotNums, subPlot) + 1;
    }

    /**
     * Enables or disables a whole dataset, recreating the chart if the state changed.
     */
    public void setDatasetEnabled(String dataSetName, boolean vis) {
        // Unknown names are ignored; a rebuild happens only when the enabled state actually flips,
        // because the set of subplots and dataset slots may change.
        DataSetDescriptor dsd = (DataSetDescriptor) dynamicProps.get(dataSetName);
        if (dsd != null) {
            boolean oldEnabled = dsd.isEnabled();
            dsd.setEnabled(vis);

            if (oldEnabled != vis) {
                createChart();
            }
        }
    }

    /**
     * Sets which subplot of the chart the dataset is plotted onto.
     */
    public void setDatasetPlotNumber(String dataSetName, int plotNumber) throws Exception {
        DataSetDescriptor dsd = (DataSetDescriptor) dynamicProps.get(dataSetName);
        if (dsd != null) {
            // Valid subplot numbers run from 1 to the number of PlotProperties entries, for
            // example 1 to 3 with three entries; anything else throws without touching the
            // descriptor.
            if (plotNumber >= 1 && plotNumber <= plotProperties.size()) {
                int oldNum = dsd.getSubplotNumber();
                dsd.setSubplotNumber(plotNumber);

                if (oldNum != plotNumber) {
                    createChart();
                }
            } else
                throw new Exception("Error setting subplot for dataset '" + dataSetName + "': undefined subplot: 'Plot" + plotNumber + "'");
        } else
            throw new Exception("Error setting plot number for dataset '" + dataSetName + "': dataset doesn't exist.");
    }

    /**
     * Sets the Y axis a dataset is plotted against, recreating the chart if it changed.
     */
    public void setDatasetYAxis(String dataSetName, String axisName) throws Exception {
        DataSetDescriptor dsd = (DataSetDescriptor) dynamicProps.get(dataSetName);
        if (dsd != null) {
            // The axis must already be defined in yAxes. The chart is rebuilt only when the name
            // actually changes, since axes are assigned only during a build.
            if (yAxes.containsKey(axisName)) {
                String oldName = dsd.getYAxisName();
                dsd.setYAxisName(axisName);

                if (!oldName.equals(axisName)) {
                    createChart();
                }
            } else
                throw new Exception("Error setting Y-axis for dataset '" + dataSetName + "': undefined Y-axis: '" + axisName + "'");
        } else
            throw new Exception("Error setting Y-axis for dataset '" + dataSetName + "': dataset doesn't exist.");
    }

    /**
     * Similar to setDatasetYAxis..
     */
    public void setDatasetXAxis(String dataSetName, String axisName) throws Exception {
        DataSetDescriptor dsd = (DataSetDescriptor) dynamicProps.get(dataSetName);
        if (dsd != null) {
            // Same rule for X axes: the name must exist in xAxes, and the chart is rebuilt only
            // when it differs from the current one.
            if (xAxes.containsKey(axisName)) {
                String oldName = dsd.getXAxisName();
                dsd.setXAxisName(axisName);

                if (!oldName.equals(axisName)) {
                    createChart();
                }
            } else
                throw new Exception("Error setting X-axis for dataset '" + dataSetName + "': undefined X-axis: '" + axisName + "'");
        } else
            throw new Exception("Error setting X-axis for dataset '" + dataSetName + "': dataset doesn't exist.");
    }

    /**
     * Returns the zero-based number of the dataset within its subplot
     */
    private int findDataSetIndex(String name)
    {
        DataSetDescriptor targetDSD = (DataSetDescriptor) dynamicProps.get(name);
        if (!shouldDatasetBeShown(targetDSD))
            return -1;

        int subPlot = targetDSD.getSubplotNumber();
        Iterator dataSets = dynamicProps.values().iterator();
        int dataSetIndex = 0; // Index within a subplot...

        while (dataSets.hasNext()) {
            DataSetDescriptor dsd = (DataSetDescriptor) dataSets.next();
            // The match is by the descriptor's own name, and the count covers only earlier
            // datasets, so the target itself is never counted.
            if (dsd.getName().equals(name))
                return dataSetIndex;

            if (dsd.getSubplotNumber() == subPlot && shouldDatasetBeShown(dsd))
                dataSetIndex++;
        }

        return -1;
    }


    /**
     * Checks to see if the dataset should be shown.
     */
    private boolean shouldDatasetBeShown(DataSetDescriptor ds) {
        return ds.isEnabled();
    }

    public int getChartType() {
        return chartType;
    }

    /**
     * Set the current chart type to one of {@link PMIChart#CHART_CATEGORY} or {@link PMIChart#CHART_XY}.
     */
    public void setChartType(int newType) {
        chartType = newType;
        switch (newType) {
            case CHART_XY:
                // Internal popup menu creation
                setPopupMenu(createPopupMenu(true, true, true, true));
                break;
            default:
                setPopupMenu(null);
                break;
        }

        // Reset all the plots
        createChart();
    }

    /**
     * Sets the value of the named dataset property and refreshes the chart.
     */
    public void setPropertyValue(String name, Object value) throws ClassCastException
    {
        try {
            DataSetDescriptor dsd = (DataSetDescriptor) dynamicProps.get(name);
            dsd.setValue(value);

            refreshChart(name);
            firePropertyChange(name, null, value);
        } catch (ClassCastException cce) {
            ErrorUtil.showError("Error in chart configuration.", cce);
        } catch (IllegalArgumentException iae) {
            ErrorUtil.showError("Error in chart configuration.", iae);
        }
    }

    /**
     * Checks whether the property is defined on the bean.
     */
    public boolean isPropertyDefined(String name) {
        return DynamicPropertyUtil.isPropertyDefined(this, name);
    }

    /**
     * Returns the current dynamic properties.
     */
    public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    /**
     * Gets a property from the component.
     */
    public Object getPropertyValue(String name) {
        // Returns null for a name with no property.
        DynamicPropertyDescriptor dpd = (DynamicPropertyDescriptor) dynamicProps.get(name);
        return dpd == null ? null : dpd.getValue();
    }

    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }

    public int getOrientation() {
        return orientation;
    }

    public HashMap<String, AxisConfig> getXAxes() {
        return xAxes;
    }

    public HashMap<String, AxisConfig> getYAxes() {
        return yAxes;
    }

    /**
     * Plain descriptors are wrapped into DataSetDescriptors in place within the given map, and
     * OptimizedDataSet types are turned into Dataset. Wrapped entries take the first key of each
     * axis map, which is the default axis while only one axis exists; with several axes, HashMap
     * order decides which one. A null map is stored as is, which makes later builds return null.
     */
    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> map) {
        if (map != null) {
            for (Map.Entry<String, DynamicPropertyDescriptor> entry : map.entrySet()) {
                if (entry.getValue().getPropertyType() == OptimizedDataSet.class) {
                    entry.getValue().setPropertyType(Dataset.class);
                }
                if (!(entry.getValue() instanceof DataSetDescriptor)) {
                    DataSetDescriptor dsd = new DataSetDescriptor(entry.getValue());

                    dsd.setXAxisName(getXAxes().keySet().iterator().next());
                    dsd.setYAxisName(getYAxes().keySet().iterator().next());

                    entry.setValue(dsd);
                }
            }
        }
        dynamicProps = map;
        createChart();
    }

    public void setOrientation(int newOrientation) {
        orientation = newOrientation;
        createChart();
    }

    /**
     * Stores the new configs without rebuilding; they take effect at the next createChart.
     */
    public void setXAxes(HashMap<String, AxisConfig> map) {
        xAxes = map;
    }

    public void setYAxes(HashMap<String, AxisConfig> map) {
        yAxes = map;
    }

    public int getSubplotMode() {
        return subplotMode;
    }

    /**
     * Sets the subplot combining mode to be one of SHARED_DOMAIN or SHARED_RANGE
     */
    public void setSubplotMode(int newMode) {
        subplotMode = newMode;
        createChart();
    }

    public List<PlotProperties> getPlotProperties() {
        return plotProperties;
    }

    /**
     * Not followed by a rebuild, so new weights and backgrounds appear only at the next build.
     */
    public void setPlotProperties(List<PlotProperties> list) {
        this.plotProperties = list;
    }

    public int getExtractOrder() {
        return extractOrder;
    }

    /**
     * Rebuilds because extractOrder is read only while creating category datasets.
     */
    public void setExtractOrder(int extractOrder) {
        this.extractOrder = extractOrder;
        createChart();
    }

    // X values below this are shown as plain numbers, not as dates.
    private static final long _MINDATE = 318243661730L;

}
