/*
 * Builds and shows a bar, stacked, layered or area chart from a Dataset whose column 0 holds
 * category labels and whose other columns hold numbers. Every property setter stores its value and
 * then calls updateChart, which runs createChart to turn the Dataset into a
 * DefaultCategoryDataset, build the axes and the renderer, add item labels, tooltips and a legend,
 * and install the new chart. Any failure during the rebuild is reported through ErrorUtil and the
 * shared default chart is shown instead. Each item's paint goes through the getBarColor extension
 * function, and all visible text is passed through TranslationUtils.t again whenever the locale
 * changes.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.chart.PMIChartPanel;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.border.Border;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LayeredBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;
import org.jfree.util.SortOrder;

/**
 * Chart panel component that declares the "enabled" property as removed with no renames, keeps its
 * dynamic property descriptors in a map, and holds the extension functions consulted when bars are
 * painted.
 */
@PropertyAmendments(
    removals = @PropRemoved("enabled"),
    renames = {}
)
public class PMIBarChart extends PMIChartPanel implements DesignerInitializable, MutableDynamicPropertyProvider, ExtensibleComponent
{

    // Values for extractOrder. EXTRACT_COLUMN makes each data row a series and each numeric column
    // a category; EXTRACT_ROW does the reverse.
    public static final int EXTRACT_COLUMN = 0;

    public static final int EXTRACT_ROW = 1;

    public static final int ROTATION_CLOCKWISE = 0;

    public static final int ROTATION_COUNTER = 1;

    // Codes for rendererType. createRenderer maps each code to one JFreeChart renderer and throws
    // for any other value, and is3D treats codes 1 and 3 as needing 3D axes.
    public static final int RENDERER_BAR = 0;

    public static final int RENDERER_BAR3D = 1;

    public static final int RENDERER_STACKEDBAR = 2;

    public static final int RENDERER_STACKEDBAR3D = 3;

    public static final int RENDERER_LAYERED = 4;

    public static final int RENDERER_AREA = 5;

    public static final String ROW_FORMAT = "Row.%d";

    public static final String COLUMN_FORMAT = "Column.%d";

    /**
     * The logger for this component.
     */
    private LoggerEx log = VisionModule.getLogger("Components.BarChart");

    // A single static pie chart with no dataset, shared by every instance. It is shown at
    // construction, when the data is null or has no columns, and after any failed rebuild.
    private static final JFreeChart defaultChart = ChartFactory.createPieChart("Chart", null, true, true, false);


    // Sample data of one label column and two Integer columns over five rows, loaded by initialize
    // so a new chart has something to draw.
    static Dataset createExampleData()
    {
        return DatasetBuilder.newBuilder()
                            .colNames("Label", "North Area", "South Area")
                            .colTypes(String.class, Integer.class, Integer.class)
                            .addRow("Jan", 15, 35)
                            .addRow("Feb", 21, 36)
                            .addRow("Mar", 17, 23)
                            .addRow("Apr", 11, 39)
                            .addRow("May", 16, 32)
                            .build();
    }


    // Stays null until setExtensionFunctions is called. getBarColor passes this component to
    // ExtensionFunction.invoke so the map can be looked up by name.
    Map<String, ExtensionFunction> extensionFunctions = null;


    @Override
    public Map<String, ExtensionFunction> getExtensionFunctions()
    {
        return extensionFunctions;
    }


    @Override
    public void setExtensionFunctions(Map<String, ExtensionFunction> map)
    {
        extensionFunctions = map;
    }


    String title = "";
    Color plotBackground = Color.white;
    boolean legend = true;
    boolean tooltips = true;
    boolean vertical = true;

    // Source table. Column 0 supplies the labels and columns 1 onward must coerce to numbers.
    // setData replaces it only when isValidFormat passes.
    Dataset data = null;

    boolean shadows = true;
    boolean gradient = true;

    boolean labels = false;

    String valueLabel = "Energy (mW)";
    String categoryLabel = "";

    // By default each data column becomes a series.
    int extractOrder = EXTRACT_ROW;

