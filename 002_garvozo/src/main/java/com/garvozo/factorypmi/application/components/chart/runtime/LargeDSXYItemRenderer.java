/*
 * Thins out large XY series before drawing. It wraps another XYItemRenderer, forwards every
 * configuration, annotation, legend and grid call to it unchanged, and intercepts only drawItem.
 * When the plot draws item 0 of a series backed by DataSetBackedXYDataset, drawItem
 * binary-searches the visible domain in the underlying Dataset. From that it sets a stride (ratio)
 * of roughly one point per horizontal pixel, a widened x window and a half-width for interval
 * views. It then hands every ratio-th item in the window to the wrapped renderer, using the inner
 * SkippingDataset, which numbers the kept items consecutively by reading the stored dataset at
 * item * ratio. The stride, window, interval and current dataset are instance fields shared by
 * drawItem and SkippingDataset, so item 0 of each series must be drawn before its other items.
 */
package com.garvozo.factorypmi.application.components.chart.runtime;

import com.garvozo.ignition.common.Dataset;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.RendererChangeListener;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.XYItemLabelGenerator;
import org.jfree.chart.labels.XYSeriesLabelGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.DomainOrder;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.Layer;

/**
 * Apart from drawItem, every XYItemRenderer method forwards to the wrapped renderer. Styling set
 * on this object is therefore held by the wrapped one, and bounds, legends and initialise see the
 * dataset the plot passes in rather than SkippingDataset.
 */
public class LargeDSXYItemRenderer implements XYItemRenderer {

	/**
	 * Dataset most recently passed to drawItem. SkippingDataset reads through it, so it is null
	 * until the first drawItem call.
	 */
	private XYDataset ds;
	/**
	 * Single reusable view handed to the wrapped renderer on every forwarded draw; it holds no
	 * data of its own and reads everything through ds.
	 */
	private SkippingDataset skipper = new SkippingDataset();
	private XYItemRenderer renderer;

	/**
	 * Stride between kept items, recomputed at item 0 and never below 1, so item % ratio and item
	 * / ratio in drawItem never divide by zero.
	 */
	int ratio = 1;
	/**
	 * X window outside which items are skipped. It starts unbounded so every x passes until a
	 * DataSetBackedXYDataset series sets it.
	 */
	double lowerBound = -Double.MAX_VALUE;
	double upperBound = Double.MAX_VALUE;
	int idxLowBound, idxUpBound;
	/**
	 * Half the x-width per kept point, subtracted from and added to x in SkippingDataset's start
	 * and end values; 0.25 until first computed.
	 */
	double interval = .25d;

