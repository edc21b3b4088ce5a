/*
 * A box-and-whisker chart panel built on JFreeChart. setData refuses a null dataset or one with
 * null cells. Every setter that affects appearance calls updateChart, which builds a new
 * JFreeChart from scratch. Before a build, the data goes through a translated copy cached in
 * translatedData: the first column name is kept, and the other column names and the string values
 * in column 0 are translated. needsTranslation rebuilds that copy only when it is stale. A String
 * first column is treated as categories, and each remaining column becomes a series. setTitle and
 * setPlotBackground edit the current chart instead of rebuilding it.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.chart.PMIChartPanel;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.math.BigInteger;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.BoxAndWhiskerToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

@PropertyAmendments(
	removals = {
		@PropRemoved("antialias")
	},
	renames = {
	}
)
public class PMIBoxWhiskerChart extends PMIChartPanel implements LocaleListener {

	// A shared empty chart, shown by the constructor and whenever data is null.
	private static final JFreeChart DEFAULT_CHART =
			ChartFactory.createBoxAndWhiskerChart("Box and Whisker Chart", "Value", "Category", new DefaultBoxAndWhiskerCategoryDataset(), false);

	public static final String LABEL_FORMAT = "Column.%d";
	public static final String CATEGORY_FORMAT = "Category.%d";

	// Builds 200 rows stored column-major as [column][row]. Rows 0–99 are "Lot A", with Granite
	// 5–104 and Limestone 50–129. Rows 100–199 are "Lot B", with Granite 5–79 and Limestone 30–89.
	// The Random is unseeded, so each instance gets different values.
	static Dataset createExampleData() {
		ArrayList<String> columnNames = new ArrayList<String>(3);
		columnNames.add("Key");
		columnNames.add("Granite");
		columnNames.add("Limestone");

		ArrayList<Class<?>> columnTypes = new ArrayList<Class<?>>(3);
		columnTypes.add(String.class);
		columnTypes.add(Integer.class);
		columnTypes.add(Integer.class);

		BasicDataset ds = new BasicDataset(columnNames, columnTypes, new Object[3][200]);
		Random rand = new Random();

		for (int i = 0; i < 100; i++) {
			ds.setValueAt(i, 0, "Lot A");
			ds.setValueAt(i, 1, rand.nextInt(100) + 5);
			ds.setValueAt(i, 2, rand.nextInt(80) + 50);
		}

		for (int i = 100; i < 200; i++) {
			ds.setValueAt(i, 0, "Lot B");
			ds.setValueAt(i, 1, rand.nextInt(75) + 5);
			ds.setValueAt(i, 2, rand.nextInt(60) + 30);
		}
		
		return ds;
	}

	String title;
	String categoryAxisTitle;
	String valueAxisTitle;
	Color plotBackground;
	protected Color[] seriesColors;

	// property to track if the chart should be displayed with a legend or not
	boolean legend;
	//  property to track if the chart's boxes should be filled or not
	boolean fillBoxes;
	
	boolean tooltips;

	Dataset data;

	// Cached translated copy of data; rebuilt whenever needsTranslation() finds it stale.
	Dataset translatedData;

	public PMIBoxWhiskerChart() {
		super(DEFAULT_CHART);

		title = "Box & Whisker Chart";
		categoryAxisTitle = "";
		valueAxisTitle = "Value";
		plotBackground = Color.white;
		seriesColors = new Color[] {Color.blue, Color.red, Color.green, Color.yellow, Color.orange, Color.magenta, Color.cyan, Color.pink};
		    
        legend = true;
        fillBoxes = true;
		tooltips = true;

        // The overridden setFont calls updateChart; data is still null at this point, so the panel
        // keeps DEFAULT_CHART.
        setFont(new Font(Font.DIALOG, Font.BOLD, 14));

		setData(createExampleData());

		// Set default panel size
		setPreferredSize(new Dimension(321, 295));

		// Clears the cache that the setData call above filled, so the next rebuild translates
		// again.
		translatedData = null;
	}

	// Uses the same monitor as setData and setTooltips, so one rebuild cannot interleave with
	// another.
	private synchronized void updateChart() {
		createBoxWhiskerChart();
	}

	/**
	 * Compares cached dynamic translated data with the current translations to determine if this data needs to be
	 * translated.
	 *
	 * @return true if the data needs to be translated.
	 */
	protected boolean needsTranslation() {
		if (data == null) {
			return false;
		} else if (translatedData == null) {
			return true;
		} else if (data.getColumnCount() != translatedData.getColumnCount() ) {
			// Trivial check: we obviously didn't translate the data if the column counts are different
			return true;
		}

		// Check the column names. If any of them are not translatable, this will be fine as they'll be the same.
		List<String> colNames = data.getColumnNames();
		List<String> cachedColNames = translatedData.getColumnNames();
		// Starts at 1 because translateDataset copies column 0's name untranslated.
		for (int i=1;i<colNames.size();i++) {
			// If the translation has changed
			String translation = TranslationUtils.t(this, colNames.get(i));
			if (!translation.equals(cachedColNames.get(i))) {
				return true;
			}
		}

		// If they have the same number of rows, compare every cell row by row.
		if (data.getRowCount() != translatedData.getRowCount()) {
			return true;
		}

		for (int i = 0; i < data.getRowCount(); i++) {
			Object dataCategory = data.getValueAt(i, 0);
			// Only String categories are translated; other category values are compared as they
			// are.
			if (dataCategory instanceof String) {
				dataCategory = TranslationUtils.t(this, dataCategory.toString());
			}
			Object translatedCategory = translatedData.getValueAt(i, 0);
			// Category values are compared with their current translation, exactly.
			if (!dataCategory.equals(translatedCategory) ) {
				return true;
			}
			for (int c = 1; c < data.getColumnCount(); c++) {
				// No cell can be null here, because setData refuses datasets with null cells. Each
				// rebuild scans every cell, for example 200 rows × 3 columns = 600 comparisons for
				// the example data.
				if (!data.getValueAt(i, c).equals(translatedData.getValueAt(i, c))) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Translate the data.
	 *
	 * @return dynamically translated data.
	 */
	protected Dataset translateDataset() {
		if (data == null) {
			return null;
		}
		if (translatedData == null) {
			translatedData = new BasicDataset(data);
		}

		List<String> colNames = data.getColumnNames();
		List<String> translatedColNames = new ArrayList<String>(colNames.size());
		if (!colNames.isEmpty()) {
			translatedColNames.add(0, colNames.get(0));
		}
		for (int i = 1; i < colNames.size(); i++) {
			translatedColNames.add(i, TranslationUtils.t(this, colNames.get(i)));
		}

		// The array is column-major, matching the BasicDataset constructor form used in
		// createExampleData.
		Object[][] dataArray = new Object[data.getColumnCount()][data.getRowCount()];
		for (int c=0;c<data.getColumnCount();c++) {
			for (int r = 0; r < data.getRowCount(); r++) {
				Object thisCell = data.getValueAt(r, c);
				if (c == 0 && thisCell instanceof String) {
					// Translate the first column of values if it's a string
					thisCell = TranslationUtils.t(this, thisCell.toString());
				}
				dataArray[c][r] = thisCell;
			}
		}
		// Column types are copied unchanged, so a String category column stays String after
		// translation.
		return new BasicDataset(translatedColNames, data.getColumnTypes(), dataArray);
	}

	private void createBoxWhiskerChart() {
		if (data == null) {
			setChart(DEFAULT_CHART);
			return;
		}
		MeanOptionalBAWCategoryDataset dataset = new MeanOptionalBAWCategoryDataset();
		if (needsTranslation()) {
			translatedData = translateDataset();
		}

		// translatedData is set here: either needsTranslation just returned true and it was
		// rebuilt, or an up-to-date cache already existed.
		int columnCount = translatedData.getColumnCount();
		List<Class<?>> columnTypes = translatedData.getColumnTypes();
		// numericStart is 1 when column 0 is String (a category column) and 0 otherwise, including
		// when there are no columns.
		int numericStart = columnCount > 0 ? columnTypes.get(0) == String.class ? 1 : 0 : 0;
		boolean errors =  false;
		// Each non-numeric column raises its own error. With any error the box dataset stays
		// empty, but an empty chart is still built below.
		for (int i=numericStart;i<columnCount;i++) {
			if (!TypeUtilities.isProperNumber(columnTypes.get(i))) {
				errors = true;
				ErrorUtil.showError("<HTML>Invalid box & whisker dataset.<BR>Column '<code>" + translatedData.getColumnNames().get(i) + "</code>' is not numeric.");
			}
		}
		if (!errors && columnCount > 0) {
			if (columnTypes.get(0) == String.class) {
				// Group the values of each numeric column by category
				Map<String, List<Object>[]> cats = new LinkedHashMap<String, List<Object>[]>();
				for (int r=0;r<translatedData.getRowCount();r++) {
					// Category Row
					String key = (String) translatedData.getValueAt(r, 0);
					if (!cats.containsKey(key)) {
						// One value list per numeric column; column c goes into list c-1.
						List[] valueLists = new List[columnCount-1];
						for (int i=0;i<valueLists.length;i++) {
							valueLists[i] = new ArrayList<Object>();
						}
						cats.put(key, valueLists);
					}
					List<Object>[] valueLists = cats.get(key);
					for (int c=1;c<columnCount;c++) {
						valueLists[c-1].add(translatedData.getValueAt(r, c));
					}
				}
				for (Map.Entry<String, List<Object>[]> keyValues: cats.entrySet()) {
					List<Object>[] lists = keyValues.getValue();
					for (int i=0;i<lists.length;i++) {
						// The column name is the series (row key) and the category is the column
						// key. In the example this gives series Granite and Limestone across Lot A
						// and Lot B, each box built from 100 values.
						dataset.add(lists[i], (Comparable) translatedData.getColumnNames().get(i+1), keyValues.getKey());
					}
				}
			} else {
				if (columnCount > 0) {
					for (int i=0;i<columnCount;i++) {
						// Without a category column, every column becomes its own series under a
						// single empty category.
						dataset.add(getColumnAsList(translatedData, i), (Comparable) translatedData.getColumnNames().get(i), "");
					}
				}
			}
		}
		
		// Tests the raw field, so an empty title gives the axis no label, while a non-empty one is
		// shown translated.
		CategoryAxis xAxis = new CategoryAxis( categoryAxisTitle.equals("") ? null : getCategoryAxisTitle());
		NumberAxis yAxis = new NumberAxis(getValueAxisTitle());
		// The axis range fits the data instead of always stretching down to zero.
		yAxis.setAutoRangeIncludesZero(false);
		BoxAndWhiskerRenderer renderer = new BoxAndWhiskerRenderer();

		// Series i gets seriesColors[i]; series beyond the array length get no explicit paint
		// here. The false argument suppresses change notifications while the renderer is set up.
		for (int i=0;i<seriesColors.length;i++)
		{
			renderer.setSeriesPaint(i, seriesColors[i],false);
		}
		
		renderer.setFillBox(fillBoxes);
		if (tooltips) {
			renderer.setBaseToolTipGenerator(new BoxAndWhiskerToolTipGenerator(getTooltipFormatString(),
					new RelaxedNumberFormat(getScientificNumberFormat())));
		}
        CategoryPlot plot = new CategoryPlot(dataset, xAxis, yAxis, renderer);
        plot.setBackgroundPaint(plotBackground);

        JFreeChart chart = new JFreeChart(getTitle(), getFont(), plot, isLegend());
        // A null chart background, together with isOpaque returning false, lets the area behind
        // the panel show through.
        chart.setBackgroundPaint(null);
        setChart(chart);
        setPopupMenu(createPopupMenu(false, true, true, true));
	}
	
	@Override
	public boolean isOpaque() {
		return false;
	}

	//////////////////////////////////////////////////////////////////////
	/////  M u t a t o r    A c c e s s o r s
	//////////////////////////////////////////////////////////////////////
	public Dataset getData() {
		return data;
	}

	public Color getPlotBackground() {
		return plotBackground;
	}

	public String getTitle() {
		return TranslationUtils.t(this, title);
	}


	public boolean isTooltips() {
		return tooltips;
	}


	// A rejected dataset leaves the previous data and chart in place, so data cannot become null
	// through this method.
	public synchronized void setData(Dataset set) {
		if (datasetContainsNulls(set)) {
			ErrorUtil.showError("Error setting Box and Whisker data. Data contains NULL values.");
			return;
		}
		data = set;
		updateChart();
	}
	
    private static List<Object> getColumnAsList(Dataset dataset, int col) {
        int rowCount = dataset.getRowCount();
        List<Object> keys = new ArrayList<Object>(rowCount);
        for (int r = 0; r < rowCount; r++) {
            keys.add(dataset.getValueAt(r, col));
        }
        return keys;
    }   
    
	// A null dataset counts as containing nulls. A dataset with no rows passes.
	private static boolean datasetContainsNulls(Dataset dataset) {
		if (dataset == null) {
			return true;
		}
		for (int c=0;c<dataset.getColumnCount();c++) {
			int rows = dataset.getRowCount();
			for (int r = 0; r < rows; r++) {
				if (dataset.getValueAt(r, c) == null) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void setPlotBackground(Color color) {
		plotBackground = color;
		// Changes the current plot directly; the stored field keeps the color for later rebuilds.
		getChart().getPlot().setBackgroundPaint(color);
	}

	public void setTitle(String newTitle) {
		title = newTitle;
		// The current chart gets the untranslated text; a later rebuild uses the translated
		// getTitle().
		getChart().setTitle(newTitle);
	}

	public synchronized void setTooltips(boolean showTooltips) {
		tooltips = showTooltips;
		updateChart();
	}

	public String getValueAxisTitle() {
		return TranslationUtils.t(this, valueAxisTitle);
	}

	public void setValueAxisTitle(String valueAxisTitle) {
		this.valueAxisTitle = valueAxisTitle;
		updateChart();
	}

	public String getCategoryAxisTitle() {
		return TranslationUtils.t(this, categoryAxisTitle);
	}

	public void setCategoryAxisTitle(String categoryAxisTitle) {
		this.categoryAxisTitle = categoryAxisTitle;
		updateChart();
	}


	public Color[] getSeriesColors() {
		return seriesColors;
	}


	public void setSeriesColors(Color[] seriesColors) {
		this.seriesColors = seriesColors;
		updateChart();
	}


	@Override
	public void localeChanged(Locale newLocale) {
		super.localeChanged(newLocale);
		// Rebuilding lets needsTranslation compare the data with the new locale's translations.
		updateChart();
	}

	protected String getTooltipFormatString() {
		StringBuilder sb = new StringBuilder();
		// We show median, min, max, Q1 and Q3.
		sb.append(TranslationUtils.t(this, "Median")).append(": {3} ");
		sb.append(TranslationUtils.t(this, "Min")).append(": {4} ");
		sb.append(TranslationUtils.t(this, "Max")).append(": {5} ");
		sb.append(TranslationUtils.t(this, "Q1")).append(": {6} ");
		sb.append(TranslationUtils.t(this, "Q3")).append(": {7} ");
		return sb.toString();
	}

	// Returns null for the mean unless showMean is set.
	protected static class MeanOptionalBAWCategoryDataset extends DefaultBoxAndWhiskerCategoryDataset {
		boolean showMean = false;
		@Override
		public Number getMeanValue(Comparable rowKey, Comparable columnKey) {
			if (showMean) {
				return super.getMeanValue(rowKey, columnKey);
			} else {
				return null;
			}
		}
		@Override
		public Number getMeanValue(int row, int column) {
			if (showMean) {
				return super.getMeanValue(row, column);
			} else {
				return null;
			}
		}
	}

	// relaxed (mostly) number formatter that accepts any number type and converts.
	protected static class RelaxedNumberFormat extends NumberFormat {
		NumberFormat delegate;
		public RelaxedNumberFormat(NumberFormat delegate) {
			this.delegate = delegate;
		}

		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			return delegate.format(number, toAppendTo, pos);
		}

		@Override
		public StringBuffer format(Object number, StringBuffer toAppendTo, FieldPosition pos) {
			// Integer types, and BigIntegers under 64 bits, are formatted as long without rounding
			// through double. For example, 2^63-1 has bitLength 63 and goes to the long path,
			// while 2^63 has bitLength 64 and goes to the double path.
			if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte ||
					(number instanceof BigInteger && ((BigInteger) number).bitLength() < 64)) {
				return format(((Number)number).longValue(), toAppendTo, pos);
			} else if (number instanceof Number) {
				return format(((Number)number).doubleValue(), toAppendTo, pos);
			} else {
				// Non-numeric objects are written with toString, and a null value appends nothing
				// instead of failing.
				if (number != null) {
					toAppendTo.append(number.toString());
				}
				return toAppendTo;
			}
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return delegate.format(number, toAppendTo, pos);
		}

		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			return delegate.parse(source, parsePosition);
		}
	}

	public boolean isFillBoxes() {
		return fillBoxes;
	}


	public void setFillBoxes(boolean fillBoxes) {
		this.fillBoxes = fillBoxes;
		updateChart();
	}

	public boolean isLegend() {
		return legend;
	}

	public void setLegend(boolean legend) {
		this.legend = legend;
		updateChart();
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// The chart title font is taken from getFont, so the chart has to be rebuilt.
		updateChart();
	}
}