    // Passed to CategoryPlot.setForegroundAlpha, so 0.85 draws the bars 85% opaque over the plot
    // background.
    float foregroundAlpha = 0.85f;

    int rendererType = RENDERER_BAR;
    // Fractions of the axis length: categoryMargin is the total gap shared out between categories,
    // and itemMargin is the gap between bars inside one category, applied only to BarRenderer
    // subclasses.
    double categoryMargin = 0.15d;
    double itemMargin = 0.07d;
    // Entry i paints series i. Series past the end of the array keep the renderer's own paint, so
    // with the eight defaults the ninth series (index 8) uses the JFreeChart colour.
    protected Color[] seriesColors = new Color[]{Color.blue, Color.red, Color.green, Color.yellow,
                                              Color.orange, Color.magenta, Color.cyan, Color.pink};
    // Index into CATEGORY_LABEL_POSITIONS. setCatAxisLabelPosition accepts only 0 to 4.
    int catAxisLabelPosition = 0;
    double barLabelOffset = 2.0;
    Font catAxisLabelFont = Axis.DEFAULT_AXIS_LABEL_FONT;
    Font valAxisLabelFont = Axis.DEFAULT_AXIS_LABEL_FONT;
    Font catAxisTickFont = Axis.DEFAULT_TICK_LABEL_FONT;
    Font valAxisTickFont = Axis.DEFAULT_TICK_LABEL_FONT;
    Font barLabelFont = new Font("SansSerif", Font.PLAIN, 10);

    Font legendFont = LegendTitle.DEFAULT_ITEM_FONT;
    Font titleFont = JFreeChart.DEFAULT_TITLE_FONT;

    Color catAxisLabelColor = Color.BLACK;
    Color valAxisLabelColor = Color.BLACK;
    Color catAxisTickColor  = Color.BLACK;
    Color valAxisTickColor  = Color.BLACK;
    Color barLabelColor     = Color.BLACK;

    // Range settings for the value axis. The bounds are used only when valAxisAutoRange is false,
    // and createValueAxis repairs an upper bound that is below the lower one.
    double valAxisUpperMargin = 0.05d;
    double catAxisUpperMargin = 0.05d;
    double catAxisLowerMargin = 0.05d;

    // When true, JFreeChart picks the value range from the data, so valAxisLowerBound and
    // valAxisUpperBound are ignored.
    boolean valAxisAutoRange = true;
    double valAxisLowerBound = 0.0d;
    double valAxisUpperBound = 100.0d;


    // Tick label layouts for the category axis, in the order of the catAxisLabelPosition codes: 0
    // level, 1 and 2 slanted down 45 and 90 degrees, 3 and 4 slanted up.
    public static final CategoryLabelPositions[] CATEGORY_LABEL_POSITIONS =
        {
            CategoryLabelPositions.STANDARD,
            CategoryLabelPositions.DOWN_45,
            CategoryLabelPositions.DOWN_90,
            CategoryLabelPositions.UP_45,
            CategoryLabelPositions.UP_90
        };

    //********************************************************
    //******************** CONSTRUCTORS **********************
    //********************************************************


    public PMIBarChart()
    {
        // Starts on the shared empty chart. Nothing is built until data is assigned or a property
        // setter runs.
        super(defaultChart);

        setPreferredSize(new Dimension(300, 300));

    }


    // Design-time setup. Each of the two setters rebuilds while data is still null, so each
    // rebuild only reselects the default chart.
    public void initialize()
    {
        setGradient(false);
        setShadows(false);

        // Assigns the field directly, so isValidFormat and the "data" property change event are
        // both skipped. The explicit updateChart then builds the first real chart.
        data = createExampleData();
        updateChart();
    }


    //********************************************************
    //********************** PRIVATE *************************
    //********************************************************