	public LargeDSXYItemRenderer(final XYItemRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Thin wrapper over Dataset.binarySearch on one column; drawItem treats a negative result as
	 * minus the insertion point, minus one.
	 */
	private int binarySearchDataset(final Dataset ds, final int column, final double searchFor) {
		return ds.binarySearch(column, searchFor);
	}

	/**
	 * Called by the plot once per item. It recomputes stride and window on item 0, then either
	 * drops the item or forwards it to the wrapped renderer with a renumbered index. Example with
	 * ratio 4: items 0, 4 and 8 are drawn as skipper items 0, 1 and 2, and items 1 to 3 are
	 * dropped.
	 */
	public void drawItem(final Graphics2D g2, final XYItemRendererState state, final Rectangle2D dataArea,
			final PlotRenderingInfo info, final XYPlot plot, final ValueAxis domainAxis, final ValueAxis rangeAxis,
			final XYDataset dataset, final int series, final int item, final CrosshairState crosshairState,
			final int pass) {

		// Only item 0 triggers recomputation, so the stride and window stay fixed while the rest
		// of the series is drawn.
		if (item == 0) {
			// Index lookup needs the raw Dataset and its domain column; any other dataset, or a
			// series with no backing Dataset, takes the else branch.
			if ((dataset instanceof DataSetBackedXYDataset)
					&& (((DataSetBackedXYDataset) dataset).getDataSetForSeries(series) != null)) {
				DataSetBackedXYDataset xyDs = (DataSetBackedXYDataset) dataset;
							
				// Find the item indices at the visible domain edges; a binary search gives
				// meaningful positions only if the domain column is sorted ascending.
				int idxLowBound = binarySearchDataset(xyDs.getDataSetForSeries(series), xyDs
						.getDomainColumnForSeries(series), domainAxis.getLowerBound());
				int idxUpBound = binarySearchDataset(xyDs.getDataSetForSeries(series), xyDs
						.getDomainColumnForSeries(series), domainAxis.getUpperBound());

				// Convert a miss into its insertion point, e.g. -4 becomes 3, so both values are
				// item positions that can be subtracted.
				if (idxLowBound < 0)
					idxLowBound = -(idxLowBound + 1);
				if (idxUpBound < 0)
					idxUpBound = -(idxUpBound + 1);

				// Keep roughly one drawn point per horizontal pixel
				ratio = (int) Math.floor((idxUpBound - idxLowBound)
						/ dataArea.getWidth());
				// Example: 5,000 visible items over a 500-pixel area give ratio 10, while 300
				// items give floor(0.6) = 0, which is raised to 1 so nothing is skipped.
				if (ratio < 1)
					ratio = 1;
				
				// Widen the x window by half the visible span on each side. For example, an axis
				// of 100 to 200 gives 50 to 250, so items just outside the axis range are still
				// forwarded.
				lowerBound = domainAxis.getLowerBound();
				upperBound = domainAxis.getUpperBound();
				double quarterOfVisibleDomain = (upperBound - lowerBound)/2d;
				lowerBound -= quarterOfVisibleDomain;
				upperBound += quarterOfVisibleDomain;
				// Spread the visible x range over the kept points. For example, 5,000 items at
				// ratio 10 give 500 points; an x range of 100 then gives 0.2 per point and
				// interval 0.1, so each start-to-end span covers one point spacing.
				int numPoints = (idxUpBound - idxLowBound) / ratio; 
				double totalXRange = domainAxis.getUpperBound()-domainAxis.getLowerBound();
				double xWidthPerPoint = totalXRange/numPoints;
				interval = xWidthPerPoint/2.0;
			} else {
				// Series without a backing Dataset are drawn at full resolution; lowerBound and
				// upperBound keep whatever values they already had.
				ratio = 1;
			}
		}

		// Stored on every call so SkippingDataset reads the dataset currently being drawn.
		ds = dataset;
		Number nX = dataset.getXValue(series, item);

		if (nX != null) {
			double xValue = nX.doubleValue();
			// An item is drawn only if it lies inside the widened window and on the stride.
			// Because ratio divides item exactly here, item / ratio maps back to the same item
			// when SkippingDataset multiplies by ratio again.
			if ((xValue >= lowerBound) && (xValue <= upperBound) && (item % ratio == 0)) {
				// Passing skipper instead of dataset means a wrapped renderer that reads a
				// neighbouring index, such as item - 1, gets the previous kept point rather than a
				// dropped one.
				renderer.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis,
						skipper, series, item / ratio, crosshairState, pass);
			}
		}
	}

	// Exposes every ratio-th item of ds as a consecutive item
	private class SkippingDataset implements IntervalXYDataset {

		/**
		 * Integer division drops a partial tail: 10 items at ratio 3 give 3 items, mapping to 0, 3
		 * and 6, so item 9 cannot be reached through this view.
		 */
		public int getItemCount(int series) {
			return ds.getItemCount(series) / ratio;
		}

		/**
		 * Each item accessor scales item by ratio to reach the underlying item; with ratio 1 the
		 * view matches ds item for item.
		 */
		public Number getX(final int series, final int item) {
			return ds.getX(series, item * ratio);
		}

		public double getXValue(final int series, final int item) {
			return ds.getXValue(series, item * ratio);
		}

		public Number getY(final int series, final int item) {
			return ds.getY(series, item * ratio);
		}

		public double getYValue(final int series, final int item) {
			return ds.getYValue(series, item * ratio);
		}

		/**
		 * Series-level calls go straight to ds, since thinning changes only item indices and
		 * leaves series untouched.
		 */
		public int getSeriesCount() {
			return ds.getSeriesCount();
		}

		public Comparable getSeriesKey(final int series) {
			return ds.getSeriesKey(series);
		}

		/**
		 * Listeners and the group are registered on ds itself, which is whichever dataset was
		 * drawn last.
		 */
		public void addChangeListener(final DatasetChangeListener listener) {
			ds.addChangeListener(listener);
		}

		public void removeChangeListener(final DatasetChangeListener listener) {
			ds.removeChangeListener(listener);
		}

