package com.garvozo.factorypmi.application.components.statuschart;

import com.garvozo.factorypmi.application.binding.LoadingMonitor;
import com.garvozo.factorypmi.application.components.chart.AutoTickDisplayDateAxis;
import com.garvozo.factorypmi.application.components.chart.PMIChartPanel;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.xy.XYDataset;

@PropertyAmendments(
removals = {@PropRemoved("enabled"), @PropRemoved("antialias")},
renames = {})
public class PMIStatusChart extends PMIChartPanel implements LoadingMonitor, ExtensibleComponent, LocaleListener {


	// Each instance keeps its own logger reference, but the static chart below is shared by all
	// instances.
	private LoggerEx log = VisionModule.getLogger("Components.StatusChart");

	/**
	 * The default deep chart for sizing, etc.
	 */
	private static JFreeChart _chart = ChartFactory.createXYBarChart("", "Date",
			true, "Y", null, PlotOrientation.HORIZONTAL, false, false, false);

	/**
	 * Constants for determining location of the domainAxis
	 */
	public static final int EDGE_TOP = 0;
	public static final int EDGE_BOTTOM = 1;
	public static final int EDGE_LEFT = 2;
	public static final int EDGE_RIGHT = 3;

	/**
	 * Constants describing the type of data used to show status interval. If
	 * Wide, each series has an entire column dedicated to its values changing
	 * over time. In the Tall format, a column describes the series, one column
	 * denotes the time stamp, and one column for the the series status.
	 */
	public static final int SOURCE_WIDE = 0;
	public static final int SOURCE_TALL = 1;

	/**
	 * The default series spacing
	 */
	private static final double defaultSeriesSpacing = 0.8;

	/**
	 * The current status interval at the mouse cursor
	 */
	protected StatusInterval currentStatusInterval;

	/**
	 * The format describing the contents of the source data. Constants denoted
	 * above.
	 */
	private int dataFormat = SOURCE_WIDE;

	/**
	 * If properties are being modified, prevent unnecessary table updates
	 */
	private int propertiesLoading;

    /**
     * Dataset containing the time/status or series/status relationships
     */
    private Dataset data = sampleData();
    /**
     * Translated Dataset containing the time/status or series/status
     * relationships
     */
    private BasicDataset translatedData;
    /**
     * Dataset containing the series properties: color, labels, etc
     */
    private Dataset properties = sampleProperties();
    /**
     * Whether the status chart datasets need translation. This is true on
     * initialization and changes to false when data is first translated.
     */
    boolean needsTranslation = true;
    /**
     * Spacing of series from center point to both top and bottom of row
     */
    private double seriesSpacing = defaultSeriesSpacing;
    /**
     * Title of the chart
     */
    private String chartTitle = "";
    /**
     * Font used for the title
     */
    private Font titleFont = new Font("Dialog", Font.PLAIN, 20);
    /**
     * Color used for the title font
     */
    private Color titleColor = Color.black;
    /**
     * Label for the domain axis
     */
    private String domainAxisLabel = "";
    private Font domainAxisFont = new Font("Dialog", Font.PLAIN, 12);
    private Color domainAxisColor = Color.black;
    private int domainAxisLocation = EDGE_LEFT;
    private boolean domainAxisVisible = true;
    private String rangeAxisLabel = "";
    private Font rangeAxisFont = new Font("Dialog", Font.PLAIN, 12);
    private Color rangeAxisColor = Color.black;
    private int rangeAxisLocation = EDGE_BOTTOM;
    private boolean rangeAxisVisible = true;
    private double rangeAxisLowerMargin = 0.05;
    private double rangeAxisUpperMargin = 0.05;
    private JFreeChart chart;
    private int dateStyle;
    private int timeStyle;
    private StatusChartDataSet dataset;
    private Dataset legend = new BasicDataset(new String[] { "Color",
            "Description" }, new Class[] { Color.class, String.class },
            new Object[0][]);