    /**
     * Method to catch nulls etc.
     */
    private synchronized void updateChart()
    {
        // All chart construction errors end here, so a bad property value never leaves the
        // component without a chart.
        try
        {
            createChart();
        }
        catch (Exception e)
        {
            // Shows the message text when there is one, and otherwise passes the exception itself
            // to ErrorUtil.
            if (e.getMessage() != null)
            {
                ErrorUtil.showError(e.getMessage());
            }
            else
            {
                ErrorUtil.showError(e);
            }
            // Falls back to the shared empty chart. A chart built before the failure is not kept.
            setChart(defaultChart);
        }
    }

    // Rebuilds the whole chart because the title, axis labels, column names and row labels are
    // passed through TranslationUtils.t only during createChart.
    public void localeChanged(Locale newLocale)
    {
        super.localeChanged(newLocale);
        updateChart();

        // The border is translated separately because it belongs to the Swing component, not to
        // the chart.
        Border border = getBorder();
        if (border instanceof TranslatableTitledBorder)
            ((TranslatableTitledBorder) border).localeChanged(newLocale);
    }


    /**
     *
     * @throws Exception if there is a problem.
     */
    private void createChart() throws Exception
    {
        // Missing or empty data is a normal state and shows the default chart without reporting an
        // error.
        if (data == null || data.getColumnCount() == 0)
        {
            setChart(defaultChart);
            return;
        }

        DefaultCategoryDataset cd = new DefaultCategoryDataset();
        // One column gives labels but no values. This throws, so updateChart reports the error and
        // shows the default chart.
        if (data.getColumnCount() < 2)
        {
            throw new Exception("Error in chart data. Need at least two columns.");
        }

        for (int r = 0; r < data.getRowCount(); r++)
        {
            Object o = data.getValueAt(r, 0);
            // A null label becomes the empty key. DefaultCategoryDataset.addValue replaces the
            // value stored under equal keys, so two rows both labelled "Jan" leave only the later
            // row's numbers.
            String rKey = (o == null) ? "" : TranslationUtils.t(this,o.toString());
            for (int c = 1; c < data.getColumnCount(); c++)
            {
                // Column names become keys after TranslationUtils.t, so the series or category
                // names follow the locale.
                String cKey = TranslationUtils.t(this,data.getColumnName(c));
                // Each cell is coerced to Double for JFreeChart. With the sample data, row "Jan"
                // and column "North Area" give 15.0.
                Double number = (Double) TypeUtilities.coerce(data.getValueAt(r, c), Double.class);
                // With EXTRACT_COLUMN, the sample cell is stored as series "Jan" and category
                // "North Area". With the default EXTRACT_ROW, it is stored as series "North Area"
                // and category "Jan".
                if (getExtractOrder() == EXTRACT_COLUMN)
                    cd.addValue(number, rKey, cKey);
                else
                    cd.addValue(number, cKey, rKey);
            }
        }

        PlotOrientation orientation = vertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;

        CategoryAxis categoryAxis = createCategoryAxis();
        ValueAxis valueAxis = createValueAxis();
        CategoryItemRenderer renderer = createRenderer(cd);

        // Series colours are set before the plot exists. The overridden getItemPaint in
        // createRenderer reads them through super.getItemPaint.
        for (int i = 0; i < seriesColors.length; i++)
        {
            renderer.setSeriesPaint(i, seriesColors[i]);
        }

        if (orientation == PlotOrientation.HORIZONTAL)
        {
            // Orient the bar label text so it's easier to see in horizontal orientation:
            // positive labels on the right, negative labels on the left.
            ItemLabelPosition position = new ItemLabelPosition(
                ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_LEFT);
            renderer.setBasePositiveItemLabelPosition(position);
            position = new ItemLabelPosition(
                ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_RIGHT);
            renderer.setBaseNegativeItemLabelPosition(position);
        }
        else if (orientation == PlotOrientation.VERTICAL)
        {
            // positive labels above the bar, negative labels below it
            ItemLabelPosition position = new ItemLabelPosition(
                ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER);
            renderer.setBasePositiveItemLabelPosition(position);
            position = new ItemLabelPosition(
                ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER);
            renderer.setBaseNegativeItemLabelPosition(position);
        }

        // Label positions are always set above, but labels are drawn only when this flag is on.
        // The anchor offset exists only on BarRenderer, so area charts keep their default spacing.
        if (labels)
        {
            if (renderer instanceof BarRenderer) {
                ((BarRenderer) renderer).setItemLabelAnchorOffset(barLabelOffset);
            }
            renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
            renderer.setBaseItemLabelFont(barLabelFont);
            renderer.setBaseItemLabelPaint(barLabelColor);
            renderer.setBaseItemLabelsVisible(true);
        }
        // In StandardCategoryToolTipGenerator the pattern fields are series key, category key and
        // formatted value, giving text such as "(North Area, Jan) = 15".
        if (tooltips) {
            renderer.setBaseToolTipGenerator(
                new StandardCategoryToolTipGenerator("({0}, {1}) = {2}",
                    getScientificNumberFormat()));
        }
        // The CategoryPlot ties together the converted dataset, both axes and the configured
        // renderer. Orientation, background, margins and rendering order are set on it afterwards.
        CategoryPlot plot = new CategoryPlot(cd, categoryAxis, valueAxis, renderer);
        plot.setOrientation(orientation);

        plot.setBackgroundPaint(plotBackground);
        categoryAxis.setCategoryMargin(categoryMargin);
        if (renderer instanceof BarRenderer)
            ((BarRenderer) renderer).setItemMargin(itemMargin);
        // For 3D renderers drawn horizontally, both rows and columns are drawn in reverse index
        // order.
        if (is3D() && (orientation == PlotOrientation.HORIZONTAL))
        {
            plot.setRowRenderingOrder(SortOrder.DESCENDING);
            plot.setColumnRenderingOrder(SortOrder.DESCENDING);
        }
        // Descending row order draws the last series first and series 0 last, so series 0 ends up
        // painted over the others in layered and area charts.
        if (rendererType == RENDERER_LAYERED || rendererType == RENDERER_AREA)
        {
            plot.setRowRenderingOrder(SortOrder.DESCENDING);
        }
        plot.setForegroundAlpha(foregroundAlpha);
        // The final false stops JFreeChart from adding its own legend. When enabled, the styled
        // legend from createLegend is added as a subtitle instead.
        JFreeChart chart = new JFreeChart(getTitle(), getTitleFont(), plot, false);
        // A null chart background leaves the area behind the plot unpainted, which matches
        // isOpaque returning false.
        chart.setBackgroundPaint(null);
        if (legend)
        {
            Title legendTitle = createLegend(plot);
            chart.addSubtitle(legendTitle);
        }

        setChart(chart);
    }