		public DatasetGroup getGroup() {
			return ds.getGroup();
		}
		
		public void setGroup(DatasetGroup group) {
			ds.setGroup(group);
		}
		
		/**
		 * Start and end x give each kept point a width of 2 * interval centred on its own x, for
		 * renderers that read IntervalXYDataset.
		 */
		public Number getStartX(final int s, final int i) {
			return new Double(ds.getXValue(s, i*ratio) - interval);
		}
		
		public double getStartXValue(final int s, final int i) {
			return ds.getXValue(s, i*ratio) - interval;
		}
		
		public Number getEndX(final int s, final int i) {
			return new Double(ds.getXValue(s, i*ratio) + interval);
		}
		
		public double getEndXValue(final int s, final int i) {
			return ds.getXValue(s, i*ratio) + interval;
		}
		
		/**
		 * Y has no interval here, so start and end y both return the point's own y value.
		 */
		public Number getStartY(final int s, final int i) {
			return this.getY(s, i);
		}
		
		public double getStartYValue(final int s, final int i) {
			return this.getYValue(s, i);
		}
		
		public Number getEndY(final int s, final int i) {
			return this.getY(s, i);
		}
		
		public double getEndYValue(final int s, final int i) {
			return this.getYValue(s, i);
		}

		/**
		 * Thinning keeps the order of items, so the domain order is the same as that of ds.
		 */
		public DomainOrder getDomainOrder() {
			return ds.getDomainOrder();
		}

		public int indexOf(Comparable seriesKey) {
			return ds.indexOf(seriesKey);
		}

		public String toString() {
			return ds.toString();
		}
	}

	/**
	 * Annotations are stored on the wrapped renderer, which also draws them through
	 * drawAnnotations.
	 */
	public void addAnnotation(XYAnnotation annotation, Layer layer) {
		renderer.addAnnotation(annotation, layer);
	}

	public void addAnnotation(XYAnnotation annotation) {
		renderer.addAnnotation(annotation);
	}

	/**
	 * Listeners attach to the wrapped renderer, which is also where every setter in this class
	 * stores its value.
	 */
	public void addChangeListener(RendererChangeListener listener) {
		renderer.addChangeListener(listener);
	}

	public void drawAnnotations(Graphics2D g2, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis, Layer layer,
			PlotRenderingInfo info) {
		renderer.drawAnnotations(g2, dataArea, domainAxis, rangeAxis, layer, info);
	}

	public void drawDomainGridLine(Graphics2D g2, XYPlot plot, ValueAxis axis, Rectangle2D dataArea, double value) {
		renderer.drawDomainGridLine(g2, plot, axis, dataArea, value);
	}

	public void drawDomainMarker(Graphics2D g2, XYPlot plot, ValueAxis axis, Marker marker,
			Rectangle2D dataArea) {
		renderer.drawDomainMarker(g2, plot, axis, marker, dataArea);
	}

	public void drawRangeLine(Graphics2D g2, XYPlot plot, ValueAxis axis, Rectangle2D dataArea, double value,
			Paint paint, Stroke stroke) {
		renderer.drawRangeLine(g2, plot, axis, dataArea, value, paint, stroke);
	}

	public void drawRangeMarker(Graphics2D g2, XYPlot plot, ValueAxis axis, Marker marker, Rectangle2D dataArea) {
		renderer.drawRangeMarker(g2, plot, axis, marker, dataArea);
	}

	public void fillDomainGridBand(Graphics2D g2, XYPlot plot, ValueAxis axis, Rectangle2D dataArea, double start,
			double end) {
		renderer.fillDomainGridBand(g2, plot, axis, dataArea, start, end);
	}

	public void fillRangeGridBand(Graphics2D g2, XYPlot plot, ValueAxis axis, Rectangle2D dataArea, double start,
			double end) {
		renderer.fillRangeGridBand(g2, plot, axis, dataArea, start, end);
	}

	/**
	 * Bounds are computed by the wrapped renderer on the full dataset passed in, so axis
	 * auto-ranging ignores the thinning done in drawItem.
	 */
	public Range findDomainBounds(XYDataset dataset) {
		return renderer.findDomainBounds(dataset);
	}

	public Range findRangeBounds(XYDataset dataset) {
		return renderer.findRangeBounds(dataset);
	}