    public PMIStatusChart() {

        super(_chart, 100, 20);

        this.addChartMouseListener(new ChartMouseListener() {

            public void chartMouseMoved(ChartMouseEvent event) {
                Insets i = getInsets();

                // Mouse coordinates are shifted by the insets and divided by the panel scale so
                // they line up with the unscaled screen data area; each result is truncated to a
                // whole pixel.
                double x = (int)((event.getTrigger().getX() - i.left) / PMIStatusChart.this.getScaleX());
                double y = (int)((event.getTrigger().getY() - i.top) / PMIStatusChart.this.getScaleY());

                Point2D p2d = new Point2D.Double(x, y);
                XYPlot plot = PMIStatusChart.this.chart.getXYPlot();
                mouseClicked(event.getTrigger());
                // The hovered series is taken from the plot's domain crosshair value truncated to
                // an int, and the interval found is stored for the tooltip generator and the
                // interval dataset to read.
                PMIStatusChart.this.currentStatusInterval = PMIStatusChart.this.currentStatusInterval = setStatusIntervalAtPoint(p2d, (DateAxis)plot.getRangeAxis(),(int) plot.getDomainCrosshairValue());
                
            }

            @SuppressWarnings("unchecked")

			private StatusInterval setStatusIntervalAtPoint(Point2D p2d, DateAxis rangeAxis, int series) {
				
				String seriesName = (String) dataset.getSeries(series).getKey();
				TreeMap<Long, Double> timeToValueMap = dataset.getSeriesToTimeValueMap().get(seriesName);
				List<Long> timeStampList = new ArrayList<Long>(timeToValueMap.keySet());
				List<Double> statusValues = new ArrayList<Double>(timeToValueMap.values());

				Rectangle2D area = getScreenDataArea();

				double dateAxisLowerMargin = rangeAxis.valueToJava2D(timeStampList.get(0), area, chart.getXYPlot().getRangeAxisEdge());
				double dateAxisUpperMargin = rangeAxis.valueToJava2D(timeStampList.get(timeStampList.size()-1), area, chart.getXYPlot().getRangeAxisEdge());

				// Only points between the first and last timestamps on screen are resolved, so the
				// insertion point found below is never before the first sample.
				if (area.contains(p2d) && p2d.getX() >= dateAxisLowerMargin && p2d.getX() <= dateAxisUpperMargin) {
					
					double numTimeStamps = timeStampList.size();
					int index = -1;
					double x = p2d.getX();
					Long valueAtX = (long) rangeAxis.java2DToValue(x, area, chart.getXYPlot().getRangeAxisEdge());

					// The timestamp list comes from a TreeMap key set, so it is sorted ascending,
					// as binarySearch requires.
					index = Collections.binarySearch(timeStampList, valueAtX);
					if (index < 0) {

						// If an item wasn't found, 
						// binarySearch returns (-Insertion Point - 1)
						// So use the preceding timestamp

						if(index == -1*(timeStampList.size())-1){
							index = timeStampList.size()-1;
						}
						else {
							// Otherwise the insertion point minus one picks the preceding sample.
							// For [100, 200, 300] and a hovered value of 250 the search returns
							// -3, the insertion point is 2 and the index becomes 1, the sample at
							// 200.
							index = -1*(index+1)-1;
						}

						// A value before the first timestamp gives -1 here, so there is no
						// preceding sample.
						if (index == -1) {
							return null;
						}
					}

					long startTime = timeStampList.get(index);
					double startValue = statusValues.get(index);
					double originalValue = startValue;

					long endTime;
					double endValue;
					// The interval ends at the first later sample whose value differs from the
					// hovered one. If every later sample has the same value, the end stays at the
					// last timestamp.
					int j = index + 1; // Go Forward
					if(j < timeStampList.size()){
						endTime = timeStampList.get(j);
						endValue = statusValues.get(j);

						while (j < numTimeStamps && startValue == endValue) {
							j++;
							if(j < numTimeStamps){
								endTime = timeStampList.get(j);
								endValue = statusValues.get(j);
							}
						} 

						// The interval start walks back across earlier samples that share the
						// original value, so it is the first sample of the run. For values [1, 2,
						// 2, 2] and index 3 the start becomes the timestamp at index 1.
						j = index - 1;	// Go Back
						if(j >= 0) {
							startValue = statusValues.get(j);

							while (j >= 0 && startValue == originalValue) {
								startTime = timeStampList.get(j);
								j--;
								if(j >= 0){
									startValue = statusValues.get(j);
								}
							}
						}
						// The status value is stored as an int, so any fractional part of the
						// series value is dropped.
						StatusInterval statusInterval = new StatusInterval(valueAtX, startTime, endTime, (int) (originalValue));
						return statusInterval;
					}
					else{
						log.warn("The series dataset has incorrect columns for Tall data format. Check user manual for the proper format.");
						return null;
					}
				}
				return null;
			}

			public void chartMouseClicked(ChartMouseEvent event) {
			}
			
		});

		// The alpha of zero makes the default background transparent, so isOpaque returns false
		// until a background with full alpha is set.
		_chart.setBackgroundPaint(new Color(0xEE, 0xEC, 0xE8, 00));
		setPreferredSize(new Dimension(500, 180));
		// Builds the first chart from the sample data so the component draws something before any
		// data is bound.
		updateChart();
		addPropertyChangeListener("seriesSpacing", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
			}
		});
	}

	/**
	 * 
	 * 
	 * @return The component's background color
	 */
	@Override
	public Color getBackground() {
		if (getChart() != null) {
			return (Color) getChart().getBackgroundPaint();
		}
		return (Color) _chart.getBackgroundPaint();
	}

	/**
	 * 
	 * 
	 * @return The string displayed as the chart's title
	 */
	public String getChartTitle() {
		return TranslationUtils.t(this,chartTitle);
	}

	/**
	 * 
	 * 
	 * @return The dataset containing all timestamp/status relationships
	 */
	public Dataset getData() {
		return data;
	}

    /**
     * The backing dataset used for this chart
     * 
     * @return dataset to plotted in chart
     */
    public Dataset getTranslatedData() {
        if (data == null) {
            translatedData = null;
        } else if (needsTranslation) {
            if (getDataFormat() == SOURCE_TALL) {
                translatedData =
                        (BasicDataset) TranslationUtils.getTranslatedDataset(data,
                                1,
                                this);
            } else {

                List<String> translatedColumnNames =
                        new LinkedList<String>();
                List<String> originalColumnNames = data.getColumnNames();
                for (String name : originalColumnNames) {
                    translatedColumnNames.add(TranslationUtils.t(this, name));
                }
                translatedData = new BasicDataset(data);
                translatedData.setColumnNames(translatedColumnNames);
            }
        }
        // The flag is cleared even when the data is null, so a later setData is what turns
        // translation back on.
        needsTranslation = false;
        return translatedData;
    }

	/**
	 * 
	 * 
	 * @return the format of the data in the data dataset; either
	 *         <code>SOURCE_WIDE</code> or <code>SOURCE_TALL</code>
	 */
	public int getDataFormat() {
		return dataFormat;
	}

	/**
	 * 
	 * 
	 * @return Date style displayed on the range axis
	 */
	public int getDateStyle() {
		return dateStyle;
	}

	/**
	 * 
	 * 
	 * @return The color of the domain axis label and ticks
	 */
	public Color getDomainAxisColor() {
		return domainAxisColor;
	}

	/**
	 * 
	 * 
	 * @return The font used for domain axis label and ticks
	 */
	public Font getDomainAxisFont() {
		return domainAxisFont;
	}

	/**
	 * 
	 * 
	 * @return The label on the domain axis
	 */
	public String getDomainAxisLabel() {
		return TranslationUtils.t(this,domainAxisLabel);
	}

	/**
	 * 
	 * 
	 * @return Edge of the status chart the domain axis is located on
	 */
	public int getDomainAxisLocation() {
		return domainAxisLocation;
	}

	/**
	 * 
	 * 
	 * @return The properties (colors, names) of each series in the chart
	 */
	public Dataset getProperties() {
		return properties;
	}

	/**
	 * 
	 * 
	 * @return Non-zero if the data properties are currently being loaded
	 */
	@Override
	public int getPropertiesLoading() {
		return propertiesLoading;
	}

	/**
	 * 
	 * 
	 * @return The color of the range axis label and ticks
	 */
	public Color getRangeAxisColor() {
		return rangeAxisColor;
	}

	/**
	 * 
	 * 
	 * @return The font used for range axis label and ticks
	 */
	public Font getRangeAxisFont() {
		return rangeAxisFont;
	}

	/**
	 * 
	 * 
	 * @return The label on the range axis
	 */
	public String getRangeAxisLabel() {
		return TranslationUtils.t(this,rangeAxisLabel);
	}

	/**
	 * 
	 * 
	 * @return Edge of the status chart the range axis is located on
	 */
	public int getRangeAxisLocation() {
		return rangeAxisLocation;
	}

	/**
	 * 
	 * 
	 * @return The spacing of each series row, between 0 and 1
	 */
	public double getSeriesSpacing() {
		return seriesSpacing;
	}

	/**
	 * 
	 * 
	 * @return Time style displayed on the range axis
	 */
	public int getTimeStyle() {
		return timeStyle;
	}

	/**
	 * 
	 * 
	 * @return The color of the chart title font
	 */
	public Color getTitleColor() {
		return titleColor;
	}

	/**
	 * 
	 * 
	 * @return The font of the chart title
	 */
	public Font getTitleFont() {
		return titleFont;
	}

	/**
	 * 
	 * 
	 * @return <code>true</code> if the domain axis is visible;
	 *         <code>false</code> otherwise
	 */
	public boolean isDomainAxisVisible() {
		return domainAxisVisible;
	}

    /**
     * If set to true, the chart's domain axis should be visible
     * 
     * @param isDomainAxisVisible
     */
    public void setDomainAxisVisible(boolean isDomainAxisVisible) {
        domainAxisVisible = isDomainAxisVisible;
        updateChart();
    }

	/**
	 * 
	 * 
	 * @return <code>true</code> if the range axis is visible;
	 *         <code>false</code> otherwise
	 */
	public boolean isRangeAxisVisible() {
		return rangeAxisVisible;
	}

    /**
     * If set true, the chart's range axis should be visible
     * 
     * @param isRangeAxisVisible
     */
    public void setRangeAxisVisible(boolean isRangeAxisVisible) {
        rangeAxisVisible = isRangeAxisVisible;
        updateChart();
    }

    /**
     * 
     * 
     * @return the dataset containing the legend information.
     */
    public Dataset getLegend() {
        return legend;
    }

    public void setLegend(Dataset legend) {
        this.legend = legend;
        updateChart();
    }

	/**
	 * 
	 * 
	 * @return True if the background is fully opaque
	 */
	@Override
	public boolean isOpaque() {
		// Any alpha below 255, including the transparent default, makes the component report
		// itself as not opaque.
		return getBackground().getAlpha() == 255;
	}

	// Builds ten daily rows for three series, with random statuses from 0 to 2 so they match the
	// three values in the sample properties.
	private Dataset sampleData() {
		List<String> columnNames = new ArrayList<String>();
		columnNames.add("Timestamp");
		columnNames.add("Series1");
		columnNames.add("Series2");
		columnNames.add("Series3");
		List<Class<?>> columnTypes = new ArrayList<Class<?>>();
		columnTypes.add(Date.class);
		columnTypes.add(Integer.class);
		columnTypes.add(Integer.class);
		columnTypes.add(Integer.class);
		Calendar c = Calendar.getInstance();
		List<List<Object>> rowData = new ArrayList<List<Object>>();
		for (int i = 0; i < 10; ++i) {
			Random r = new Random();
			List<Object> row = new ArrayList<Object>();
			c.clear();
			c.set(2008, Calendar.OCTOBER, 15 + i, 0, 0, 0);
			row.add(c.getTime());
			row.add(r.nextInt(3));
			row.add(r.nextInt(3));
			row.add(r.nextInt(3));
			rowData.add(row);
		}
		// BasicDataset takes a column-major array, so the rows are transposed into
		// data[column][row].
		Object[][] data = new Object[columnNames.size()][rowData.size()];
		for (int col = 0; col < columnNames.size(); ++col) {
			for (int row = 0; row < 10; ++row) {
				data[col][row] = rowData.get(row).get(col);
			}
		}
		return new BasicDataset(columnNames, columnTypes, data);
	}

	private Dataset sampleProperties() {
		List<String> columnNames = new ArrayList<String>();

		columnNames.add("SeriesName");
		columnNames.add("Value");
		columnNames.add("Color");

		List<Class<?>> columnTypes = new ArrayList<Class<?>>();
		columnTypes.add(String.class);
		columnTypes.add(Integer.class);
		columnTypes.add(Color.class);

		List<List<Object>> rowData = new ArrayList<List<Object>>();

		// This loop reads the data field, not the local array declared below. Each series column
		// after the timestamp gets three rows mapping the values 0, 1 and 2 to red, green and
		// yellow.
		for (int col = 1; col < data.getColumnCount(); ++col) {
			List<Object> row1 = new ArrayList<Object>();
			row1.add(data.getColumnName(col));
			row1.add(0);
			row1.add(Color.red);
			List<Object> row2 = new ArrayList<Object>();
			row2.add(data.getColumnName(col));
			row2.add(1);
			row2.add(Color.green);
			List<Object> row3 = new ArrayList<Object>();
			row3.add(data.getColumnName(col));
			row3.add(2);
			row3.add(Color.yellow);
			rowData.add(row1);
			rowData.add(row2);
			rowData.add(row3);
		}
		Object[][] data = new Object[columnNames.size()][rowData.size()];
		for (int col = 0; col < columnNames.size(); ++col) {
			for (int row = 0; row < rowData.size(); ++row) {
				data[col][row] = rowData.get(row).get(col);
			}
		}
		return new BasicDataset(columnNames, columnTypes, data);
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		getChart().setBackgroundPaint(bg);
		updateChart();
	}

	/**
	 * 
	 * @param chartTitle
	 *            The string that will be displayed as the chart's title
	 */
	public void setChartTitle(String chartTitle) {
		String old = this.chartTitle;
		this.chartTitle = chartTitle;
		firePropertyChange("chartTitle", old, chartTitle);
		updateChart();
	}

	/**
	 * 
	 * @param data
	 *            The dataset containing all timestamp/status relationships
	 */
	public void setData(Dataset data) {
		Dataset old = this.data;
		this.data = data;
        needsTranslation = true;
		firePropertyChange("data", old, data);
		updateChart();
	}

	/**
	 * 
	 * @param dataFormat
	 *            either <code>SOURCE_WIDE</code> or
	 *            <code>SOURCE_TALL</code>
	 */
	public void setDataFormat(int dataFormat) {
		int old = this.dataFormat;
		this.dataFormat = dataFormat;
		firePropertyChange("dataFormat", old, dataFormat);
		updateChart();
	}

	public void setDateStyle(int dateStyle) {
		int old = this.dateStyle;
		this.dateStyle = dateStyle;
		firePropertyChange("dateStyle", old, dateStyle);
		updateChart();
	}

	/**
	 * 
	 * 
	 * @param domainAxisColor
	 *            The color for the domain axis label and ticks
	 */
	public void setDomainAxisColor(Color domainAxisColor) {
		Color old = this.domainAxisColor;
		this.domainAxisColor = domainAxisColor;
		firePropertyChange("domainAxisColor", old, domainAxisColor);
		updateChart();
	}

	/**
	 * 
	 * @param domainAxisFont
	 *            The font used for domain axis label and ticks
	 */
	public void setDomainAxisFont(Font domainAxisFont) {
		Font old = this.domainAxisFont;
		this.domainAxisFont = domainAxisFont;
		firePropertyChange("domainAxisFont", old, domainAxisFont);
		updateChart();
	}

	/**
	 * 
	 * 
	 * @param domainAxisLabel
	 *            The domain axis label used on the chart
	 */
	public void setDomainAxisLabel(String domainAxisLabel) {
		String old = this.domainAxisLabel;
		this.domainAxisLabel = domainAxisLabel;
		firePropertyChange("domainAxisLabel", old, domainAxisLabel);
		updateChart();
	}

    /**
     * 
     * @param domainAxisLocation
     *            The preset edge value (see EDGE_XXXX) where the axis will be
     *            placed
     */
	public void setDomainAxisLocation(int domainAxisLocation) {
		int old = this.domainAxisLocation;
		this.domainAxisLocation = domainAxisLocation;
		firePropertyChange("domainAxisLocation", old, domainAxisLocation);
		updateChart();
	}

	/**
	 * 
	 * 
	 * @param properties
	 *            The dataset containing colors, names, etc. for each series
	 *            listed in the data dataset
	 */
	public void setProperties(Dataset properties) {
		Dataset old = this.properties;
		this.properties = properties;
		firePropertyChange("properties", old, properties);
		updateChart();
	}

	/**
	 * 
	 * @param loading
	 *            Non-zero if the data properties are currently being loaded
	 */
	@Override
	public void setPropertiesLoading(int loading) {
		int old = this.propertiesLoading;
		this.propertiesLoading = loading;
		firePropertyChange("propertiesLoading", old, this.propertiesLoading);
		updateChart();
	}

    /**
     * 
     * @param rangeAxisColor
     *            The color of the axis title and ticks
     */
    public void setRangeAxisColor(Color rangeAxisColor) {
        Color old = this.rangeAxisColor;
        this.rangeAxisColor = rangeAxisColor;
        firePropertyChange("rangeAxisColor", old, this.rangeAxisColor);
        updateChart();
	}

    /**
     * 
     * @param rangeAxisFont
     *            The font used for range axis label and ticks
     */
	public void setRangeAxisFont(Font rangeAxisFont) {
		Font old = this.rangeAxisFont;
		this.rangeAxisFont = rangeAxisFont;
		firePropertyChange("rangeAxisFont", old, this.rangeAxisFont);
		updateChart();
	}

	/**
	 * 
	 * 
	 * @param rangeAxisLabel
	 *            The range axis label used on the chart
	 */
	public void setRangeAxisLabel(String rangeAxisLabel) {
		String old = this.rangeAxisLabel;
		this.rangeAxisLabel = rangeAxisLabel;
		firePropertyChange("rangeAxisLabel", old, this.rangeAxisLabel);
		updateChart();
	}

    /**
     * 
     * @param rangeAxisLocation
     *            The preset edge value (see EDGE_XXXX) where the axis will be
     *            placed
     */
	public void setRangeAxisLocation(int rangeAxisLocation) {
		int old = this.rangeAxisLocation;
		this.rangeAxisLocation = rangeAxisLocation;
		firePropertyChange("rangeAxisLocation", old, this.rangeAxisLocation);
		updateChart();
	}

	public double getRangeAxisLowerMargin() {
		return rangeAxisLowerMargin;
	}

    /**
     * 
     * @param rangeAxisLowerMargin
     *            The percentage of the range axis that is reserved as blank
     *            space to the lower side
     */
	public void setRangeAxisLowerMargin(double rangeAxisLowerMargin) {
		if (rangeAxisLowerMargin < 0) {
			rangeAxisLowerMargin = 0;
		}
		if (rangeAxisLowerMargin > 1) {
			rangeAxisLowerMargin = 1;
		}
		double old = this.rangeAxisLowerMargin;
		this.rangeAxisLowerMargin = rangeAxisLowerMargin;
		firePropertyChange("rangeAxisLowerMargin", old, rangeAxisLowerMargin);
		updateChart();
	}

	public double getRangeAxisUpperMargin() {
		return rangeAxisUpperMargin;
	}

    /**
     * 
     * @param rangeAxisUpperMargin
     *            The percentage of the range axis that is reserved as blank
     *            space to the upper side
     */
	public void setRangeAxisUpperMargin(double rangeAxisUpperMargin) {
		if (rangeAxisUpperMargin < 0) {
			rangeAxisUpperMargin = 0;
		}
		if (rangeAxisUpperMargin > 1) {
			rangeAxisUpperMargin = 1;
		}
		double old = this.rangeAxisUpperMargin;
		this.rangeAxisUpperMargin = rangeAxisUpperMargin;
		firePropertyChange("rangeAxisUpperMargin", old, rangeAxisUpperMargin);
		updateChart();
	}

	/**
	 * 
	 * 
	 * @param seriesSpacing
	 *            The spacing of each series row, clamped between 0 and 1
	 */
	public void setSeriesSpacing(double seriesSpacing) {
		if (seriesSpacing < 0) {
			seriesSpacing = 0;
		}
		if (seriesSpacing > 1) {
			seriesSpacing = 1;
		}
		double old = this.seriesSpacing;
		this.seriesSpacing = seriesSpacing;
		firePropertyChange("seriesSpacing", old, this.seriesSpacing);
		updateChart();
	}

	public void setTimeStyle(int timeStyle) {
		int old = this.timeStyle;
		this.timeStyle = timeStyle;
		firePropertyChange("timeStyle", old, this.timeStyle);
		updateChart();
	}

	/**
	 * 
	 * 
	 * @param titleColor
	 *            The color of the chart title font
	 */
	public void setTitleColor(Color titleColor) {
		Color old = this.titleColor;
		this.titleColor = titleColor;
		firePropertyChange("titleColor", old, this.titleColor);
		updateChart();
	}

	/**
	 * 
	 * 
	 * @param titleFont
	 *            The font of the chart title
	 */
	public void setTitleFont(Font titleFont) {
		Font old = this.titleFont;
		this.titleFont = titleFont;
		firePropertyChange("titleFont", old, this.titleFont);
		updateChart();
	}

	/**
	 * Returns an internal data object that uses the common model format
	 * for a data set.
	 * 
	 * @return Data object with appropriate programmatic access interface
	 */
	public StatusChartDataSet getCalculatedDataset() {
		return dataset;
	}

	/**
	 * Redraw the chart using the current chart properties
	 */
	private void updateChart() {

		// The legend is shown only when it has rows and its first two columns are typed Color and
		// String, which is what the loop below casts them to.
		boolean showLegend = legend != null && legend.getRowCount() > 0 &&
				isLegendDatasetValid(legend);

        chart =
                ChartFactory.createXYBarChart("", "Date", true, "Y", null,
                        PlotOrientation.HORIZONTAL, showLegend, false, false);
        dataset =
                new StatusChartDataSet(getTranslatedData(), getProperties(),
                        getDataFormat(), getSeriesSpacing());
        XYPlot plot = (XYPlot) chart.getPlot();
        plot.setDataset(dataset);

		plot.setRangeAxis(new AutoTickDisplayDateAxis());
		plot.getRangeAxis().setLabel("");
		plot.setRenderer(new StatusChartBarRenderer());

		SymbolAxis domainAxis = new SymbolAxis(getDomainAxisLabel(), dataset.getSeriesNames());
		domainAxis.setLabel(getDomainAxisLabel());
		domainAxis.setLabelFont(getDomainAxisFont());
		domainAxis.setLabelPaint(getDomainAxisColor());
		domainAxis.setTickLabelPaint(getDomainAxisColor());
		// Tick labels use the axis font two points smaller, so a 12 point font gives 10 point tick
		// labels.
		Font f = getDomainAxisFont().deriveFont(getDomainAxisFont().getStyle(), getDomainAxisFont().getSize() - 2);
		domainAxis.setTickLabelFont(f);
		// The plot is horizontal, so the series axis runs vertically. Only EDGE_LEFT puts it on
		// the left, and any other value puts it on the right.
		plot.setDomainAxisLocation(getDomainAxisLocation() == EDGE_LEFT ? AxisLocation.TOP_OR_LEFT : AxisLocation.BOTTOM_OR_RIGHT);
		domainAxis.setVisible(isDomainAxisVisible());
		plot.setDomainAxis(domainAxis);

		AutoTickDisplayDateAxis rangeAxis = (AutoTickDisplayDateAxis) plot
		.getRangeAxis();
		rangeAxis.setLabel(getRangeAxisLabel());
		rangeAxis.setLabelFont(getRangeAxisFont());
		rangeAxis.setLabelPaint(getRangeAxisColor());
		rangeAxis.setTickLabelPaint(getRangeAxisColor());
		f = getRangeAxisFont().deriveFont(getRangeAxisFont().getStyle(), getRangeAxisFont().getSize() - 2);
		rangeAxis.setTickLabelFont(f);
		// Only EDGE_TOP puts the time axis at the top, and any other value puts it at the bottom.
		plot.setRangeAxisLocation(getRangeAxisLocation() == EDGE_TOP ? AxisLocation.TOP_OR_LEFT : AxisLocation.BOTTOM_OR_LEFT);
		rangeAxis.setDateStyle(getDateStyle());
		rangeAxis.setTimeStyle(getTimeStyle());
		rangeAxis.setLowerMargin(getRangeAxisLowerMargin());
		rangeAxis.setUpperMargin(getRangeAxisUpperMargin());


		XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
		// The bars take their extent from the dataset's y interval, the start and end of each
		// status span, rather than growing from zero.
		renderer.setUseYInterval(true);
		plot.setRenderer(renderer);
		renderer.setBaseToolTipGenerator(new StatusChartToolTipGenerator(
				"{0}: ({1}, {2})", DateFormat.getInstance(), DateFormat.getInstance()));

		chart.setTitle(getChartTitle());
		chart.getTitle().setFont(getTitleFont());
		chart.getTitle().setPaint(getTitleColor());
		// This copies the background from the chart being replaced, so the color survives the
		// rebuild.
		chart.setBackgroundPaint(getChart().getBackgroundPaint());
		if (showLegend) {
			LegendItemCollection items = new LegendItemCollection();
			for (int i = 0; i < legend.getRowCount(); i++) {
				LegendItem item =
						new LegendItem((String)legend.getValueAt(i, 1));
				item.setFillPaint((Paint)legend.getValueAt(i, 0));
				items.add(item);
			}
			chart.getXYPlot().setFixedLegendItems(items);
		}
        setChart(chart);
        setPopupMenu(createPopupMenu(false, true, true, true));
        // Range axis visibility is applied after the new chart has been installed.
        rangeAxis.setVisible(isRangeAxisVisible());
    }

    /**
     * Validate that the legend dataset contains the proper color/string
     * columns.
     * 
     * @param legend
     * @return true if the dataset has the correct columns, otherwise false
     */
    private boolean isLegendDatasetValid(Dataset legend) {
        return legend.getColumnCount() > 1
                && legend.getColumnType(0) == Color.class
                && legend.getColumnType(1) == String.class;
    }

	Map<String, ExtensionFunction> extensionFunctions = null;

	@Override
	public Map<String, ExtensionFunction> getExtensionFunctions() {
		return extensionFunctions;
	}

	@Override
	public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
		extensionFunctions = map;
	}

    @Override
    public void localeChanged(Locale newLocale) {
        // The flag must be set before updateChart so the rebuild translates the data again for the
        // new locale.
        needsTranslation = true;
        updateChart();
        super.localeChanged(newLocale);
    }

    // Formats dates with the default DateFormat instance, which follows the JVM locale.
    private class StatusChartToolTipGenerator extends StandardXYToolTipGenerator {

		public StatusChartToolTipGenerator(String defaultToolTipFormat,
				DateFormat xFormat, DateFormat yFormat) {
			super(defaultToolTipFormat, xFormat, yFormat);
		}

		/**
		 * When an interval is hovered, the label goes through the getTooltipText extension
		 * function. Times are passed in seconds, so a span of 90000 ms is passed as 90.0.
		 */
		@Override
        public String generateLabelString(XYDataset dataset, int series,
                int item) {

			String labelString = super.generateLabelString(dataset, series, item);
			if(currentStatusInterval == null){
				return labelString;
			}
			else {
				Long timeDiff = currentStatusInterval.getEndLong()-currentStatusInterval.getStartLong();

                labelString = ExtensionFunction.invoke(PMIStatusChart.this,
                        log,
                        "getTooltipText",
                        String.class,
                        labelString,
                        series,
                        currentStatusInterval.getSelectedLong().longValue() / 1000.0,
                        timeDiff.longValue() / 1000.0,
                        currentStatusInterval.getValue(),
                        DatasetUtilities.toPyDataSet(((StatusChartDataSet) dataset).getData()),
                        DatasetUtilities.toPyDataSet(((StatusChartDataSet) dataset).getProperties()),
                        labelString);

                // Newlines become HTML line breaks, since Swing renders multi-line tooltips only
                // as HTML.
                if (labelString != null) {
                    labelString = labelString.replace("\n", "<br>");
                    labelString = String.format("<html>%s</html>", labelString);
                }

                return labelString;
            }
        }

        /**
         * The item values are taken from an interval dataset whose x and y are the hovered
         * interval's start and end, so the {1} and {2} fields of the tooltip show the interval's
         * bounds rather than the bar's own values.
         */
        @Override
        protected Object[] createItemArray(XYDataset dataset, int series,
				int item) {
			StatusChartIntervalDataset intervalDataset = new StatusChartIntervalDataset (((StatusChartDataSet)dataset).getData(), 
                    ((StatusChartDataSet) dataset).getProperties(),
                    ((StatusChartDataSet) dataset).getSourceType(),
                    ((StatusChartDataSet) dataset).getSeriesSpacing());
            return super.createItemArray(intervalDataset, series, item);
        }
    }

	// Holds the hovered time, the start and end of the run of equal status values around it in
	// epoch milliseconds, and the status value itself.
	private class StatusInterval {
		Long selectedLong;
		Long startLong;
		Long endLong;
		int value;

        public StatusInterval(Long selectedTime, Long startTime, Long endTime,
                int value) {
            super();
            this.value = value;
			this.startLong = startTime;
			this.endLong = endTime;
			this.selectedLong = selectedTime;
		}
		public Long getSelectedLong() {
			return selectedLong;
		}
		public void setSelectedLong(Long selectedLong) {
			this.selectedLong = selectedLong;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
		public Long getStartLong() {
			return startLong;
		}
		public void setStartLong(Long startLong) {
			this.startLong = startLong;
		}
		public Long getEndLong() {
			return endLong;
		}
		public void setEndLong(Long endLong) {
			this.endLong = endLong;
		}
	}

    // Each item reports the start of the current interval as x and its end as y, or 0 for both
    // when nothing is hovered. This dataset exists only to feed the tooltip values.
    private class StatusChartIntervalDataset extends StatusChartDataSet {
        private StatusChartIntervalDataset(Dataset data, Dataset properties,
                int sourceType, double seriesSpacing) {
            super(data, properties, sourceType, seriesSpacing);
        }

		@Override
		public double getXValue(int series, int item) {
			if(currentStatusInterval == null){
				return 0;
			}
			else {
				return currentStatusInterval.getStartLong();
			}
		}
		@Override
		public double getYValue(int series, int item) {
			if(currentStatusInterval == null){
				return 0;
			}
			else {
				return currentStatusInterval.getEndLong();
			}
		}
	}

}