    // The legend reads its items from the plot, so it lists the series keys chosen by
    // extractOrder, in legendFont, inside a framed white box at the bottom.
    private Title createLegend(CategoryPlot plot)
    {
        LegendTitle legend = new LegendTitle(plot);
        legend.setMargin(new RectangleInsets(1, 1, 1, 1));
        legend.setFrame(new BlockBorder());
        legend.setBackgroundPaint(Color.white);
        legend.setPosition(RectangleEdge.BOTTOM);
        legend.setItemFont(legendFont);

        return legend;
    }

    // Called for every item the renderer paints. It reads the item's value from the converted
    // dataset so the extension function can choose a colour from row, column and value.
    private Paint getBarColor(int row, int column, Paint defaultPaint, CategoryDataset cds)
    {
        Number value = cds.getValue(row, column);
        // Passes the renderer's own paint twice: once in the position used for the default result,
        // and once as the last argument.
        return ExtensionFunction.invoke(this, log, "getBarColor", Paint.class, defaultPaint,
                row, column, value, defaultPaint);
    }

    // The dataset is captured by each anonymous renderer so its getItemPaint can look up values.
    // Every renderer type routes item paint through getBarColor with the series paint as the
    // default.
    private CategoryItemRenderer createRenderer(final CategoryDataset cds) throws Exception
    {
        CategoryItemRenderer renderer;

        switch (rendererType)
        {
            case RENDERER_BAR: renderer = new BarRenderer() {
                public Paint getItemPaint(int row, int col) {
                    return getBarColor(row, col, super.getItemPaint(row, col), cds);
                }
            }; break;
            case RENDERER_BAR3D: renderer = new BarRenderer3D() {
                public Paint getItemPaint(int row, int col) {
                    return getBarColor(row, col, super.getItemPaint(row, col), cds);
                }
            }; break;
            case RENDERER_STACKEDBAR: renderer = new StackedBarRenderer() {
                public Paint getItemPaint(int row, int col) {
                    return getBarColor(row, col, super.getItemPaint(row, col), cds);
                }
            }; break;
            case RENDERER_STACKEDBAR3D: renderer = new StackedBarRenderer3D() {
                public Paint getItemPaint(int row, int col) {
                    return getBarColor(row, col, super.getItemPaint(row, col), cds);
                }
            }; break;
            case RENDERER_LAYERED: renderer = new LayeredBarRenderer() {
                public Paint getItemPaint(int row, int col) {
                    return getBarColor(row, col, super.getItemPaint(row, col), cds);
                }
            }; break;
            case RENDERER_AREA: renderer = new AreaRenderer() {
                public Paint getItemPaint(int row, int col) {
                    return getBarColor(row, col, super.getItemPaint(row, col), cds);
                }
            }; break;
            default:
                throw new Exception("Unknown renderer type: " + rendererType);
        }
        // Every type except RENDERER_AREA extends BarRenderer, so the shadow and gradient settings
        // do nothing for area charts.
        if (renderer instanceof BarRenderer)
        {
            BarRenderer r = (BarRenderer) renderer;
            r.setShadowVisible(isShadows());
            // StandardBarPainter draws flat bars. When gradient is true the renderer keeps its
            // default painter.
            if (!isGradient())
                r.setBarPainter(new StandardBarPainter());
        }
        return renderer;
    }