	public Font getBaseItemLabelFont() {
		return renderer.getBaseItemLabelFont();
	}

	public XYItemLabelGenerator getBaseItemLabelGenerator() {
		return renderer.getBaseItemLabelGenerator();
	}

	public Paint getBaseItemLabelPaint() {
		return renderer.getBaseItemLabelPaint();
	}

	public Boolean getBaseItemLabelsVisible() {
		return renderer.getBaseItemLabelsVisible();
	}

	public ItemLabelPosition getBaseNegativeItemLabelPosition() {
		return renderer.getBaseNegativeItemLabelPosition();
	}

	public Paint getBaseOutlinePaint() {
		return renderer.getBaseOutlinePaint();
	}

	public Stroke getBaseOutlineStroke() {
		return renderer.getBaseOutlineStroke();
	}

	public Paint getBasePaint() {
		return renderer.getBasePaint();
	}

	public ItemLabelPosition getBasePositiveItemLabelPosition() {
		return renderer.getBasePositiveItemLabelPosition();
	}

	public boolean getBaseSeriesVisible() {
		return renderer.getBaseSeriesVisible();
	}

	public boolean getBaseSeriesVisibleInLegend() {
		return renderer.getBaseSeriesVisibleInLegend();
	}

	public Shape getBaseShape() {
		return renderer.getBaseShape();
	}

	public Stroke getBaseStroke() {
		return renderer.getBaseStroke();
	}

	public XYToolTipGenerator getBaseToolTipGenerator() {
		return renderer.getBaseToolTipGenerator();
	}

	/**
	 * Deprecated getters without a row or series argument answer with the wrapped renderer's base
	 * value.
	 */
	@Deprecated
	public Font getItemLabelFont() {
		return renderer.getBaseItemLabelFont();
	}

	public Font getItemLabelFont(int row, int column) {
		return renderer.getItemLabelFont(row, column);
	}

	public XYItemLabelGenerator getItemLabelGenerator(int row, int column) {
		return renderer.getItemLabelGenerator(row, column);
	}

	@Deprecated
	public Paint getItemLabelPaint() {
		return renderer.getBaseItemLabelPaint();
	}

	public Paint getItemLabelPaint(int row, int column) {
		return renderer.getItemLabelPaint(row, column);
	}

	public Paint getItemOutlinePaint(int row, int column) {
		return renderer.getItemOutlinePaint(row, column);
	}

	public Stroke getItemOutlineStroke(int row, int column) {
		return renderer.getItemOutlineStroke(row, column);
	}

	public Paint getItemPaint(int row, int column) {
		return renderer.getItemPaint(row, column);
	}

	public Shape getItemShape(int row, int column) {
		return renderer.getItemShape(row, column);
	}

	public Stroke getItemStroke(int row, int column) {
		return renderer.getItemStroke(row, column);
	}

	public boolean getItemVisible(int series, int item) {
		return renderer.getItemVisible(series, item);
	}

	/**
	 * Legend items are built by the wrapped renderer from its own series settings.
	 */
	public LegendItem getLegendItem(int datasetIndex, int series) {
		return renderer.getLegendItem(datasetIndex, series);
	}

	public XYSeriesLabelGenerator getLegendItemLabelGenerator() {
		return renderer.getLegendItemLabelGenerator();
	}

	public LegendItemCollection getLegendItems() {
		return renderer.getLegendItems();
	}

	@Deprecated
	public ItemLabelPosition getNegativeItemLabelPosition() {
		return renderer.getBaseNegativeItemLabelPosition();

	}

	public ItemLabelPosition getNegativeItemLabelPosition(int row, int column) {
		return renderer.getNegativeItemLabelPosition(row, column);
	}

	/**
	 * drawItem forwards pass unchanged, so the number of passes must come from the wrapped
	 * renderer.
	 */
	public int getPassCount() {
		return renderer.getPassCount();
	}

	/**
	 * The plot is held by the wrapped renderer; setPlot stores it there.
	 */
	public XYPlot getPlot() {
		return renderer.getPlot();
	}

	@Deprecated
	public ItemLabelPosition getPositiveItemLabelPosition() {
		return renderer.getBasePositiveItemLabelPosition();
	}

	public ItemLabelPosition getPositiveItemLabelPosition(int row, int column) {
		return renderer.getPositiveItemLabelPosition(row, column);
	}

