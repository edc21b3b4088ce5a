package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.LoadingMonitor;
import com.garvozo.factorypmi.application.components.chart.AutoTickDisplayDateAxis;
import com.garvozo.factorypmi.application.components.chart.PMILineChartPanel;
import com.garvozo.factorypmi.application.components.chart.easychart.AggregatingHistogram;
import com.garvozo.factorypmi.application.components.chart.easychart.CalcPen;
import com.garvozo.factorypmi.application.components.chart.easychart.DBPen;
import com.garvozo.factorypmi.application.components.chart.easychart.EasyChartDropListener;
import com.garvozo.factorypmi.application.components.chart.easychart.IHistogramDatasource;
import com.garvozo.factorypmi.application.components.chart.easychart.IPenDatasource;
import com.garvozo.factorypmi.application.components.chart.easychart.IPenDatasourceFactory;
import com.garvozo.factorypmi.application.components.chart.easychart.MaximizeIcon;
import com.garvozo.factorypmi.application.components.chart.easychart.Pen;
import com.garvozo.factorypmi.application.components.chart.easychart.PenAttribute;
import com.garvozo.factorypmi.application.components.chart.easychart.PenCollection;
import com.garvozo.factorypmi.application.components.chart.easychart.PenData;
import com.garvozo.factorypmi.application.components.chart.easychart.PenDataset;
import com.garvozo.factorypmi.application.components.chart.easychart.PenType;
import com.garvozo.factorypmi.application.components.chart.easychart.PlotAttribute;
import com.garvozo.factorypmi.application.components.chart.easychart.SaveIcon;
import com.garvozo.factorypmi.application.components.chart.easychart.TagPen;
import com.garvozo.factorypmi.application.components.chart.runtime.AutoAnnotateXYPlot;
import com.garvozo.factorypmi.application.components.table.SelectedRows;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.PaintingUtils;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.gui.chart.Axis;
import com.garvozo.ignition.common.gui.chart.AxisAttribute;
import com.garvozo.ignition.common.gui.chart.RenderStyle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.XTraceAction;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLine3DRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.xy.AbstractIntervalXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * A time series chart configured by datasets of pens (database, tag history and calculated), axes
 * and subplots. The chart runs in one of three modes: manual (the start and end date properties
 * pick the data), historical (a date range control picks it) or realtime (the last span of time,
 * polled). Users can turn pens on and off in a pen control panel, zoom into the time axis (which
 * re-queries the pens that track the zoom), trace values across pens and print or save the chart.
 * <p>
 * Pens that share a data source (the same table and where clauses, the same aggregation mode, the
 * same driving pen) share one query; see {@link Pen#getDataGrouping(java.util.Set)}. Within a subplot
 * the pens that use the same axis and render style share one renderer.
 */
public class PMIEasyChart extends AbstractVisionPanel implements LoadingMonitor, ExtensibleComponent {

    public static final int CHART_MODE_MANUAL = 0;
    public static final int CHART_MODE_HISTORICAL = 1;
    public static final int CHART_MODE_REALTIME = 2;

    public static final int PEN_CONTROL_HEAVYWEIGHT = 0;
    public static final int PEN_CONTROL_LIGHTWEIGHT = 1;

    public static final int DATE_RANGE_TOP = 1;
    public static final int DATE_RANGE_BOTTOM = 2;

    public static final int LEGEND_NONE = 0;
    public static final int LEGEND_TOP = 1;
    public static final int LEGEND_BOTTOM = 2;
    public static final int LEGEND_LEFT = 3;
    public static final int LEGEND_RIGHT = 4;

    /** Plot orientations: horizontal puts the time axis across, vertical puts it upright. */
    public static final int ORIENTATION_VERTICAL = 0;
    public static final int ORIENTATION_HORIZONTAL = 1;

    public static final int RESOLUTION_FIXED = 0;
    public static final int RESOLUTION_RAW = 1;
    public static final int RESOLUTION_NATURAL = 2;
    public static final int RESOLUTION_CHART_WIDTH = 3;

    /** Prefix of the dynamic properties that hold the where clause of each pen group. */
    public static final String GROUP_PREFIX = "group_";

    private static final int MIN_RESOLUTION = 100;

    private final LoggerEx log = VisionModule.getLogger("EasyChart");

    // ------------------------------------------------------------------------------------------
    // Configuration

    private Dataset pens = Pen.toDataset(null, PenAttribute.values(), PenType.DB);
    private Dataset tagPens = Pen.toDataset(null, PenAttribute.values(), PenType.Tag);
    private Dataset calcPens = Pen.toDataset(null, PenAttribute.values(), PenType.Calculated);
    /** One default axis and one subplot, as a new chart has. */
    private Dataset axes = createDefaultAxes();
    private Dataset subplots = createDefaultSubplots();

    private int chartMode = CHART_MODE_HISTORICAL;
    private int plotOrientation = ORIENTATION_HORIZONTAL;
    private boolean currentlyMaximized = false;
    private boolean invertTimeAxis = false;
    private Color plotOutlineColor = Color.GRAY;
    private Color editorForegroundColor = Color.BLACK;
    private Color editorBackgroundColor = Color.WHITE;
    private boolean allowPenManipulation = true;
    private int penControlMode = PEN_CONTROL_HEAVYWEIGHT;
    private boolean autoApply = false;
    private int dateRangeLocation = DATE_RANGE_TOP;
    private int legend = LEGEND_TOP;
    private Border chartBorder;
    private Border penBorder;
    private Border dateRangeBorder;
    private int pollRate = 5000;
    private String xAxisLabel = "";
    private boolean xAxisAutoRange = false;
    private double xAxisMargin = 0;
    private boolean xAxisVisible = true;
    private Font axisLabelFont = new Font(Font.DIALOG, Font.PLAIN, 12);
    private Font axisTickLabelFont = new Font(Font.DIALOG, Font.PLAIN, 10);
    private String xTraceLargeNumberFormat = "#,##0.##";
    private String xTraceSmallNumberFormat = "0.###E0";
    private double xTraceNumberFormatThreshold = 0.01;
    private String emptyGroupName = "";
    private boolean penGrouping = true;
    private boolean autoPositionAxes = true;
    private boolean autoColorPens = false;
    private Color[] autoColorList = new Color[]{new Color(0xFF5555), new Color(0x5555FF), new Color(0x00C000),
            new Color(0xFF9900), new Color(0x9933CC), new Color(0x00CCCC), new Color(0xCC3366), new Color(0x666666)};
    private boolean allowColorChanges = false;
    private boolean showLoading = true;
    private boolean showWarnings = false;
    private boolean showPopup = true;
    private int hGap = 5;
    private int vGap = 0;
    private boolean alphabetizePens = false;
    private double subplotGap = 5;
    private boolean showMaximize = true;
    private boolean showPrint = true;
    private boolean showSave = true;
    private int utilityButtonSize = 16;
    private double barMargin = 0.1;
    private double gapThreshold = 1.5;
    private double xOffset3D = 12;
    private double yOffset3D = 8;
    private double digitalGap = 0.2;
    private boolean showHistogram = true;
    private int tagHistoryResolution = 0;
    private int tagHistoryResolutionMode = RESOLUTION_FIXED;
    private boolean tagHistoryAllowInterpolation = true;
    private boolean tagHistoryValidateScanclass = false;
    private boolean tagHistoryIgnoreBadData = false;
    private boolean tagHistoryBypassCache = false;
    private int unitCount = 15;
    private int unit = 60;
    private String rtLabel;
    private String globalWhereClause = "";
    private Date startDate = new Date(System.currentTimeMillis() - 8L * 60 * 60 * 1000);
    private Date endDate = new Date();
    private Map<String, ExtensionFunction> extensionFunctions;

    private int propertiesLoading = 0;
    private int datapoints = 0;

    // ------------------------------------------------------------------------------------------
    // Runtime state

    /** The pens that are queried, in configuration order. */
    private final List<PenData> penData = new ArrayList<PenData>();
    private final Map<String, PenData> penDataByName = new LinkedHashMap<String, PenData>();
    /** The datasets of the plots and where each belongs. */
    private final List<DatasetSlot> slots = new ArrayList<DatasetSlot>();
    private final Map<IPenDatasourceFactory, IPenDatasource> datasources =
            new LinkedHashMap<IPenDatasourceFactory, IPenDatasource>();
    private final Map<IPenDatasourceFactory, IHistogramDatasource> histogramSources =
            new LinkedHashMap<IPenDatasourceFactory, IHistogramDatasource>();
    /** The pen control state chosen by the user, by group/name; pens missing use their Enabled attribute. */
    private final Map<String, Boolean> penChecked = new HashMap<String, Boolean>();
    /** Changes made in the pen control panel and not yet applied. */
    private final Map<String, Boolean> pendingPenChanges = new LinkedHashMap<String, Boolean>();
    /** Colors picked by the user, by group/name. */
    private final Map<String, Color> penColorOverrides = new HashMap<String, Color>();
    private boolean datasourcesRunning = false;
    private boolean reconfigurePending = false;
    /** The zoomed time range, or null while the time axis is not zoomed. */
    private Date zoomStart;
    private Date zoomEnd;

    private final DatasetChangeListener dataListener = new DatasetChangeListener() {
        public void datasetChanged(DatasetChangeEvent event) {
            onDataChanged();
        }
    };

    // ------------------------------------------------------------------------------------------
    // Components

    final EasyChartPanel chartPanel;
    final PMIDateRange dateRange;
    final RealtimeDateRange rtDateRange;
    final PenControlPanel penPanel;
    private final JPanel chartHolder;
    private final JPanel buttonPanel;
    private final JButton maximizeButton;
    private final JButton printButton;
    private final JButton saveButton;

    public PMIEasyChart() {
        super(new BorderLayout());
        rtLabel = translate("fpmi.Components.EasyChart.RealtimePanel.Last");

        chartPanel = new EasyChartPanel();
        chartPanel.addPropertyChangeListener("selectedXValue", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                firePropertyChange("selectedXValue", evt.getOldValue(), evt.getNewValue());
            }
        });

        dateRange = new PMIDateRange();
        dateRange.initializeStartupRange();
        dateRange.addPropertyChangeListener("selectedDateRange", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                onHistoricalRangeChanged();
            }
        });
        dateRange.addPropertyChangeListener("outerDateRange", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (chartMode == CHART_MODE_HISTORICAL && showHistogram) {
                    reconfigure();
                }
            }
        });
        rtDateRange = new RealtimeDateRange();
        rtDateRange.refresh();
        penPanel = new PenControlPanel();

        maximizeButton = createUtilityButton("fpmi.Components.EasyChart.Buttons.Maximize.Tooltip");
        maximizeButton.addActionListener(e -> setCurrentlyMaximized(!currentlyMaximized));
        printButton = createUtilityButton("fpmi.Components.EasyChart.Buttons.Print.Tooltip");
        printButton.addActionListener(e -> chartPanel.createChartPrintJob());
        saveButton = createUtilityButton("fpmi.Components.EasyChart.Buttons.Save.Tooltip");
        saveButton.addActionListener(e -> {
            try {
                chartPanel.doSaveAs();
            } catch (IOException ex) {
                ErrorUtil.showError(ex);
            }
        });
        buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        chartHolder = new JPanel(new BorderLayout());
        chartHolder.setOpaque(false);
        chartHolder.add(chartPanel, BorderLayout.CENTER);
        chartHolder.add(buttonPanel, BorderLayout.EAST);

        updateUtilityButtons();
        layoutControls();
        setPreferredSize(new Dimension(500, 350));
        chartPanel.createChart();

        if (!GraphicsEnvironment.isHeadless()) {
            new EasyChartDropListener(this);
        }
    }

    private static Dataset createDefaultAxes() {
        List<String> names = new ArrayList<String>();
        List<Class<?>> types = new ArrayList<Class<?>>();
        AxisAttribute[] attrs = AxisAttribute.values();
        Object[][] data = new Object[attrs.length][1];
        Axis axis = new Axis();
        for (int c = 0; c < attrs.length; c++) {
            names.add(attrs[c].toString());
            types.add(attrs[c].getType());
            data[c][0] = axis.get(attrs[c]);
        }
        return new BasicDataset(names, types, data);
    }

    private static Dataset createDefaultSubplots() {
        List<String> names = new ArrayList<String>();
        List<Class<?>> types = new ArrayList<Class<?>>();
        PlotAttribute[] attrs = PlotAttribute.values();
        Object[][] data = new Object[attrs.length][1];
        for (int c = 0; c < attrs.length; c++) {
            names.add(attrs[c].toString());
            types.add(attrs[c].getType());
            data[c][0] = attrs[c].getDefault();
        }
        return new BasicDataset(names, types, data);
    }

    // ------------------------------------------------------------------------------------------
    // Lifecycle

    @Override
    protected void onStartup() {
        if (chartMode == CHART_MODE_HISTORICAL) {
            dateRange.initializeStartupRange();
        }
        doReconfigure();
        ExtensionFunction.invoke(this, log, "configureChart", Void.class, null, chartPanel.getChart());
    }

    @Override
    protected void onShutdown() {
        shutdownDatasources();
    }

    /**
     * Rebuilds the pens, the chart and the queries once the current event is done, so a run of
     * property changes leads to one rebuild.
     */
    protected void reconfigure() {
        if (!reconfigurePending) {
            reconfigurePending = true;
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    if (reconfigurePending) {
                        doReconfigure();
                    }
                }
            });
        }
    }

    /**
     * Stops the queries, builds the pens and the chart from the configuration and, while the
     * component runs, starts the queries again.
     */
    protected void doReconfigure() {
        reconfigurePending = false;
        shutdownDatasources();
        buildModel();
        chartPanel.createChart();
        penPanel.rebuild();
        if (isComponentRunning()) {
            startupDatasources();
        }
        updateDatapoints();
    }

    private void startupDatasources() {
        for (IPenDatasource ds : datasources.values()) {
            try {
                ds.startup(this);
            } catch (Exception e) {
                log.error("Error starting Easy Chart datasource " + ds, e);
            }
        }
        for (IHistogramDatasource ds : histogramSources.values()) {
            try {
                ds.startup(this);
            } catch (Exception e) {
                log.error("Error starting Easy Chart histogram " + ds, e);
            }
        }
        datasourcesRunning = true;
    }

    private void shutdownDatasources() {
        if (!datasourcesRunning) {
            return;
        }
        for (IPenDatasource ds : datasources.values()) {
            try {
                ds.shutdown();
            } catch (Exception e) {
                log.error("Error stopping Easy Chart datasource " + ds, e);
            }
        }
        for (IHistogramDatasource ds : histogramSources.values()) {
            try {
                ds.shutdown();
            } catch (Exception e) {
                log.error("Error stopping Easy Chart histogram " + ds, e);
            }
        }
        datasourcesRunning = false;
    }

    /**
     * Restarts the queries that follow the zoom of the time axis.
     */
    private void restartZoomTracking() {
        if (!datasourcesRunning) {
            return;
        }
        for (IPenDatasource ds : datasources.values()) {
            if (ds.isZoomTracking()) {
                ds.shutdown();
                ds.startup(this);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Model

    /** The configured pens: database pens, then tag pens, then calculated pens, each in row order. */
    List<Pen> createPens() {
        List<Pen> list = new ArrayList<Pen>();
        if (pens != null) {
            for (int r = 0; r < pens.getRowCount(); r++) {
                list.add(new DBPen(pens, r));
            }
        }
        if (tagPens != null) {
            for (int r = 0; r < tagPens.getRowCount(); r++) {
                list.add(new TagPen(tagPens, r));
            }
        }
        if (calcPens != null) {
            for (int r = 0; r < calcPens.getRowCount(); r++) {
                list.add(new CalcPen(calcPens, r));
            }
        }
        return list;
    }

    boolean isPenChecked(Pen pen) {
        Boolean checked = penChecked.get(pen.getGroupAndName());
        return checked != null ? checked : pen.getBoolean(PenAttribute.ENABLED);
    }

    private void buildModel() {
        penData.clear();
        penDataByName.clear();
        for (DatasetSlot slot : slots) {
            slot.dataset.removeChangeListener(dataListener);
        }
        slots.clear();
        datasources.clear();
        histogramSources.clear();

        Map<String, DatasetSlot> slotsByKey = new LinkedHashMap<String, DatasetSlot>();
        Map<Integer, Integer> digitalCounts = new HashMap<Integer, Integer>();
        int colorIdx = 0;
        for (Pen pen : createPens()) {
            String name = pen.getGroupAndName();
            if (autoColorPens && autoColorList != null && autoColorList.length > 0
                    && !pen.getBoolean(PenAttribute.OVERRIDE_AUTOCOLOR)) {
                pen.set(PenAttribute.COLOR, autoColorList[colorIdx++ % autoColorList.length]);
            }
            if (penColorOverrides.containsKey(name)) {
                pen.set(PenAttribute.COLOR, penColorOverrides.get(name));
            }
            boolean checked = isPenChecked(pen);
            if (!checked && penControlMode == PEN_CONTROL_HEAVYWEIGHT) {
                continue;
            }
            if (penDataByName.containsKey(name)) {
                warn(String.format("Pen name \"%s\" is used more than once; only the first pen is charted.", name));
                continue;
            }
            PenData pd = new PenData(pen);
            if (!checked) {
                pd.setVisible(false);
            }
            penData.add(pd);
            penDataByName.put(name, pd);

            if (!pen.getBoolean(PenAttribute.HIDDEN)) {
                int subplot = Math.max(1, pen.getInt(PenAttribute.SUBPLOT));
                String axis = pen.getString(PenAttribute.AXIS);
                int style = pen.getInt(PenAttribute.RENDER_STYLE);
                String key = subplot + "\u0000" + axis + "\u0000" + style;
                DatasetSlot slot = slotsByKey.get(key);
                if (slot == null) {
                    slot = new DatasetSlot(subplot, axis, style);
                    slotsByKey.put(key, slot);
                    slots.add(slot);
                    slot.dataset.addChangeListener(dataListener);
                }
                slot.dataset.addPen(pd);
                if (pen.getBoolean(PenAttribute.DIGITAL)) {
                    // each digital pen of a subplot sits one unit plus the gap above the last
                    int n = digitalCounts.containsKey(subplot) ? digitalCounts.get(subplot) : 0;
                    pd.setOffset(n * (1 + digitalGap));
                    digitalCounts.put(subplot, n + 1);
                }
            }
        }

        Set<String> dynamicGroups = new HashSet<String>();
        Map<String, String> groupWheres = getGroupWheres();
        if (groupWheres != null) {
            dynamicGroups.addAll(groupWheres.keySet());
        }
        boolean histograms = chartMode == CHART_MODE_HISTORICAL && showHistogram;
        for (PenData pd : penData) {
            IPenDatasourceFactory factory;
            try {
                factory = pd.getPen().getDataGrouping(dynamicGroups);
            } catch (RuntimeException e) {
                warn(String.format("Pen \"%s\" cannot be charted: %s", pd.getPenName(), e));
                continue;
            }
            IPenDatasource ds = datasources.get(factory);
            if (ds == null) {
                ds = factory.createDatasource();
                datasources.put(factory, ds);
            }
            ds.addPen(pd);
            if (histograms) {
                IHistogramDatasource h = histogramSources.get(factory);
                if (h == null && !histogramSources.containsKey(factory)) {
                    h = factory.createHistogram();
                    histogramSources.put(factory, h);
                }
                if (h != null) {
                    h.addPen(pd);
                }
            }
        }
        histogramSources.values().removeAll(Collections.singleton(null));
        for (IPenDatasource ds : datasources.values()) {
            ds.initRefs(penDataByName);
        }
    }

    private void onDataChanged() {
        updateDatapoints();
        if (chartMode == CHART_MODE_REALTIME && !xAxisAutoRange && zoomStart == null) {
            // keep the fixed time axis on the last span of time
            ValueAxis domain = getDomainAxis();
            if (domain != null) {
                long now = System.currentTimeMillis();
                domain.setRange(now - getRealtimeSpanMillis(), now);
            }
        }
    }

    private void updateDatapoints() {
        int total = 0;
        for (IPenDatasource ds : datasources.values()) {
            total += ds.getNumDatapoints();
        }
        int old = datapoints;
        datapoints = total;
        firePropertyChange("datapoints", old, total);
    }

    /**
     * Combines the histograms of the data sources and shows them in the date range.
     */
    public void histogramDataUpdated() {
        AggregatingHistogram histogram = new AggregatingHistogram();
        for (IHistogramDatasource ds : histogramSources.values()) {
            histogram.addHistogram(ds.getHistogram());
        }
        dateRange.setHistogram(histogram);
    }

    private ValueAxis getDomainAxis() {
        JFreeChart chart = chartPanel.getChart();
        if (chart != null && chart.getPlot() instanceof CombinedDomainXYPlot) {
            return ((CombinedDomainXYPlot) chart.getPlot()).getDomainAxis();
        }
        return null;
    }

    private void warn(String message) {
        if (showWarnings) {
            System.err.println(message);
        }
        log.debug(message);
    }

    // ------------------------------------------------------------------------------------------
    // Dates

    private long getRealtimeSpanMillis() {
        return (long) unitCount * unit * 1000L;
    }

    /**
     * The start of the charted range: the start date property in manual mode, the selection of the
     * date range in historical mode, and the start of the last span of time in realtime mode.
     */
    public Date getStartDate() {
        switch (chartMode) {
            case CHART_MODE_HISTORICAL:
                return dateRange.getStartDate();
            case CHART_MODE_REALTIME:
                return new Date(System.currentTimeMillis() - getRealtimeSpanMillis());
            default:
                return startDate;
        }
    }

    public void setStartDate(Date startDate) {
        Date old = getStartDate();
        this.startDate = startDate;
        firePropertyChange("startDate", old, startDate);
        if (chartMode == CHART_MODE_MANUAL) {
            clearZoom();
            reconfigure();
        }
    }

    /**
     * The end of the charted range; in realtime mode the current time.
     */
    public Date getEndDate() {
        switch (chartMode) {
            case CHART_MODE_HISTORICAL:
                return dateRange.getEndDate();
            case CHART_MODE_REALTIME:
                return new Date();
            default:
                return endDate;
        }
    }

    public void setEndDate(Date endDate) {
        Date old = getEndDate();
        this.endDate = endDate;
        firePropertyChange("endDate", old, endDate);
        if (chartMode == CHART_MODE_MANUAL) {
            clearZoom();
            reconfigure();
        }
    }

    /**
     * The start of the time range shown: the zoomed range when the time axis is zoomed.
     */
    public Date getZoomedStartDate() {
        return zoomStart != null ? zoomStart : getStartDate();
    }

    /**
     * The end of the time range shown; null in realtime mode when not zoomed, meaning "now".
     */
    public Date getZoomedEndDate() {
        if (zoomEnd != null) {
            return zoomEnd;
        }
        return chartMode == CHART_MODE_REALTIME ? null : getEndDate();
    }

    public Date getHistogramStartDate() {
        return dateRange.getOuterRangeStartDate();
    }

    public Date getHistogramEndDate() {
        return dateRange.getOuterRangeEndDate();
    }

    private void onHistoricalRangeChanged() {
        if (chartMode == CHART_MODE_HISTORICAL) {
            firePropertyChange("startDate", null, getStartDate());
            firePropertyChange("endDate", null, getEndDate());
            clearZoom();
            reconfigure();
        }
    }

    private void clearZoom() {
        zoomStart = null;
        zoomEnd = null;
    }

    /**
     * Called after the user zoomed or panned; queries that follow the zoom run again for the new
     * range of the time axis.
     */
    void domainZoomed() {
        ValueAxis domain = getDomainAxis();
        if (domain == null) {
            return;
        }
        Date lower = new Date(Math.round(domain.getLowerBound()));
        Date upper = new Date(Math.round(domain.getUpperBound()));
        if (lower.equals(zoomStart) && upper.equals(zoomEnd)) {
            return;
        }
        zoomStart = lower;
        zoomEnd = upper;
        restartZoomTracking();
    }

    /**
     * The number of points across the chart: the width of the chart panel, or its preferred width
     * before it is laid out, and at least {@value #MIN_RESOLUTION}.
     */
    public int getHorizontalResolution() {
        int w = chartPanel.getWidth();
        if (w <= 0) {
            w = getWidth();
        }
        if (w <= 0) {
            w = getPreferredSize().width;
        }
        return Math.max(MIN_RESOLUTION, w);
    }

    /**
     * Queries poll (at the poll rate) in manual and realtime mode; historical queries run once.
     */
    public boolean isPolling() {
        return chartMode != CHART_MODE_HISTORICAL && pollRate > 0;
    }

    public int getEffectivePollRate() {
        return isPolling() ? pollRate : 0;
    }

    // ------------------------------------------------------------------------------------------
    // Chart

    /**
     * A renderer for the given render style (a {@link RenderStyle} code) whose series take their
     * color, stroke and shape from the pens of the collection, series i from pen i.
     */
    public XYItemRenderer createRenderer(int style, PenCollection pens) {
        RenderStyle rs = RenderStyle.fromCode(style);
        if (rs == null) {
            rs = RenderStyle.LINE;
        }
        XYItemRenderer r;
        switch (rs) {
            case SHAPES:
                r = new XYLineAndShapeRenderer(false, true);
                break;
            case LINE_SHAPES:
                r = new XYLineAndShapeRenderer(true, true);
                break;
            case DISCONTINUOUS_LINE: {
                StandardXYItemRenderer sr = new StandardXYItemRenderer(StandardXYItemRenderer.LINES);
                sr.setPlotDiscontinuous(true);
                sr.setGapThreshold(gapThreshold);
                r = sr;
                break;
            }
            case DIGITAL:
                r = new XYStepRenderer();
                break;
            case AREA:
                r = new XYAreaRenderer(XYAreaRenderer.AREA);
                break;
            case BAR: {
                XYBarRenderer br = new XYBarRenderer(barMargin);
                br.setShadowVisible(false);
                br.setDrawBarOutline(false);
                r = br;
                break;
            }
            case DOTS:
                r = new XYDotRenderer();
                break;
            case LINE_3D: {
                XYLine3DRenderer lr = new XYLine3DRenderer();
                lr.setXOffset(xOffset3D);
                lr.setYOffset(yOffset3D);
                r = lr;
                break;
            }
            default:
                r = new XYLineAndShapeRenderer(true, false);
        }

        Shape[] shapes = DefaultDrawingSupplier.createStandardSeriesShapes();
        for (int i = 0; i < pens.getPenCount(); i++) {
            Pen pen = pens.getPen(i);
            r.setSeriesPaint(i, pen.getColor(PenAttribute.COLOR));
            float weight = pen.getFloat(PenAttribute.LINE_WEIGHT);
            r.setSeriesStroke(i, createStroke(weight, pen.getString(PenAttribute.DASH_PATTERN)));
            int shape = pen.getInt(PenAttribute.SHAPE);
            if (shape >= 0 && shape < shapes.length) {
                r.setSeriesShape(i, shapes[shape]);
            }
            if (r instanceof XYLineAndShapeRenderer) {
                ((XYLineAndShapeRenderer) r).setSeriesShapesFilled(i, pen.getBoolean(PenAttribute.FILL_SHAPE));
            }
            if (r instanceof XYDotRenderer) {
                int size = Math.max(1, Math.round(weight));
                ((XYDotRenderer) r).setDotWidth(size);
                ((XYDotRenderer) r).setDotHeight(size);
            }
            if (pen.getBoolean(PenAttribute.LABELS)) {
                r.setSeriesItemLabelGenerator(i, new StandardXYItemLabelGenerator());
                r.setSeriesItemLabelsVisible(i, true);
            }
        }
        if (chartPanel != null && chartPanel.isTooltips()) {
            r.setBaseToolTipGenerator(new StandardXYToolTipGenerator("{0}: ({1}, {2})",
                    DateFormat.getDateTimeInstance(), createFormat(xTraceLargeNumberFormat)));
        }
        return r;
    }

    private Stroke createStroke(float weight, String dashPattern) {
        float[] dashes = null;
        if (dashPattern != null && !dashPattern.trim().isEmpty()) {
            try {
                dashes = PaintingUtils.parseDashPattern(dashPattern);
            } catch (NumberFormatException e) {
                warn("Invalid dash pattern \"" + dashPattern + "\".");
            }
        }
        if (dashes == null || dashes.length == 0) {
            return new BasicStroke(weight, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        }
        return new BasicStroke(weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, dashes, 0f);
    }

    private NumberFormat createFormat(String pattern) {
        try {
            return new DecimalFormat(pattern);
        } catch (IllegalArgumentException e) {
            warn("Invalid number format \"" + pattern + "\".");
            return new DecimalFormat("#,##0.##");
        }
    }

    /** The axes configured in the axes dataset, by name. */
    private Map<String, Axis> createAxisConfigs() {
        Map<String, Axis> configs = new LinkedHashMap<String, Axis>();
        if (axes != null) {
            for (int r = 0; r < axes.getRowCount(); r++) {
                Axis axis = new Axis(axes, r);
                configs.put(axis.getString(AxisAttribute.NAME), axis);
            }
        }
        return configs;
    }

    private NumberAxis createRangeAxis(Axis config) {
        NumberAxis axis = new NumberAxis(TranslationUtils.t(this, config.getString(AxisAttribute.LABEL)));
        axis.setAutoRangeIncludesZero(false);
        if (!config.getBoolean(AxisAttribute.AUTO_RANGE)) {
            double lower = config.getDouble(AxisAttribute.LOWER_BOUND);
            double upper = config.getDouble(AxisAttribute.UPPER_BOUND);
            if (lower < upper) {
                axis.setRange(lower, upper);
            } else {
                warn(String.format("Axis \"%s\" has a lower bound that is not below its upper bound.",
                        config.getString(AxisAttribute.NAME)));
            }
        }
        Color color = config.getColor(AxisAttribute.COLOR);
        axis.setLabelPaint(color);
        axis.setTickLabelPaint(color);
        axis.setAxisLinePaint(color);
        axis.setTickMarkPaint(color);
        axis.setLabelFont(axisLabelFont);
        axis.setTickLabelFont(axisTickLabelFont);
        return axis;
    }

    private PlotOrientation getJFreeOrientation() {
        return plotOrientation == ORIENTATION_VERTICAL ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL;
    }

    /**
     * Builds the chart from the datasets of the pens: one plot per subplot number, stacked over a
     * shared time axis, with one range axis per axis name the pens of the plot use.
     */
    JFreeChart buildChart() {
        AutoTickDisplayDateAxis domain = new AutoTickDisplayDateAxis(TranslationUtils.t(this, xAxisLabel));
        domain.setDateStyle(getDateStyle());
        domain.setTimeStyle(getTimeStyle());
        domain.setVisible(xAxisVisible);
        domain.setInverted(invertTimeAxis);
        domain.setLowerMargin(xAxisMargin / 100d);
        domain.setUpperMargin(xAxisMargin / 100d);
        domain.setLabelFont(axisLabelFont);
        domain.setTickLabelFont(axisTickLabelFont);
        if (zoomStart != null && zoomEnd != null && zoomStart.before(zoomEnd)) {
            domain.setRange(zoomStart, zoomEnd);
        } else if (!xAxisAutoRange) {
            Date start = getStartDate();
            Date end = getEndDate();
            if (start != null && end != null && start.before(end)) {
                domain.setRange(start, end);
            }
        }

        CombinedDomainXYPlot combined = new CombinedDomainXYPlot(domain);
        combined.setGap(subplotGap);
        combined.setOrientation(getJFreeOrientation());

        Map<String, Axis> axisConfigs = createAxisConfigs();
        TreeMap<Integer, List<DatasetSlot>> bySubplot = new TreeMap<Integer, List<DatasetSlot>>();
        for (DatasetSlot slot : slots) {
            if (!bySubplot.containsKey(slot.subplot)) {
                bySubplot.put(slot.subplot, new ArrayList<DatasetSlot>());
            }
            bySubplot.get(slot.subplot).add(slot);
        }
        if (bySubplot.isEmpty()) {
            bySubplot.put(1, new ArrayList<DatasetSlot>());
        }

        XTraceAction xTrace = new XTraceAction(this, chartPanel.getChart(), log);
        AutoAnnotateXYPlot[] plots = new AutoAnnotateXYPlot[bySubplot.size()];
        int plotIdx = 0;
        for (Map.Entry<Integer, List<DatasetSlot>> entry : bySubplot.entrySet()) {
            int subplot = entry.getKey();
            AutoAnnotateXYPlot plot = new AutoAnnotateXYPlot(plotIdx, plots.length, xTrace);
            plots[plotIdx++] = plot;
            plot.setOrientation(getJFreeOrientation());
            plot.setOutlinePaint(plotOutlineColor);
            plot.setBackgroundPaint(chartPanel.getPlotBackground());
            plot.setDomainGridlinePaint(chartPanel.getGridlineColor());
            plot.setRangeGridlinePaint(chartPanel.getGridlineColor());
            plot.setDomainGridlineStroke(chartPanel.getGridlineStroke());
            plot.setRangeGridlineStroke(chartPanel.getGridlineStroke());
            Font font = getFont() == null ? axisTickLabelFont : getFont();
            plot.setAnnotationFont(font.deriveFont(Math.max(6f, font.getSize2D() - 2)));
            plot.setNumberFormats(createFormat(xTraceLargeNumberFormat), createFormat(xTraceSmallNumberFormat),
                    xTraceNumberFormatThreshold);

            int weight = 1;
            if (subplots != null && subplot - 1 < subplots.getRowCount()) {
                weight = Math.max(1, PlotAttribute.WEIGHT.getInt(subplot - 1, subplots));
                if (PlotAttribute.OVERRIDE_BACKGROUND.getBoolean(subplot - 1, subplots)) {
                    plot.setBackgroundPaint(PlotAttribute.OVERRIDE_BACKGROUND_COLOR.getColor(subplot - 1, subplots));
                }
            }

            List<String> axisNames = new ArrayList<String>();
            List<DatasetSlot> plotSlots = entry.getValue();
            if (plotSlots.isEmpty()) {
                plot.setRangeAxis(createRangeAxis(new Axis()));
            }
            for (int d = 0; d < plotSlots.size(); d++) {
                DatasetSlot slot = plotSlots.get(d);
                int axisIdx = axisNames.indexOf(slot.axis);
                if (axisIdx < 0) {
                    axisIdx = axisNames.size();
                    axisNames.add(slot.axis);
                    Axis config = axisConfigs.get(slot.axis);
                    if (config == null) {
                        warn(String.format("Axis \"%s\" is not defined; a default axis is used.", slot.axis));
                        config = new Axis();
                        config.set(AxisAttribute.NAME, slot.axis);
                        config.set(AxisAttribute.LABEL, slot.axis);
                    }
                    plot.setRangeAxis(axisIdx, createRangeAxis(config));
                    boolean right = autoPositionAxes ? axisIdx % 2 == 1
                            : "Right".equalsIgnoreCase(config.getString(AxisAttribute.POSITION));
                    plot.setRangeAxisLocation(axisIdx, right ? AxisLocation.TOP_OR_RIGHT : AxisLocation.BOTTOM_OR_LEFT);
                }
                XYDataset ds = slot.style == RenderStyle.BAR.getCode() ? new BarDataset(slot.dataset) : slot.dataset;
                plot.setDataset(d, ds);
                plot.setRenderer(d, createRenderer(slot.style, slot.dataset));
                plot.mapDatasetToRangeAxis(d, axisIdx);
            }
            combined.add(plot, weight);
        }
        chartPanel.plots = plots;

        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, combined, legend != LEGEND_NONE);
        if (chart.getLegend() != null) {
            switch (legend) {
                case LEGEND_BOTTOM:
                    chart.getLegend().setPosition(RectangleEdge.BOTTOM);
                    break;
                case LEGEND_LEFT:
                    chart.getLegend().setPosition(RectangleEdge.LEFT);
                    break;
                case LEGEND_RIGHT:
                    chart.getLegend().setPosition(RectangleEdge.RIGHT);
                    break;
                default:
                    chart.getLegend().setPosition(RectangleEdge.TOP);
            }
        }
        ExtensionFunction.invoke(this, log, "configureChart", Void.class, null, chart);
        return chart;
    }

    /**
     * One dataset of a plot: the pens of one subplot that share an axis and a render style.
     */
    private static class DatasetSlot {
        final int subplot;
        final String axis;
        final int style;
        final PenDataset dataset = new PenDataset();

        DatasetSlot(int subplot, String axis, int style) {
            this.subplot = subplot;
            this.axis = axis;
            this.style = style;
        }
    }

    /**
     * Gives the points of a pen dataset a width for the bar style: each bar reaches halfway to the
     * points next to it.
     */
    private static class BarDataset extends AbstractIntervalXYDataset implements DatasetChangeListener {
        private final PenDataset source;

        BarDataset(PenDataset source) {
            this.source = source;
            source.addChangeListener(this);
        }

        public void datasetChanged(DatasetChangeEvent event) {
            fireDatasetChanged();
        }

        @Override
        public int getSeriesCount() {
            return source.getSeriesCount();
        }

        @Override
        public Comparable getSeriesKey(int series) {
            return source.getSeriesKey(series);
        }

        @Override
        public int getItemCount(int series) {
            return source.getItemCount(series);
        }

        @Override
        public Number getX(int series, int item) {
            return source.getXValue(series, item);
        }

        @Override
        public Number getY(int series, int item) {
            return source.getYValue(series, item);
        }

        private double halfGap(int series, int a, int b) {
            return Math.abs(source.getXValue(series, b) - source.getXValue(series, a)) / 2;
        }

        @Override
        public Number getStartX(int series, int item) {
            int n = getItemCount(series);
            double x = source.getXValue(series, item);
            if (n < 2) {
                return x;
            }
            return x - (item > 0 ? halfGap(series, item - 1, item) : halfGap(series, item, item + 1));
        }

        @Override
        public Number getEndX(int series, int item) {
            int n = getItemCount(series);
            double x = source.getXValue(series, item);
            if (n < 2) {
                return x;
            }
            return x + (item < n - 1 ? halfGap(series, item, item + 1) : halfGap(series, item - 1, item));
        }

        @Override
        public Number getStartY(int series, int item) {
            return getY(series, item);
        }

        @Override
        public Number getEndY(int series, int item) {
            return getY(series, item);
        }
    }

    /**
     * The chart itself; the rest of the component is the date range, the pen control panel and the
     * utility buttons around it.
     */
    class EasyChartPanel extends PMILineChartPanel {
        AutoAnnotateXYPlot[] plots;

        EasyChartPanel() {
            super();
            setShowPopup(true);
        }

        @Override
        protected AutoAnnotateXYPlot[] getPlots() {
            return plots;
        }

        @Override
        protected JFreeChart createChartImpl() {
            return buildChart();
        }

        @Override
        protected void resetAxes() {
            boolean zoomed = zoomStart != null;
            clearZoom();
            super.resetAxes();
            if (zoomed) {
                restartZoomTracking();
            }
        }

        @Override
        public void zoom(Rectangle2D selection) {
            super.zoom(selection);
            domainZoomed();
        }

        @Override
        public void zoomInDomain(double x, double y) {
            super.zoomInDomain(x, y);
            domainZoomed();
        }

        @Override
        public void zoomOutDomain(double x, double y) {
            super.zoomOutDomain(x, y);
            domainZoomed();
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            boolean panning = mode == MODE_PAN && panStartPoint != null;
            super.mouseReleased(event);
            if (panning) {
                domainZoomed();
            }
        }

        @Override
        protected boolean respectDomainRangeOnPan() {
            // panning may move past the data; the zoom-tracking pens fetch the new range
            return false;
        }

        @Override
        public int getPropertiesLoading() {
            return PMIEasyChart.this.getPropertiesLoading();
        }

        @Override
        public void setPropertiesLoading(int loading) {
            PMIEasyChart.this.setPropertiesLoading(loading);
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (showLoading && PMIEasyChart.this.propertiesLoading > 0) {
                Graphics2D g2 = (Graphics2D) g.create();
                String text = translate("words.loading");
                g2.setFont(getFont());
                int w = g2.getFontMetrics().stringWidth(text) + 12;
                int h = g2.getFontMetrics().getHeight() + 6;
                g2.setColor(new Color(255, 255, 255, 200));
                g2.fillRect(4, 4, w, h);
                g2.setColor(Color.DARK_GRAY);
                g2.drawRect(4, 4, w, h);
                g2.drawString(text, 10, 4 + 3 + g2.getFontMetrics().getAscent());
                g2.dispose();
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Controls

    private JButton createUtilityButton(String tooltipKey) {
        JButton b = new JButton();
        b.setToolTipText(translate(tooltipKey));
        b.setFocusable(false);
        b.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        b.setContentAreaFilled(false);
        return b;
    }

    private void updateUtilityButtons() {
        int size = Math.max(4, utilityButtonSize);
        maximizeButton.setIcon(new MaximizeIcon(size, size));
        maximizeButton.setToolTipText(translate(currentlyMaximized
                ? "fpmi.Components.EasyChart.Buttons.Restore.Tooltip"
                : "fpmi.Components.EasyChart.Buttons.Maximize.Tooltip"));
        printButton.setIcon(new PrintIcon(size));
        saveButton.setIcon(new SaveIcon(size, size));
        buttonPanel.removeAll();
        if (showMaximize) {
            buttonPanel.add(maximizeButton);
        }
        if (showPrint) {
            buttonPanel.add(printButton);
        }
        if (showSave) {
            buttonPanel.add(saveButton);
        }
        buttonPanel.revalidate();
        buttonPanel.repaint();
    }

    /**
     * Places the date range control of the mode and the pen control panel around the chart; a
     * maximized chart shows neither.
     */
    private void layoutControls() {
        removeAll();
        add(chartHolder, BorderLayout.CENTER);
        if (!currentlyMaximized) {
            JComponent range = chartMode == CHART_MODE_HISTORICAL ? dateRange
                    : chartMode == CHART_MODE_REALTIME ? rtDateRange : null;
            if (range != null) {
                add(range, dateRangeLocation == DATE_RANGE_BOTTOM ? BorderLayout.SOUTH : BorderLayout.NORTH);
            }
            if (allowPenManipulation) {
                add(penPanel, BorderLayout.WEST);
            }
        }
        chartHolder.setBorder(chartBorder);
        penPanel.setBorder(penBorder);
        dateRange.setBorder(dateRangeBorder);
        rtDateRange.setBorder(dateRangeBorder);
        revalidate();
        repaint();
    }

    private static class PrintIcon implements Icon {
        private final int size;

        PrintIcon(int size) {
            this.size = size;
        }

        public int getIconWidth() {
            return size;
        }

        public int getIconHeight() {
            return size;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(x, y);
            int s = size;
            g2.setColor(Color.WHITE);
            g2.fillRect(s / 4, 0, s / 2, s / 2);
            g2.setColor(Color.DARK_GRAY);
            g2.drawRect(s / 4, 0, s / 2, s / 2);
            g2.setColor(Color.GRAY);
            g2.fillRect(0, s / 3, s - 1, s / 3);
            g2.setColor(Color.WHITE);
            g2.fillRect(s / 4, 2 * s / 3, s / 2, s / 3 - 1);
            g2.setColor(Color.DARK_GRAY);
            g2.drawRect(s / 4, 2 * s / 3, s / 2, s / 3 - 1);
            g2.dispose();
        }
    }

    /**
     * The realtime range control: "Last [count] [unit]".
     */
    class RealtimeDateRange extends JPanel {
        private final JLabel label = new JLabel();
        private final JSpinner count = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
        private final JComboBox<String> units;
        private final int[] unitSeconds = {1, 60, 3600, 86400};
        private boolean updating;

        RealtimeDateRange() {
            super(new FlowLayout(FlowLayout.LEFT, 5, 2));
            setOpaque(false);
            units = new JComboBox<String>(new String[]{TranslationUtils.t(this, "Seconds"),
                    TranslationUtils.t(this, "Minutes"), TranslationUtils.t(this, "Hours"),
                    TranslationUtils.t(this, "Days")});
            add(label);
            add(count);
            add(units);
            count.addChangeListener(e -> {
                if (!updating) {
                    setUnitCount(((Number) count.getValue()).intValue());
                }
            });
            units.addItemListener(e -> {
                if (!updating && e.getStateChange() == ItemEvent.SELECTED) {
                    setUnit(unitSeconds[units.getSelectedIndex()]);
                }
            });
        }

        void refresh() {
            updating = true;
            try {
                label.setText(TranslationUtils.t(this, rtLabel));
                count.setValue(Math.max(1, unitCount));
                for (int i = 0; i < unitSeconds.length; i++) {
                    if (unitSeconds[i] == unit) {
                        units.setSelectedIndex(i);
                    }
                }
            } finally {
                updating = false;
            }
        }
    }

    /**
     * The check boxes that turn pens on and off, grouped by pen group.
     */
    class PenControlPanel extends JPanel {
        private final Map<String, JCheckBox> boxes = new LinkedHashMap<String, JCheckBox>();

        PenControlPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setOpaque(false);
        }

        void rebuild() {
            removeAll();
            boxes.clear();
            pendingPenChanges.clear();

            List<Pen> controllable = new ArrayList<Pen>();
            for (Pen pen : createPens()) {
                if (!pen.getBoolean(PenAttribute.HIDDEN) && pen.getBoolean(PenAttribute.USER_SELECTABLE)) {
                    controllable.add(pen);
                }
            }
            if (alphabetizePens) {
                Collections.sort(controllable, new Comparator<Pen>() {
                    public int compare(Pen a, Pen b) {
                        return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
                    }
                });
            }

            Map<String, List<Pen>> groups = new LinkedHashMap<String, List<Pen>>();
            for (Pen pen : controllable) {
                String group = penGrouping ? pen.getString(PenAttribute.GROUP_NAME) : "";
                if (group == null || group.trim().isEmpty()) {
                    group = penGrouping ? emptyGroupName : "";
                }
                if (!groups.containsKey(group)) {
                    groups.put(group, new ArrayList<Pen>());
                }
                groups.get(group).add(pen);
            }

            for (Map.Entry<String, List<Pen>> group : groups.entrySet()) {
                if (penGrouping && group.getKey() != null && !group.getKey().isEmpty()) {
                    JLabel header = new JLabel(TranslationUtils.t(PMIEasyChart.this, group.getKey()));
                    header.setFont(getFont() == null ? null : getFont().deriveFont(Font.BOLD));
                    header.setForeground(PMIEasyChart.this.getForeground());
                    add(header);
                    add(Box.createVerticalStrut(vGap));
                }
                for (final Pen pen : group.getValue()) {
                    final String name = pen.getGroupAndName();
                    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, hGap, 0));
                    row.setOpaque(false);
                    row.setAlignmentX(Component.LEFT_ALIGNMENT);
                    final JCheckBox box = new JCheckBox(TranslationUtils.t(PMIEasyChart.this, pen.getName()),
                            isPenChecked(pen));
                    box.setOpaque(false);
                    box.setFont(PMIEasyChart.this.getFont());
                    box.setForeground(PMIEasyChart.this.getForeground());
                    box.addItemListener(e -> penToggled(name, box.isSelected()));
                    boxes.put(name, box);
                    row.add(box);
                    if (allowColorChanges) {
                        final JButton color = new JButton(new ColorIcon(pen));
                        color.setBorder(BorderFactory.createEmptyBorder());
                        color.setContentAreaFilled(false);
                        color.addActionListener(e -> {
                            Color c = JColorChooser.showDialog(PMIEasyChart.this, pen.getName(),
                                    pen.getColor(PenAttribute.COLOR));
                            if (c != null) {
                                setPenColor(name, c);
                            }
                        });
                        row.add(color);
                    }
                    add(row);
                    add(Box.createVerticalStrut(vGap));
                }
            }
            if (!autoApply && !boxes.isEmpty()) {
                JButton apply = new JButton(translate("words.apply"));
                apply.setAlignmentX(Component.LEFT_ALIGNMENT);
                apply.addActionListener(e -> applyPenChanges());
                add(Box.createVerticalStrut(5));
                add(apply);
            }
            revalidate();
            repaint();
        }
    }

    private static class ColorIcon implements Icon {
        private final Pen pen;

        ColorIcon(Pen pen) {
            this.pen = pen;
        }

        public int getIconWidth() {
            return 12;
        }

        public int getIconHeight() {
            return 12;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(pen.getColor(PenAttribute.COLOR));
            g.fillRect(x, y, 11, 11);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x, y, 11, 11);
        }
    }

    private void penToggled(String name, boolean checked) {
        pendingPenChanges.put(name, checked);
        if (autoApply) {
            applyPenChanges();
        }
    }

    /**
     * Applies the pen control changes: in lightweight mode by showing or hiding the pens already
     * queried, in heavyweight mode by rebuilding the chart with only the checked pens queried.
     */
    void applyPenChanges() {
        if (pendingPenChanges.isEmpty()) {
            return;
        }
        penChecked.putAll(pendingPenChanges);
        if (penControlMode == PEN_CONTROL_LIGHTWEIGHT) {
            for (Map.Entry<String, Boolean> change : pendingPenChanges.entrySet()) {
                PenData pd = penDataByName.get(change.getKey());
                if (pd != null) {
                    pd.setVisible(change.getValue());
                }
            }
            pendingPenChanges.clear();
        } else {
            pendingPenChanges.clear();
            reconfigure();
        }
    }

    private void setPenColor(String name, Color color) {
        penColorOverrides.put(name, color);
        PenData pd = penDataByName.get(name);
        if (pd != null) {
            pd.getPen().set(PenAttribute.COLOR, color);
        }
        chartPanel.createChart();
        penPanel.repaint();
    }

    /**
     * Hands rows dropped from a power table to the onPowerTableRowsDropped extension function.
     */
    public void onPowerTableDrop(SelectedRows rows) {
        ExtensionFunction.invoke(this, log, "onPowerTableRowsDropped", Void.class, null, rows.getSourceTable(),
                rows.getRows(), rows.getData());
    }

    // ------------------------------------------------------------------------------------------
    // Component overrides

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        if (chartPanel != null) {
            chartPanel.setBackground(bg);
        }
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (chartPanel != null) {
            chartPanel.setForeground(fg);
            penPanel.rebuild();
        }
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (chartPanel != null) {
            dateRange.setFont(font);
            penPanel.rebuild();
            chartPanel.createChart();
        }
    }

    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        rtDateRange.refresh();
        dateRange.localeChanged(newLocale);
        penPanel.rebuild();
        chartPanel.createChart();
    }

    @Override
    public void setPropertyValue(String name, Object value) throws ClassCastException {
        super.setPropertyValue(name, value);
        if (name.startsWith(GROUP_PREFIX)) {
            reconfigure();
        }
    }

    // ------------------------------------------------------------------------------------------
    // LoadingMonitor

    public int getPropertiesLoading() {
        return propertiesLoading;
    }

    public void setPropertiesLoading(int loading) {
        int old = propertiesLoading;
        propertiesLoading = loading;
        firePropertyChange("propertiesLoading", old, loading);
        chartPanel.repaint();
    }

    // ------------------------------------------------------------------------------------------
    // Properties: configuration datasets

    public Dataset getPens() {
        return pens;
    }

    public void setPens(Dataset pens) {
        Dataset old = this.pens;
        this.pens = pens;
        penChecked.clear();
        firePropertyChange("pens", old, pens);
        reconfigure();
    }

    public Dataset getTagPens() {
        return tagPens;
    }

    public void setTagPens(Dataset tagPens) {
        Dataset old = this.tagPens;
        this.tagPens = tagPens;
        penChecked.clear();
        firePropertyChange("tagPens", old, tagPens);
        reconfigure();
    }

    public Dataset getCalcPens() {
        return calcPens;
    }

    public void setCalcPens(Dataset calcPens) {
        Dataset old = this.calcPens;
        this.calcPens = calcPens;
        penChecked.clear();
        firePropertyChange("calcPens", old, calcPens);
        reconfigure();
    }

    public Dataset getAxes() {
        return axes;
    }

    public void setAxes(Dataset axes) {
        Dataset old = this.axes;
        this.axes = axes;
        firePropertyChange("axes", old, axes);
        reconfigure();
    }

    public Dataset getSubplots() {
        return subplots;
    }

    public void setSubplots(Dataset subplots) {
        Dataset old = this.subplots;
        this.subplots = subplots;
        firePropertyChange("subplots", old, subplots);
        reconfigure();
    }

    /**
     * The where clause of each pen group, keyed "group_" + group name; null when there are none.
     */
    public Map<String, String> getGroupWheres() {
        TreeMap<String, DynamicPropertyDescriptor> props = getDynamicProps();
        if (props == null) {
            return null;
        }
        Map<String, String> wheres = new LinkedHashMap<String, String>();
        for (Map.Entry<String, DynamicPropertyDescriptor> e : props.entrySet()) {
            if (e.getKey().startsWith(GROUP_PREFIX)) {
                Object v = e.getValue().getValue();
                wheres.put(e.getKey(), v == null ? null : v.toString());
            }
        }
        return wheres.isEmpty() ? null : wheres;
    }

    /**
     * Each group where clause becomes a dynamic string property of the chart, so it can be bound.
     */
    public void setGroupWheres(Map<String, String> groupWheres) {
        TreeMap<String, DynamicPropertyDescriptor> props = new TreeMap<String, DynamicPropertyDescriptor>();
        TreeMap<String, DynamicPropertyDescriptor> old = getDynamicProps();
        if (old != null) {
            for (Map.Entry<String, DynamicPropertyDescriptor> e : old.entrySet()) {
                if (!e.getKey().startsWith(GROUP_PREFIX)) {
                    props.put(e.getKey(), e.getValue());
                }
            }
        }
        if (groupWheres != null) {
            for (Map.Entry<String, String> e : groupWheres.entrySet()) {
                String group = e.getKey().substring(Math.min(e.getKey().length(), GROUP_PREFIX.length()));
                props.put(e.getKey(), new DynamicPropertyDescriptor(e.getKey(),
                        "The where clause for the pens of group " + group, String.class, e.getValue()));
            }
        }
        setDynamicProps(props);
        reconfigure();
    }

    // ------------------------------------------------------------------------------------------
    // Properties: behavior

    public int getChartMode() {
        return chartMode;
    }

    public void setChartMode(int chartMode) {
        int old = this.chartMode;
        this.chartMode = chartMode;
        clearZoom();
        rtDateRange.refresh();
        layoutControls();
        firePropertyChange("chartMode", old, chartMode);
        reconfigure();
    }

    public boolean isAllowPenManipulation() {
        return allowPenManipulation;
    }

    public void setAllowPenManipulation(boolean allowPenManipulation) {
        this.allowPenManipulation = allowPenManipulation;
        layoutControls();
    }

    public int getPenControlMode() {
        return penControlMode;
    }

    public void setPenControlMode(int penControlMode) {
        this.penControlMode = penControlMode;
        reconfigure();
    }

    public boolean isAutoApply() {
        return autoApply;
    }

    public void setAutoApply(boolean autoApply) {
        this.autoApply = autoApply;
        penPanel.rebuild();
    }

    public int getPollRate() {
        return pollRate;
    }

    public void setPollRate(int pollRate) {
        this.pollRate = pollRate;
        reconfigure();
    }

    public String getEmptyGroupName() {
        return emptyGroupName;
    }

    public void setEmptyGroupName(String emptyGroupName) {
        this.emptyGroupName = emptyGroupName;
        penPanel.rebuild();
    }

    public boolean isPenGrouping() {
        return penGrouping;
    }

    public void setPenGrouping(boolean penGrouping) {
        this.penGrouping = penGrouping;
        penPanel.rebuild();
    }

    public boolean isAutoPositionAxes() {
        return autoPositionAxes;
    }

    public void setAutoPositionAxes(boolean autoPositionAxes) {
        this.autoPositionAxes = autoPositionAxes;
        chartPanel.createChart();
    }

    public boolean isAutoColorPens() {
        return autoColorPens;
    }

    public void setAutoColorPens(boolean autoColorPens) {
        this.autoColorPens = autoColorPens;
        reconfigure();
    }

    public Color[] getAutoColorList() {
        return autoColorList;
    }

    public void setAutoColorList(Color[] autoColorList) {
        this.autoColorList = autoColorList;
        reconfigure();
    }

    public boolean isAllowColorChanges() {
        return allowColorChanges;
    }

    public void setAllowColorChanges(boolean allowColorChanges) {
        this.allowColorChanges = allowColorChanges;
        penPanel.rebuild();
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
        chartPanel.repaint();
    }

    public boolean isShowWarnings() {
        return showWarnings;
    }

    public void setShowWarnings(boolean showWarnings) {
        this.showWarnings = showWarnings;
    }

    public boolean isShowPopup() {
        return showPopup;
    }

    public void setShowPopup(boolean showPopup) {
        this.showPopup = showPopup;
        chartPanel.setShowPopup(showPopup);
    }

    public boolean isTooltips() {
        return chartPanel.isTooltips();
    }

    public void setTooltips(boolean tooltips) {
        chartPanel.setTooltips(tooltips);
        chartPanel.createChart();
    }

    public String getGlobalWhereClause() {
        return globalWhereClause;
    }

    public void setGlobalWhereClause(String globalWhereClause) {
        this.globalWhereClause = globalWhereClause;
        reconfigure();
    }

    public String getSelectedXValue() {
        return chartPanel.getSelectedXValue();
    }

    /** Ignored: the selected x value follows the mark and x-trace position. */
    public void setSelectedXValue(String selectedXValue) {
    }

    public int getDatapoints() {
        return datapoints;
    }

    /** Ignored: the count follows the data. */
    public void setDatapoints(int datapoints) {
    }

    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    public void setExtensionFunctions(Map<String, ExtensionFunction> extensionFunctions) {
        this.extensionFunctions = extensionFunctions;
        chartPanel.createChart();
    }

    // ------------------------------------------------------------------------------------------
    // Properties: layout and appearance

    public int getPlotOrientation() {
        return plotOrientation;
    }

    public void setPlotOrientation(int plotOrientation) {
        this.plotOrientation = plotOrientation;
        chartPanel.createChart();
    }

    public boolean isCurrentlyMaximized() {
        return currentlyMaximized;
    }

    public void setCurrentlyMaximized(boolean currentlyMaximized) {
        boolean old = this.currentlyMaximized;
        this.currentlyMaximized = currentlyMaximized;
        updateUtilityButtons();
        layoutControls();
        firePropertyChange("currentlyMaximized", old, currentlyMaximized);
    }

    public boolean isInvertTimeAxis() {
        return invertTimeAxis;
    }

    public void setInvertTimeAxis(boolean invertTimeAxis) {
        this.invertTimeAxis = invertTimeAxis;
        chartPanel.createChart();
    }

    public Color getPlotBackground() {
        return chartPanel.getPlotBackground();
    }

    public void setPlotBackground(Color plotBackground) {
        chartPanel.setPlotBackground(plotBackground);
    }

    public Color getPlotOutlineColor() {
        return plotOutlineColor;
    }

    public void setPlotOutlineColor(Color plotOutlineColor) {
        this.plotOutlineColor = plotOutlineColor;
        chartPanel.createChart();
    }

    public Color getEditorForegroundColor() {
        return editorForegroundColor;
    }

    public void setEditorForegroundColor(Color editorForegroundColor) {
        this.editorForegroundColor = editorForegroundColor;
        dateRange.setForeground(editorForegroundColor);
    }

    public Color getEditorBackgroundColor() {
        return editorBackgroundColor;
    }

    public void setEditorBackgroundColor(Color editorBackgroundColor) {
        this.editorBackgroundColor = editorBackgroundColor;
        dateRange.setEditorBackground(editorBackgroundColor);
    }

    public Color getGridlineColor() {
        return chartPanel.getGridlineColor();
    }

    public void setGridlineColor(Color gridlineColor) {
        chartPanel.setGridlineColor(gridlineColor);
    }

    public float getGridlineWidth() {
        return chartPanel.getGridlineWidth();
    }

    public void setGridlineWidth(float gridlineWidth) {
        chartPanel.setGridlineWidth(gridlineWidth);
    }

    public String getGridlineDashPattern() {
        return chartPanel.getGridlineDashPattern();
    }

    public void setGridlineDashPattern(String gridlineDashPattern) {
        chartPanel.setGridlineDashPattern(gridlineDashPattern);
    }

    public int getDateRangeLocation() {
        return dateRangeLocation;
    }

    public void setDateRangeLocation(int dateRangeLocation) {
        this.dateRangeLocation = dateRangeLocation;
        layoutControls();
    }

    public int getLegend() {
        return legend;
    }

    public void setLegend(int legend) {
        this.legend = legend;
        chartPanel.createChart();
    }

    public Border getChartBorder() {
        return chartBorder;
    }

    public void setChartBorder(Border chartBorder) {
        this.chartBorder = chartBorder;
        layoutControls();
    }

    public Border getPenBorder() {
        return penBorder;
    }

    public void setPenBorder(Border penBorder) {
        this.penBorder = penBorder;
        layoutControls();
    }

    public Border getDateRangeBorder() {
        return dateRangeBorder;
    }

    public void setDateRangeBorder(Border dateRangeBorder) {
        this.dateRangeBorder = dateRangeBorder;
        layoutControls();
    }

    public String getTitle() {
        return chartPanel.getTitle();
    }

    public void setTitle(String title) {
        chartPanel.setTitle(title);
    }

    public Font getTitleFont() {
        return chartPanel.getTitleFont();
    }

    public void setTitleFont(Font titleFont) {
        chartPanel.setTitleFont(titleFont);
    }

    public String getXAxisLabel() {
        return xAxisLabel;
    }

    public void setXAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
        chartPanel.createChart();
    }

    public boolean isXAxisAutoRange() {
        return xAxisAutoRange;
    }

    public void setXAxisAutoRange(boolean xAxisAutoRange) {
        this.xAxisAutoRange = xAxisAutoRange;
        chartPanel.createChart();
    }

    public double getXAxisMargin() {
        return xAxisMargin;
    }

    public void setXAxisMargin(double xAxisMargin) {
        this.xAxisMargin = xAxisMargin;
        chartPanel.createChart();
    }

    public boolean isXAxisVisible() {
        return xAxisVisible;
    }

    public void setXAxisVisible(boolean xAxisVisible) {
        this.xAxisVisible = xAxisVisible;
        chartPanel.createChart();
    }

    public Font getAxisLabelFont() {
        return axisLabelFont;
    }

    public void setAxisLabelFont(Font axisLabelFont) {
        this.axisLabelFont = axisLabelFont;
        chartPanel.createChart();
    }

    public Font getAxisTickLabelFont() {
        return axisTickLabelFont;
    }

    public void setAxisTickLabelFont(Font axisTickLabelFont) {
        this.axisTickLabelFont = axisTickLabelFont;
        chartPanel.createChart();
    }

    public String getXTraceLargeNumberFormat() {
        return xTraceLargeNumberFormat;
    }

    public void setXTraceLargeNumberFormat(String xTraceLargeNumberFormat) {
        this.xTraceLargeNumberFormat = xTraceLargeNumberFormat;
        chartPanel.createChart();
    }

    public String getXTraceSmallNumberFormat() {
        return xTraceSmallNumberFormat;
    }

    public void setXTraceSmallNumberFormat(String xTraceSmallNumberFormat) {
        this.xTraceSmallNumberFormat = xTraceSmallNumberFormat;
        chartPanel.createChart();
    }

    public double getXTraceNumberFormatThreshold() {
        return xTraceNumberFormatThreshold;
    }

    public void setXTraceNumberFormatThreshold(double xTraceNumberFormatThreshold) {
        this.xTraceNumberFormatThreshold = xTraceNumberFormatThreshold;
        chartPanel.createChart();
    }

    public boolean getXTraceTrackMouse() {
        return chartPanel.getXTraceTrackMouse();
    }

    public void setXTraceTrackMouse(boolean xTraceTrackMouse) {
        chartPanel.setXTraceTrackMouse(xTraceTrackMouse);
    }

    public int getHGap() {
        return hGap;
    }

    public void setHGap(int hGap) {
        this.hGap = hGap;
        penPanel.rebuild();
    }

    public int getVGap() {
        return vGap;
    }

    public void setVGap(int vGap) {
        this.vGap = vGap;
        penPanel.rebuild();
    }

    public boolean isAlphabetizePens() {
        return alphabetizePens;
    }

    public void setAlphabetizePens(boolean alphabetizePens) {
        this.alphabetizePens = alphabetizePens;
        penPanel.rebuild();
    }

    public double getSubplotGap() {
        return subplotGap;
    }

    public void setSubplotGap(double subplotGap) {
        this.subplotGap = subplotGap;
        chartPanel.createChart();
    }

    public boolean isShowMaximize() {
        return showMaximize;
    }

    public void setShowMaximize(boolean showMaximize) {
        this.showMaximize = showMaximize;
        updateUtilityButtons();
    }

    public boolean isShowPrint() {
        return showPrint;
    }

    public void setShowPrint(boolean showPrint) {
        this.showPrint = showPrint;
        updateUtilityButtons();
    }

    public boolean isShowSave() {
        return showSave;
    }

    public void setShowSave(boolean showSave) {
        this.showSave = showSave;
        updateUtilityButtons();
    }

    public int getUtilityButtonSize() {
        return utilityButtonSize;
    }

    public void setUtilityButtonSize(int utilityButtonSize) {
        this.utilityButtonSize = utilityButtonSize;
        updateUtilityButtons();
    }

    // ------------------------------------------------------------------------------------------
    // Properties: pen style options

    public double getBarMargin() {
        return barMargin;
    }

    public void setBarMargin(double barMargin) {
        this.barMargin = barMargin;
        chartPanel.createChart();
    }

    public double getGapThreshold() {
        return gapThreshold;
    }

    public void setGapThreshold(double gapThreshold) {
        this.gapThreshold = gapThreshold;
        chartPanel.createChart();
    }

    public double getXOffset3D() {
        return xOffset3D;
    }

    public void setXOffset3D(double xOffset3D) {
        this.xOffset3D = xOffset3D;
        chartPanel.createChart();
    }

    public double getYOffset3D() {
        return yOffset3D;
    }

    public void setYOffset3D(double yOffset3D) {
        this.yOffset3D = yOffset3D;
        chartPanel.createChart();
    }

    public double getDigitalGap() {
        return digitalGap;
    }

    public void setDigitalGap(double digitalGap) {
        this.digitalGap = digitalGap;
        reconfigure();
    }

    // ------------------------------------------------------------------------------------------
    // Properties: historical range

    public PMIDateRange getDateRange() {
        return dateRange;
    }

    public JComponent getRtDateRange() {
        return rtDateRange;
    }

    public String getStartupRange() {
        return dateRange.getStartupRange();
    }

    public void setStartupRange(String startupRange) {
        dateRange.setStartupRange(startupRange);
    }

    public String getStartupSelection() {
        return dateRange.getStartupSelection();
    }

    public void setStartupSelection(String startupSelection) {
        dateRange.setStartupSelection(startupSelection);
    }

    public String getMaxSelectionSize() {
        return dateRange.getMaxSelectionSize();
    }

    public void setMaxSelectionSize(String maxSelectionSize) {
        dateRange.setMaxSelectionSize(maxSelectionSize);
    }

    public Date getOuterRangeStart() {
        return dateRange.getOuterRangeStartDate();
    }

    public void setOuterRangeStart(Date outerRangeStart) {
        dateRange.setOuterRangeStartDate(outerRangeStart);
    }

    public Date getOuterRangeEnd() {
        return dateRange.getOuterRangeEndDate();
    }

    public void setOuterRangeEnd(Date outerRangeEnd) {
        dateRange.setOuterRangeEndDate(outerRangeEnd);
    }

    public int getDateStyle() {
        return dateRange.getDateStyle();
    }

    public void setDateStyle(int dateStyle) {
        dateRange.setDateStyle(dateStyle);
        chartPanel.createChart();
    }

    public int getTimeStyle() {
        return dateRange.getTimeStyle();
    }

    public void setTimeStyle(int timeStyle) {
        dateRange.setTimeStyle(timeStyle);
        chartPanel.createChart();
    }

    public boolean isShowHistogram() {
        return showHistogram;
    }

    public void setShowHistogram(boolean showHistogram) {
        this.showHistogram = showHistogram;
        if (!showHistogram) {
            dateRange.setHistogram(null);
        }
        reconfigure();
    }

    public Color getTodayIndicatorColor() {
        return dateRange.getTodayIndicatorColor();
    }

    public void setTodayIndicatorColor(Color todayIndicatorColor) {
        dateRange.setTodayIndicatorColor(todayIndicatorColor);
    }

    public Color getBoxFill() {
        return dateRange.getBoxFill();
    }

    public void setBoxFill(Color boxFill) {
        dateRange.setBoxFill(boxFill);
    }

    public Color getSelectionHighlight() {
        return dateRange.getSelectionHighlight();
    }

    public void setSelectionHighlight(Color selectionHighlight) {
        dateRange.setSelectionHighlight(selectionHighlight);
    }

    public int getTrackMargin() {
        return dateRange.getTrackMargin();
    }

    public void setTrackMargin(int trackMargin) {
        dateRange.setTrackMargin(trackMargin);
    }

    public float getTickDensity() {
        return dateRange.getTickDensity();
    }

    public void setTickDensity(float tickDensity) {
        dateRange.setTickDensity(tickDensity);
    }

    public Color getHighDensityColor() {
        return dateRange.getHighDensityColor();
    }

    public void setHighDensityColor(Color highDensityColor) {
        dateRange.setHighDensityColor(highDensityColor);
    }

    // ------------------------------------------------------------------------------------------
    // Properties: tag history

    public int getTagHistoryResolution() {
        return tagHistoryResolution;
    }

    public void setTagHistoryResolution(int tagHistoryResolution) {
        this.tagHistoryResolution = tagHistoryResolution;
        reconfigure();
    }

    public int getTagHistoryResolutionMode() {
        return tagHistoryResolutionMode;
    }

    public void setTagHistoryResolutionMode(int tagHistoryResolutionMode) {
        this.tagHistoryResolutionMode = tagHistoryResolutionMode;
        reconfigure();
    }

    public boolean getTagHistoryAllowInterpolation() {
        return tagHistoryAllowInterpolation;
    }

    public void setTagHistoryAllowInterpolation(boolean tagHistoryAllowInterpolation) {
        this.tagHistoryAllowInterpolation = tagHistoryAllowInterpolation;
        reconfigure();
    }

    public boolean getTagHistoryValidateScanclass() {
        return tagHistoryValidateScanclass;
    }

    public void setTagHistoryValidateScanclass(boolean tagHistoryValidateScanclass) {
        this.tagHistoryValidateScanclass = tagHistoryValidateScanclass;
        reconfigure();
    }

    public boolean getTagHistoryIgnoreBadData() {
        return tagHistoryIgnoreBadData;
    }

    public void setTagHistoryIgnoreBadData(boolean tagHistoryIgnoreBadData) {
        this.tagHistoryIgnoreBadData = tagHistoryIgnoreBadData;
        reconfigure();
    }

    public boolean getTagHistoryBypassCache() {
        return tagHistoryBypassCache;
    }

    public void setTagHistoryBypassCache(boolean tagHistoryBypassCache) {
        this.tagHistoryBypassCache = tagHistoryBypassCache;
        reconfigure();
    }

    // ------------------------------------------------------------------------------------------
    // Properties: realtime range

    public int getUnitCount() {
        return unitCount;
    }

    public void setUnitCount(int unitCount) {
        int old = this.unitCount;
        this.unitCount = unitCount;
        rtDateRange.refresh();
        firePropertyChange("unitCount", old, unitCount);
        if (chartMode == CHART_MODE_REALTIME) {
            clearZoom();
            reconfigure();
        }
    }

    public int getUnit() {
        return unit;
    }

    /** The unit of the realtime range, in seconds: 1, 60, 3600 or 86400. */
    public void setUnit(int unit) {
        int old = this.unit;
        this.unit = unit;
        rtDateRange.refresh();
        firePropertyChange("unit", old, unit);
        if (chartMode == CHART_MODE_REALTIME) {
            clearZoom();
            reconfigure();
        }
    }

    public String getRtLabel() {
        return rtLabel;
    }

    public void setRtLabel(String rtLabel) {
        this.rtLabel = rtLabel;
        rtDateRange.refresh();
    }
}