    // Uses a 3D axis when the renderer is 3D. Its label and tick styling come from the catAxis
    // fields.
    private CategoryAxis createCategoryAxis() throws Exception
    {
        CategoryAxis axis;

        if (is3D())
        {
            axis = new CategoryAxis3D(getCategoryLabel());
        }
        else
        {
            axis = new CategoryAxis(getCategoryLabel());
        }

        // The array index is safe as long as catAxisLabelPosition stays within 0 to 4, which
        // setCatAxisLabelPosition enforces.
        axis.setCategoryLabelPositions(CATEGORY_LABEL_POSITIONS[catAxisLabelPosition]);
        axis.setLabelPaint(catAxisLabelColor);
        axis.setLabelFont(catAxisLabelFont);
        axis.setTickLabelFont(catAxisTickFont);
        axis.setTickLabelPaint(catAxisTickColor);
        axis.setUpperMargin(catAxisUpperMargin);
        axis.setLowerMargin(catAxisLowerMargin);

        return axis;
    }

    // Builds a NumberAxis, or NumberAxis3D for 3D renderers. The upper margin applies to automatic
    // ranging, and the bounds are applied only when automatic ranging is off.
    private ValueAxis createValueAxis()  throws Exception
    {
        ValueAxis axis;

        if (is3D())
        {
            axis = new NumberAxis3D(getValueLabel());
        }
        else
        {
            axis = new NumberAxis(getValueLabel());
        }

        axis.setLabelPaint(valAxisLabelColor);
        axis.setLabelFont(valAxisLabelFont);
        axis.setTickLabelFont(valAxisTickFont);
        axis.setTickLabelPaint(valAxisTickColor);
        axis.setUpperMargin(valAxisUpperMargin);

        if (!valAxisAutoRange)
        {
            double hi = valAxisUpperBound;
            double lo = valAxisLowerBound;
            // Instead of failing, a reversed range becomes one unit wide from the lower bound. For
            // example, lower 50 and upper 10 give a 50 to 51 axis.
            if (hi < lo)
            {
                hi = lo+1.0; // keep the range valid
            }

            axis.setRange(lo, hi);
        }

        return axis;
    }