	public Font getSeriesItemLabelFont(int series) {
		return renderer.getSeriesItemLabelFont(series);
	}

	public XYItemLabelGenerator getSeriesItemLabelGenerator(int series) {
		return renderer.getSeriesItemLabelGenerator(series);
	}

	public Paint getSeriesItemLabelPaint(int series) {
		return renderer.getSeriesItemLabelPaint(series);
	}

	public ItemLabelPosition getSeriesNegativeItemLabelPosition(int series) {
		return renderer.getSeriesNegativeItemLabelPosition(series);
	}

	public Paint getSeriesOutlinePaint(int series) {
		return renderer.getSeriesOutlinePaint(series);
	}

	public Stroke getSeriesOutlineStroke(int series) {
		return renderer.getSeriesOutlineStroke(series);
	}

	public Paint getSeriesPaint(int series) {
		return renderer.getSeriesPaint(series);
	}

	public ItemLabelPosition getSeriesPositiveItemLabelPosition(int series) {
		return renderer.getSeriesPositiveItemLabelPosition(series);
	}

	public Shape getSeriesShape(int series) {
		return renderer.getSeriesShape(series);
	}

	public Stroke getSeriesStroke(int series) {
		return renderer.getSeriesStroke(series);
	}

	public XYToolTipGenerator getSeriesToolTipGenerator(int series) {
		return renderer.getSeriesToolTipGenerator(series);
	}

	@Deprecated
	public Boolean getSeriesVisible() {
		return renderer.getBaseSeriesVisible();
	}

	public Boolean getSeriesVisible(int series) {
		return renderer.getSeriesVisible(series);
	}

	@Deprecated
	public Boolean getSeriesVisibleInLegend() {
		return renderer.getBaseSeriesVisibleInLegend();
	}

	public Boolean getSeriesVisibleInLegend(int series) {
		return renderer.getSeriesVisibleInLegend(series);
	}

	public XYToolTipGenerator getToolTipGenerator(int row, int column) {
		return renderer.getToolTipGenerator(row, column);
	}

	public XYURLGenerator getURLGenerator() {
		return renderer.getURLGenerator();
	}