    // True only for RENDERER_BAR3D and RENDERER_STACKEDBAR3D. Both axis factories and the
    // horizontal rendering order depend on this check.
    private boolean is3D()
    {
        return rendererType == RENDERER_BAR3D || rendererType == RENDERER_STACKEDBAR3D;
    }


    //********************************************************
    //**********************  PUBLIC *************************
    //********************************************************

    public boolean isOpaque()
    {
        // Not opaque, so the parent background shows through wherever the chart leaves its
        // background unpainted.
        return false;
    }
	
    //********************************************************
    //************************ Gettors ***********************
    //********************************************************

	 public Dataset getData()
	 {
	     // Returns the stored Dataset as held, whether it came from setData or from initialize.
	     return data;
	 }

    public int getExtractOrder()
    {
        return extractOrder;
    }

    public float getForegroundAlpha()
    {
        return foregroundAlpha;
    }

    public boolean isLabels()
    {
        return labels;
    }

    public boolean isLegend()
    {
        return legend;
    }

    public Color getPlotBackground()
    {
        return plotBackground;
    }

    public String getTitle()
    {
        return TranslationUtils.t(this,title);
    }

    public boolean isTooltips()
    {
        return tooltips;
    }

    //********************************************************
    //************************ Settors ***********************
    //********************************************************

    public synchronized void setData(Dataset set)
    {
        // Assigns the new value first because isValidFormat inspects the field rather than a
        // parameter.
        Dataset old = data;
        data = set;
        // Only accepted data triggers a rebuild and the "data" property change event. The event
        // fires after the rebuild, even if that rebuild fell back to the default chart.
        if (isValidFormat())
        {
            updateChart();
            firePropertyChange("data", old, set);
        }
        else
        {
            // Rejected data, including null, leaves the previous Dataset and the current chart in
            // place.
            data = old;
        }
    }

    // Accepts data that is non-null and has at least two columns, and in which every cell in
    // columns 1 onward coerces to Number. Column 0 is not checked because it only supplies labels.
    private boolean isValidFormat()
    {
        boolean isValid = (data != null);

        if (isValid) {
            // A one-column dataset is logged and rejected here, so createChart's two-column check
            // is reached only through initialize or the existing data.
            if (data.getColumnCount() < 2) {
                log.warn("Data must have at least 2 columns.");
                isValid = false;
            } else {
                List<Class<?>> columnTypes = data.getColumnTypes();

                for (int r = 0; r < data.getRowCount(); r++)
                {
                    // Loops to the number of declared column types, starting at 1 to skip the
                    // label column.
                    for (int c = 1; c < columnTypes.size(); c++)
                    {
                        try
                        {
                            TypeUtilities.coerce(data.getValueAt(r, c), Number.class);
                        }
                        catch (ClassCastException e)
                        {
                            log.warn(String.format("Value at row%d, column %d must be a numeric type.", r, c));
                            // Stops at the first cell whose coercion throws ClassCastException,
                            // after logging that cell's row and column indexes.
                            return false;
                        }
                    }
                }
            }
        }
        return isValid;
    }

    public synchronized void setExtractOrder(int order)
    {
        // Any int is stored. Values other than EXTRACT_COLUMN are handled the same way as
        // EXTRACT_ROW in createChart.
        extractOrder = order;
        updateChart();
    }

    public void setForegroundAlpha(float alpha)
    {
        foregroundAlpha = alpha;
        updateChart();
    }

    public synchronized void setLabels(boolean value)
    {
        labels = value;
        updateChart();
    }

    public synchronized void setLegend(boolean value)
    {
        legend = value;
        updateChart();
    }

    public void setPlotBackground(Color color)
    {
        plotBackground = color;
        updateChart();
    }

    public void setTitle(String text)
    {
        title = text;
        updateChart();
        // Applies the title to whichever chart is now current, including the shared default chart
        // after a fallback.
        getChart().setTitle(getTitle());
    }

    public synchronized void setTooltips(boolean value)
    {
        tooltips = value;
        updateChart();
    }

    // Returns the result of TranslationUtils.t, not the stored raw text. The same holds for
    // getValueLabel and getTitle.
    public String getCategoryLabel()
    {
        return TranslationUtils.t(this,categoryLabel);
    }

    public void setCategoryLabel(String categoryLabel)
    {
        this.categoryLabel = categoryLabel;
        updateChart();
    }

    public String getValueLabel()
    {
        return TranslationUtils.t(this,valueLabel);
    }

    public void setValueLabel(String valueLabel)
    {
        this.valueLabel = valueLabel;
        updateChart();
    }

    public boolean isVertical()
    {
        return vertical;
    }

    public void setVertical(boolean vertical)
    {
        this.vertical = vertical;
        updateChart();
    }

    public int getRendererType()
    {
        return rendererType;
    }

    // No check is made here; an unknown code reaches createRenderer, throws, and updateChart shows
    // the error and the default chart.
    public void setRendererType(int rendererType)
    {
        this.rendererType = rendererType;
        updateChart();
    }

    public double getCategoryMargin()
    {
        return categoryMargin;
    }

    public void setCategoryMargin(double categoryMargin)
    {
        this.categoryMargin = categoryMargin;
        updateChart();
    }

    public double getItemMargin()
    {
        return itemMargin;
    }

    public void setItemMargin(double itemMargin)
    {
        this.itemMargin = itemMargin;
        updateChart();
    }

    // Returns the live array, so changing an element has no effect until some setter triggers
    // updateChart.
    public Color[] getSeriesColors()
    {
        return seriesColors;
    }

    public void setSeriesColors(Color[] seriesColors)
    {
        this.seriesColors = seriesColors;
        updateChart();
    }

    public int getCatAxisLabelPosition()
    {
        return catAxisLabelPosition;
    }

    public void setCatAxisLabelPosition(int position)
    {
        // Out-of-range positions are ignored silently, with no change and no rebuild.
        if (position < 0 || position > 4) return;
        catAxisLabelPosition = position;
        updateChart();
    }

    public Font getCatAxisLabelFont()
    {
        return catAxisLabelFont;
    }

    public void setCatAxisLabelFont(Font catAxisLabelFont)
    {
        this.catAxisLabelFont = catAxisLabelFont;
        updateChart();
    }

    public Font getValAxisLabelFont()
    {
        return valAxisLabelFont;
    }

    public void setValAxisLabelFont(Font valAxisLabelFont)
    {
        this.valAxisLabelFont = valAxisLabelFont;
        updateChart();
    }

    public Font getCatAxisTickFont()
    {
        return catAxisTickFont;
    }

    public void setCatAxisTickFont(Font catAxisTickFont)
    {
        this.catAxisTickFont = catAxisTickFont;
        updateChart();
    }

    public Font getValAxisTickFont()
    {
        return valAxisTickFont;
    }

    public void setValAxisTickFont(Font valAxisTickFont)
    {
        this.valAxisTickFont = valAxisTickFont;
        updateChart();
    }

    public Color getCatAxisLabelColor()
    {
        return catAxisLabelColor;
    }

    public void setCatAxisLabelColor(Color catAxisLabelColor)
    {
        this.catAxisLabelColor = catAxisLabelColor;
        updateChart();
    }

    public Color getValAxisLabelColor()
    {
        return valAxisLabelColor;
    }

    public void setValAxisLabelColor(Color valAxisLabelColor)
    {
        this.valAxisLabelColor = valAxisLabelColor;
        updateChart();
    }

    public Color getCatAxisTickColor()
    {
        return catAxisTickColor;
    }

    public void setCatAxisTickColor(Color catAxisTickColor)
    {
        this.catAxisTickColor = catAxisTickColor;
        updateChart();
    }

    public Color getValAxisTickColor()
    {
        return valAxisTickColor;
    }