	/**
	 * The wrapped renderer is initialised with the full dataset, while its drawItem later receives
	 * SkippingDataset; the state returned here reaches it again through drawItem.
	 */
	public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea, XYPlot plot, XYDataset dataset,
			PlotRenderingInfo info) {
		return renderer.initialise(g2, dataArea, plot, dataset, info);
	}

	public boolean isItemLabelVisible(int row, int column) {
		return renderer.isItemLabelVisible(row, column);
	}

	public boolean isSeriesItemLabelsVisible(int series) {
		return renderer.isSeriesItemLabelsVisible(series);
	}

	public boolean isSeriesVisible(int series) {
		return renderer.isSeriesVisible(series);
	}

	public boolean isSeriesVisibleInLegend(int series) {
		return renderer.isSeriesVisibleInLegend(series);
	}

	public boolean removeAnnotation(XYAnnotation annotation) {
		return renderer.removeAnnotation(annotation);
	}

	public void removeAnnotations() {
		renderer.removeAnnotations();
	}

	public void removeChangeListener(RendererChangeListener listener) {
		renderer.removeChangeListener(listener);
	}

	public void setBaseItemLabelFont(Font font) {
		renderer.setBaseItemLabelFont(font);
	}

	public void setBaseItemLabelGenerator(XYItemLabelGenerator generator) {
		renderer.setBaseItemLabelGenerator(generator);
	}

	public void setBaseItemLabelPaint(Paint paint) {
		renderer.setBaseItemLabelPaint(paint);
	}

	public void setBaseItemLabelsVisible(Boolean visible, boolean notify) {
		renderer.setBaseItemLabelsVisible(visible, notify);
	}

	public void setBaseItemLabelsVisible(boolean visible) {
		renderer.setBaseItemLabelsVisible(visible);
	}

	public void setBaseItemLabelsVisible(Boolean visible) {
		renderer.setBaseItemLabelsVisible(visible);
	}

	public void setBaseNegativeItemLabelPosition(ItemLabelPosition position, boolean notify) {
		renderer.setBaseNegativeItemLabelPosition(position, notify);
	}

	public void setBaseNegativeItemLabelPosition(ItemLabelPosition position) {
		renderer.setBaseNegativeItemLabelPosition(position);
	}

	public void setBaseOutlinePaint(Paint paint) {
		renderer.setBaseOutlinePaint(paint);
	}

	public void setBaseOutlineStroke(Stroke stroke) {
		renderer.setBaseOutlineStroke(stroke);
	}

	public void setBasePaint(Paint paint) {
		renderer.setBasePaint(paint);
	}

	public void setBasePositiveItemLabelPosition(ItemLabelPosition position, boolean notify) {
		renderer.setBasePositiveItemLabelPosition(position, notify);
	}

	public void setBasePositiveItemLabelPosition(ItemLabelPosition position) {
		renderer.setBasePositiveItemLabelPosition(position);
	}

	public void setBaseSeriesVisible(boolean visible, boolean notify) {
		renderer.setBaseSeriesVisible(visible, notify);
	}

	public void setBaseSeriesVisible(boolean visible) {
		renderer.setBaseSeriesVisible(visible);
	}

	public void setBaseSeriesVisibleInLegend(boolean visible, boolean notify) {
		renderer.setBaseSeriesVisibleInLegend(visible, notify);
	}

	public void setBaseSeriesVisibleInLegend(boolean visible) {
		renderer.setBaseSeriesVisibleInLegend(visible);
	}

	public void setBaseShape(Shape shape) {
		renderer.setBaseShape(shape);
	}

	public void setBaseStroke(Stroke stroke) {
		renderer.setBaseStroke(stroke);
	}

	public void setBaseToolTipGenerator(XYToolTipGenerator generator) {
		renderer.setBaseToolTipGenerator(generator);
	}

	/**
	 * Deprecated setters without a series index write to the wrapped renderer's base value.
	 */
	@Deprecated
	public void setItemLabelFont(Font font) {
		renderer.setBaseItemLabelFont(font);
	}

	@Deprecated
	public void setItemLabelGenerator(XYItemLabelGenerator generator) {
		renderer.setBaseItemLabelGenerator(generator);
	}

	@Deprecated
	public void setItemLabelPaint(Paint paint) {
		renderer.setBaseItemLabelPaint(paint);
	}

	@Deprecated
	public void setItemLabelsVisible(Boolean visible, boolean notify) {
		renderer.setBaseItemLabelsVisible(visible, notify);
	}

	@Deprecated
	public void setItemLabelsVisible(boolean visible) {
		renderer.setBaseItemLabelsVisible(visible);
	}

	@Deprecated
	public void setItemLabelsVisible(Boolean visible) {
		renderer.setBaseItemLabelsVisible(visible);
	}

	public void setLegendItemLabelGenerator(XYSeriesLabelGenerator generator) {
		renderer.setLegendItemLabelGenerator(generator);
	}

	@Deprecated
	public void setNegativeItemLabelPosition(ItemLabelPosition position, boolean notify) {
		renderer.setBaseNegativeItemLabelPosition(position, notify);
	}

	@Deprecated
	public void setNegativeItemLabelPosition(ItemLabelPosition position) {
		renderer.setBaseNegativeItemLabelPosition(position);
	}

	@Deprecated
	public void setOutlinePaint(Paint paint) {
		renderer.setBaseOutlinePaint(paint);
	}

	@Deprecated
	public void setOutlineStroke(Stroke stroke) {
		renderer.setBaseOutlineStroke(stroke);
	}

	@Deprecated
	public void setPaint(Paint paint) {
		renderer.setBasePaint(paint);
	}

	/**
	 * Only the wrapped renderer is given the plot; getPlot reads it back from there.
	 */
	public void setPlot(XYPlot plot) {
		renderer.setPlot(plot);
	}

	@Deprecated
	public void setPositiveItemLabelPosition(ItemLabelPosition position, boolean notify) {
		renderer.setBasePositiveItemLabelPosition(position, notify);
	}

	@Deprecated
	public void setPositiveItemLabelPosition(ItemLabelPosition position) {
		renderer.setBasePositiveItemLabelPosition(position);
	}

	public void setSeriesItemLabelFont(int series, Font font) {
		renderer.setSeriesItemLabelFont(series, font);
	}

	public void setSeriesItemLabelGenerator(int series, XYItemLabelGenerator generator) {
		renderer.setSeriesItemLabelGenerator(series, generator);
	}

	public void setSeriesItemLabelPaint(int series, Paint paint) {
		renderer.setSeriesItemLabelPaint(series, paint);
	}

	public void setSeriesItemLabelsVisible(int series, Boolean visible, boolean notify) {
		renderer.setSeriesItemLabelsVisible(series, visible, notify);
	}

	public void setSeriesItemLabelsVisible(int series, boolean visible) {
		renderer.setSeriesItemLabelsVisible(series, visible);
	}

	public void setSeriesItemLabelsVisible(int series, Boolean visible) {
		renderer.setSeriesItemLabelsVisible(series, visible);
	}

	public void setSeriesNegativeItemLabelPosition(int series, ItemLabelPosition position, boolean notify) {
		renderer.setSeriesNegativeItemLabelPosition(series, position, notify);
	}

	public void setSeriesNegativeItemLabelPosition(int series, ItemLabelPosition position) {
		renderer.setSeriesNegativeItemLabelPosition(series, position);
	}

	public void setSeriesOutlinePaint(int series, Paint paint) {
		renderer.setSeriesOutlinePaint(series, paint);
	}

	public void setSeriesOutlineStroke(int series, Stroke stroke) {
		renderer.setSeriesOutlineStroke(series, stroke);
	}

	public void setSeriesPaint(int series, Paint paint) {
		renderer.setSeriesPaint(series, paint);
	}

	public void setSeriesPositiveItemLabelPosition(int series, ItemLabelPosition position, boolean notify) {
		renderer.setSeriesPositiveItemLabelPosition(series, position, notify);
	}

	public void setSeriesPositiveItemLabelPosition(int series, ItemLabelPosition position) {
		renderer.setSeriesPositiveItemLabelPosition(series, position);
	}

	public void setSeriesShape(int series, Shape shape) {
		renderer.setSeriesShape(series, shape);
	}

	public void setSeriesStroke(int series, Stroke stroke) {
		renderer.setSeriesStroke(series, stroke);
	}

	public void setSeriesToolTipGenerator(int series, XYToolTipGenerator generator) {
		renderer.setSeriesToolTipGenerator(series, generator);
	}

	/**
	 * Unboxing via booleanValue throws NullPointerException if visible is null.
	 */
	@Deprecated
	public void setSeriesVisible(Boolean visible, boolean notify) {
		renderer.setBaseSeriesVisible(visible.booleanValue(), notify);
	}

	@Deprecated
	public void setSeriesVisible(Boolean visible) {
		renderer.setBaseSeriesVisible(visible.booleanValue());
	}

	/**
	 * This per-series overload keeps the Boolean as is, so a null value is passed through to the
	 * wrapped renderer.
	 */
	public void setSeriesVisible(int series, Boolean visible, boolean notify) {
		renderer.setSeriesVisible(series, visible, notify);
	}

	public void setSeriesVisible(int series, Boolean visible) {
		renderer.setSeriesVisible(series, visible);
	}

	/**
	 * As with setSeriesVisible, a null visible throws NullPointerException when unboxed.
	 */
	@Deprecated
	public void setSeriesVisibleInLegend(Boolean visible, boolean notify) {
		renderer.setBaseSeriesVisibleInLegend(visible.booleanValue(), notify);
	}

	@Deprecated
	public void setSeriesVisibleInLegend(Boolean visible) {
		renderer.setBaseSeriesVisibleInLegend(visible.booleanValue());
	}

	public void setSeriesVisibleInLegend(int series, Boolean visible, boolean notify) {
		renderer.setSeriesVisibleInLegend(series, visible, notify);
	}

	public void setSeriesVisibleInLegend(int series, Boolean visible) {
		renderer.setSeriesVisibleInLegend(series, visible);
	}

	@Deprecated
	public void setShape(Shape shape) {
		renderer.setBaseShape(shape);
	}

	@Deprecated
	public void setStroke(Stroke stroke) {
		renderer.setBaseStroke(stroke);
	}

	@Deprecated
	public void setToolTipGenerator(XYToolTipGenerator generator) {
		renderer.setBaseToolTipGenerator(generator);
	}

	/**
	 * The URL generator is held by the wrapped renderer and applies to the items it draws.
	 */
	public void setURLGenerator(XYURLGenerator urlGenerator) {
		renderer.setURLGenerator(urlGenerator);
	}

}