    public void setValAxisTickColor(Color valAxisTickColor)
    {
        this.valAxisTickColor = valAxisTickColor;
        updateChart();
    }


    public Font getBarLabelFont()
    {
        return barLabelFont;
    }

    public void setBarLabelFont(Font barLabelFont)
    {
        this.barLabelFont = barLabelFont;
        updateChart();
    }

   public Font getLegendFont()
    {
        return legendFont;
    }

    public void setLegendFont(Font legendFont)
    {
        this.legendFont = legendFont;
        updateChart();
    }

    public Font getTitleFont()
    {
        return titleFont;
    }

    public void setTitleFont(Font titleFont)
    {
        this.titleFont = titleFont;
        updateChart();
    }

    public double getBarLabelOffset()
    {
        return barLabelOffset;
    }

    public void setBarLabelOffset(double barLabelOffset)
    {
        this.barLabelOffset = barLabelOffset;
        updateChart();
    }

    public Color getBarLabelColor()
    {
        return barLabelColor;
    }

    public void setBarLabelColor(Color barLabelColor)
    {
        this.barLabelColor = barLabelColor;
        updateChart();
    }

    public boolean isShadows()
    {
        return shadows;
    }

    public void setShadows(boolean shadows)
    {
        this.shadows = shadows;
        updateChart();
    }

    public boolean isGradient()
    {
        return gradient;
    }

    public void setGradient(boolean gradient)
    {
        this.gradient = gradient;
        updateChart();
    }


    public double getValAxisUpperMargin()
    {
        return valAxisUpperMargin;
    }

    public void setValAxisUpperMargin(double axisUpperMargin)
    {
        this.valAxisUpperMargin = axisUpperMargin;
        updateChart();
    }
    public double getCatAxisUpperMargin()
    {
        return catAxisUpperMargin;
    }

    public void setCatAxisUpperMargin(double axisUpperMargin)
    {
        this.catAxisUpperMargin = axisUpperMargin;
        updateChart();
    }
    public double getCatAxisLowerMargin()
    {
        return catAxisLowerMargin;
    }

    public void setCatAxisLowerMargin(double axisLowerMargin)
    {
        this.catAxisLowerMargin = axisLowerMargin;
        updateChart();
    }

    public boolean isValAxisAutoRange()
    {
        return valAxisAutoRange;
    }

    public void setValAxisAutoRange(boolean valAxisAutoRange)
    {
        this.valAxisAutoRange = valAxisAutoRange;
        updateChart();
    }

    public double getValAxisLowerBound()
    {
        return valAxisLowerBound;
    }

    public void setValAxisLowerBound(double valAxisLowerBound)
    {
        this.valAxisLowerBound = valAxisLowerBound;
        updateChart();
    }

    public double getValAxisUpperBound()
    {
        return valAxisUpperBound;
    }

    public void setValAxisUpperBound(double valAxisUpperBound)
    {
        this.valAxisUpperBound = valAxisUpperBound;
        updateChart();
    }

    // Starts null until setDynamicProps supplies the map. getProperties passes this map to
    // DynamicPropertyUtil.
    private TreeMap<String,DynamicPropertyDescriptor> dynamicProps;

    @Override
    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps()
    {
        return dynamicProps;
    }

    @Override
    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> map)
    {
        dynamicProps = map;
    }


    // Property reads, writes and definition checks are all delegated to DynamicPropertyUtil with
    // this component as the target.
    @Override
    public void setPropertyValue(String name, Object value) throws ClassCastException
    {
        DynamicPropertyUtil.setPropertyValue(this, name, value);
    }

    @Override
    public Object getPropertyValue(String name)
    {
        return DynamicPropertyUtil.getPropertyValue(this, name);
    }

    @Override
    public DynamicPropertyDescriptor[] getProperties()
    {
        // Unlike the other three dynamic-property methods, this passes only the stored descriptor
        // map, not the component.
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    @Override
    public boolean isPropertyDefined(String name)
    {
        return DynamicPropertyUtil.isPropertyDefined(this, name);
    }
}
