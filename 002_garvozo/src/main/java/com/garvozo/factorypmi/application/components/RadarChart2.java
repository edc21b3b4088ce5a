/*
 * Draws a radar chart inside a square fitted to the component. Each dataset row gets one spoke,
 * scaled between that row's min and max columns. A polygon joins each row's value, and an optional
 * second polygon joins each row's min/max midpoint. setData checks the dataset's columns and
 * stores the result in validConfig, which paintComponent reads before it touches data. Each paint
 * clears and refills the spokes and points lists, which getToolTipText then hit-tests against the
 * mouse, so tooltips always match the last painted frame.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.testing.ComponentTestHarness;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ScientificNumberFormat;
import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

public class RadarChart2 extends AbstractVisionComponent implements DesignerInitializable {
	/**
	 * Significant digits for the tooltip number formatter, passed to it together with THRESHOLD.
	 */
	private static final int SIG_DIGITS = 5;
	private static final double THRESHOLD = 0.0001d;
	private Dataset data;
	// Component config
	private double borderInset = 5;
	private float strokeWidth = 1;
	/**
	 * Square drawing region, recomputed on every paint and passed back into calculateInnerArea so
	 * the same Rectangle is reused; getPoint reads its width for the radius.
	 */
	private Rectangle area;
	/**
	 * Centre of area, set by paintComponent and read by getPoint as the pivot for every spoke and
	 * vertex.
	 */
	private Point2D.Double center = new Point2D.Double();
	/**
	 * Shared transform that getPoint resets and reuses on each call instead of allocating a new
	 * one.
	 */
	private AffineTransform tx = new AffineTransform();
	// Validation
	private boolean validConfig = true;
	//Polygon config
	private Stroke stroke = DrawingUtilities.THIN_LINE;
	private Color desiredFillColor = new Color(255, 255, 255, 194);
	private Color desiredStrokeColor = Color.DARK_GRAY;
	private float desiredStrokeWidth = 1;
	private Color actualFillColor = new Color(184, 218, 255, 51);
	private Color actualStrokeColor = new Color(0, 0, 0, 128);
	private float actualStrokeWidth = 2;
	private boolean showDesiredShape = true;
	// Tooltip
	private List<Spoke> spokes = new ArrayList<>();
	private List<SeriesPoint> points = new ArrayList<>();
	// Tooltip number formatting and logger
	private NumberFormat scientificNumberFormat = new ScientificNumberFormat(SIG_DIGITS, THRESHOLD);
	private LoggerEx log = VisionModule.getLogger("Components.RadarChart");

	/**
	 * One axis: the segment from the centre to the axis's max end, plus the label and range shown
	 * in its tooltip.
	 */
	private class Spoke {
		Line2D line;
		String variable;
		double min;
		double max;

		public Spoke(Line2D line, String variable, double min, double max) {
			this.line = line;
			this.variable = variable;
			this.min = min;
			this.max = max;
		}
	}

	/**
	 * One polygon vertex, with the series label, axis label and value shown in its tooltip.
	 */
	private class SeriesPoint {
		Point2D point;
		String seriesName;
		String variable;
		double value;

		public SeriesPoint(Point2D point, String seriesName, String variable, double value) {
			this.point = point;
			this.seriesName = seriesName;
			this.variable = variable;
			this.value = value;
		}
	}

	public RadarChart2() {
		super();
		setOpaque(false);
		setPreferredSize(new Dimension(100, 100));
		setBackground(new Color(255, 255, 255, 0));

		// Registration makes Swing's tooltip manager call getToolTipText for this component.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		Point mp = event.getPoint();

		// first look for points
		for ( SeriesPoint pt : points ) {
			// A hit is within 5 pixels, so a mouse at (103, 104) matches a vertex at (100, 100),
			// which is 5 away, only if strictly closer.
			if ( pt.point.distance(mp) < 5 ) {
				return String.format("%s %s = %s", pt.seriesName, pt.variable,
						scientificNumberFormat.format(pt.value));
			}
		}

		// if you didn't find a point, look for spokes
		for ( Spoke spoke : spokes ) {
			// Spokes use a tighter 2-pixel tolerance measured to the whole segment, not just its
			// endpoints.
			if ( spoke.line.ptSegDist(mp) < 2 ) {
				return String.format("%s [%s-%s]", spoke.variable,
						scientificNumberFormat.format(spoke.min),
						scientificNumberFormat.format(spoke.max));
			}
		}

		// Returning null shows no tooltip.
		return null;
	}

	@Override
	public void initialize() {
		// Builds eight rows of random sample data: value is in [20, 100), min is the smaller of
		// value and a number 0..25, and max is the larger of value and a number 75..100, so min ≤
		// value ≤ max on each row.
		int initialRows = 8;
		Random rand = new Random();
		Object[][] rows = new Object[initialRows][3];
		for ( int i = 0; i < initialRows; i++ ) {
			Double value = rand.nextDouble() * 80d + 20d;
			rows[i][0] = value;//value
			rows[i][1] = Math.min(value, (Math.abs(rand.nextInt()) % 26));//min
			rows[i][2] = Math.max(value, (Math.abs(rand.nextInt()) % 26) + 75);//max
		}
		DatasetBuilder builder =
				DatasetBuilder.newBuilder().colNames("Value", "Min", "Max").colTypes(Double.class, Double.class, Double.class);
		for ( int i = 0; i < initialRows; i++ ) {
			builder.addRow(rows[i]);
		}
		// Assigned directly rather than through setData, so isValidFormat is not run here and
		// validConfig keeps its current value.
		data = builder.build();
	}

	public Dataset getData() {
		return data;
	}

	/**
	 * The property change fires before validation, then validConfig is recomputed so the next
	 * paint knows whether data can be drawn.
	 */
	public void setData(Dataset data) {
		Dataset old = this.data;
		this.data = data;
		firePropertyChange("data", old, data);

		validConfig = isValidFormat();
		repaint();
	}

	/**
	 * Checks to make sure data has the right columns.
	 *
	 * @return True if data has the right columns.
	 */
	private boolean isValidFormat() {
		// A null dataset is rejected without changing the data quality.
		if ( data != null ) {
			if ( data.getColumnCount() < 3 ) {
				log.warn("Data must have 3 or more columns");
				updateQuality("data$CONFIG", QualityCode.Error_Configuration);
				return false;
			}

			int valueIndex;
			try {
				// A missing column shows up as an ArrayIndexOutOfBoundsException from
				// getColumnIndex, which the catch turns into a configuration error.
				valueIndex = data.getColumnIndex("value");
			} catch (ArrayIndexOutOfBoundsException e) {
				log.warn("Series data must have a column named 'value'.");
				updateQuality("data$CONFIG", QualityCode.Error_Configuration);
				return false;
			}

			int minIndex;
			try {
				minIndex = data.getColumnIndex("min");
			} catch (ArrayIndexOutOfBoundsException e) {
				log.warn("Series data must have a column named 'min'.");
				updateQuality("data$CONFIG", QualityCode.Error_Configuration);
				return false;
			}

			int maxIndex;
			try {
				maxIndex = data.getColumnIndex("max");
			} catch (ArrayIndexOutOfBoundsException e) {
				log.warn("Series data must have a column named 'max'.");
				updateQuality("data$CONFIG", QualityCode.Error_Configuration);
				return false;
			}

			// Any value in the three columns that cannot be coerced to Double makes the whole
			// dataset invalid with a type-conversion quality.
			if ( !isValidSeriesColumn(valueIndex) ||
					!isValidSeriesColumn(maxIndex) ||
					!isValidSeriesColumn(minIndex) ) {
				updateQuality("data$CONFIG", QualityCode.Error_TypeConversion);
				return false;
			}


		} else {
			return false;
		}

		// Good quality is set only after every check above has passed.
		updateQuality("data$CONFIG", QualityCode.Good);
		return true;
	}

	/**
	 * Checks for valid number format for column values.
	 *
	 * @param c column index
	 * @return True if column values are valid numbers.
	 */
	private boolean isValidSeriesColumn(int c) {
		// Scans every row of the column; a dataset with no rows passes.
		for ( int r = 0; r < data.getRowCount(); r++ ) {
			try {
				TypeUtilities.coerce(data.getValueAt(r,c), Double.class);
			} catch (ClassCastException ex) {
				log.warnf("Unable to cast series data value at row=%d, col=%d to a number.", new Object[]{r, c}, ex);
				return false;
			}
		}

		return true;
	}

	public double getBorderInset() {
		return borderInset;
	}

	public void setBorderInset(double borderInset) {
		this.borderInset = borderInset;
		repaint();
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		// Widths below 0.1 are raised to 0.1, so 0 gives 0.1; the stroke is rebuilt so the next
		// paint uses it.
		this.strokeWidth = Math.max(0.1f, strokeWidth);
		this.stroke = new BasicStroke(this.strokeWidth);
		repaint();
	}

	public void setDesiredFillColor(Color fillColor) {
		this.desiredFillColor = fillColor;
		repaint();
	}

	public Color getDesiredFillColor() {
		return desiredFillColor;
	}

	public void setDesiredStrokeColor(Color strokeColor) {
		this.desiredStrokeColor = strokeColor;
		repaint();
	}

	public Color getDesiredStrokeColor() {
		return desiredStrokeColor;
	}

	public void setDesiredStrokeWidth(float strokeWidth) {
		this.desiredStrokeWidth = strokeWidth;
		repaint();
	}

	public float getDesiredStrokeWidth() {
		return desiredStrokeWidth;
	}

	public void setActualFillColor(Color fillColor) {
		this.actualFillColor = fillColor;
		repaint();
	}

	public Color getActualFillColor() {
		return actualFillColor;
	}

	public void setActualStrokeColor(Color strokeColor) {
		this.actualStrokeColor = strokeColor;
		repaint();
	}

	public Color getActualStrokeColor() {
		return actualStrokeColor;
	}

	public void setActualStrokeWidth(float strokeWidth) {
		this.actualStrokeWidth = strokeWidth;
		repaint();
	}

	public float getActualStrokeWidth() {
		return actualStrokeWidth;
	}

	public void setShowDesiredShape(boolean showDesiredShape) {
		this.showDesiredShape = showDesiredShape;
		repaint();
	}

	public boolean isShowDesiredShape() {
		return showDesiredShape;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		// Cleared first so tooltips never match geometry left over from an earlier size or
		// dataset.
		spokes.clear();
		points.clear();

		Graphics2D g = (Graphics2D)graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// local variables for drawing
		area = SwingUtilities.calculateInnerArea(this, area);
		// Shrinks the longer side and shifts it to centre the square, e.g. a 200x100 inner area
		// gives x += 50 and width 100.
		if ( area.width > area.height ) {
			area.x += (area.width - area.height) / 2;
			area.width = area.height;
		} else if ( area.height > area.width ) {
			area.y += (area.height - area.width) / 2;
			area.height = area.width;
		}
		DrawingUtilities.inset(area, borderInset);
		center.x = area.x + (area.width / 2d);
		center.y = area.y + (area.height / 2d);

		// a is axis #, points, angle, theta
		int axes = validConfig ? data.getRowCount() : 8;
		double theta = 0d;
		double thetaD = (Math.PI * 2d) / axes;

		// draw
		if ( this.getBackground() != null ) {
			g.setColor(this.getBackground());
			g.fillOval(area.x, area.y, area.width, area.height);
		}
		g.setColor(this.getForeground());
		g.setStroke(stroke);

		try {
			if ( validConfig ) {
				for ( int a = 0; a < axes; a++ ) {
					double spokeMin = TypeUtilities.coerce(data.getValueAt(a, data.getColumnIndex("min")), Double.class);
					double spokeMax = TypeUtilities.coerce(data.getValueAt(a, data.getColumnIndex("max")), Double.class);

					// line
					Point2D pt = getPoint(spokeMax, theta, spokeMin, spokeMax);
					Line2D.Double line = new Line2D.Double();
					line.setLine(center, pt);

					if ( validConfig ) {
						// The translated text is used as a format pattern with the 1-based axis
						// number; a malformed pattern throws IllegalArgumentException, and the
						// spoke is then drawn without a tooltip entry.
						String spokeLabel = TranslationUtils._t(this, "fpmi.Components.RadarChart2.Spoke");
						try {
							spokes.add(new Spoke(line, String.format(spokeLabel, a + 1),
									spokeMin, spokeMax));
						} catch (IllegalArgumentException ex) {
							log.warn("Translation string is not correct format.", ex);
						}
					}

					g.draw(line);
					theta += thetaD;
				}
			}
			// The outer circle is drawn even when the data is invalid.
			g.drawOval(area.x, area.y, area.width, area.height);

			// The desired shape is drawn first so the actual shape is painted on top of it.
			if ( validConfig ) {
				if ( isShowDesiredShape() ) {
					drawDesiredPolygon(g);
				}
				drawActualPolygon(g);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			log.warn("Series Data must have columns named value, min, and max.");
		}
	}

	private void drawDesiredPolygon(Graphics2D g) {
		// a is axis #, points, angle, theta
		int variables = data.getRowCount();
		double theta = 0d;
		double thetaD = (Math.PI * 2d) / variables;

		// The incoming stroke is saved and restored at the end so the caller's drawing keeps its
		// own stroke.
		Stroke oldStroke = g.getStroke();

		Path2D.Double path = new Path2D.Double();

		int minIndex = data.getColumnIndex("min");
		int maxIndex = data.getColumnIndex("max");

		for ( int a = 0; a < variables; a++ ) {
			double min = TypeUtilities.coerce(data.getValueAt(a, minIndex), Double.class);
			double max = TypeUtilities.coerce(data.getValueAt(a, maxIndex), Double.class);
			double value = (min + max) / 2.0;
			Point2D.Double pt = getPoint(value, theta, min, max);

			try {
				points.add(new SeriesPoint(pt,
						TranslationUtils._t(this, "fpmi.Components.RadarChart2.Desired"),
						String.format(TranslationUtils._t(this,
								"fpmi.Components.RadarChart2.VariableName"), a + 1),
						(min + max) / 2.0));
			} catch (IllegalArgumentException ex) {
				log.warn("Translation string is not correct format.", ex);
			}

			// The first vertex starts the path, later ones extend it, and closePath joins the last
			// vertex back to the first.
			if ( a == 0 ) {
				path.moveTo(pt.x, pt.y);
			} else {
				path.lineTo(pt.x, pt.y);
			}
			theta += thetaD;
		}                                               // end all variables
		path.closePath();

		// draw the series
		if ( desiredFillColor != null ) {
			g.setColor(desiredFillColor);
			g.fill(path);
		}
		if ( desiredStrokeColor != null && desiredStrokeWidth > 0d ) {
			g.setStroke(new BasicStroke(desiredStrokeWidth));
			g.setColor(desiredStrokeColor);
			g.draw(path);
		}

		g.setStroke(oldStroke);
	}

	private void drawActualPolygon(Graphics2D g) {
		// a is axis #, points, angle, theta
		int variables = data.getRowCount();
		double theta = 0d;
		// Uses the same starting angle and step as the spokes, so each vertex lies on its row's
		// spoke.
		double thetaD = (Math.PI * 2d) / variables;

		Stroke oldStroke = g.getStroke();

		Path2D.Double path = new Path2D.Double();

		int valueIndex = data.getColumnIndex("value");
		int minIndex = data.getColumnIndex("min");
		int maxIndex = data.getColumnIndex("max");

		for ( int a = 0; a < variables; a++ ) {
			double min = TypeUtilities.coerce(data.getValueAt(a, minIndex), Double.class);
			double max = TypeUtilities.coerce(data.getValueAt(a, maxIndex), Double.class);
			// Unlike the desired shape, the plotted value comes from the value column.
			double value = TypeUtilities.coerce(data.getValueAt(a, valueIndex), Double.class);
			Point2D.Double pt = getPoint(value, theta, min, max);

			try {
				points.add(new SeriesPoint(pt,
						TranslationUtils._t(this, "fpmi.Components.RadarChart2.Actual"),
						String.format(TranslationUtils._t(this,
								"fpmi.Components.RadarChart2.VariableName"), a + 1),
						value));
			} catch (IllegalArgumentException ex) {
				log.warn("Translation string is not correct format.", ex);
			}

			if ( a == 0 ) {
				path.moveTo(pt.x, pt.y);
			} else {
				path.lineTo(pt.x, pt.y);
			}
			theta += thetaD;
		}                                               // end all variables
		path.closePath();

		// draw the series
		if ( actualFillColor != null ) {
			g.setColor(actualFillColor);
			g.fill(path);
		}
		if ( actualStrokeColor != null && actualStrokeWidth > 0d ) {
			g.setStroke(new BasicStroke(actualStrokeWidth));
			g.setColor(actualStrokeColor);
			g.draw(path);
		}

		g.setStroke(oldStroke);
	}

	/**
	 * Values below spokeMin are raised to spokeMin and land on the centre. Values above spokeMax
	 * are not limited, so they can reach past the circle. For example, min 0, max 100, value 25
	 * and width 200 give radius 100, vPct 0.25 and a point 25 pixels above the centre before
	 * rotation.
	 */
	private Point2D.Double getPoint(double value, double theta, double spokeMin, double spokeMax) {
		value = Math.max(spokeMin, value);
		double radius = area.width / 2d;
		double vPct = (value - spokeMin) / (spokeMax - spokeMin);
		double len = vPct * radius;
		// Theta 0 points straight up, because screen y grows downward and the point is placed at
		// center.y minus len.
		Point2D.Double pt = new Point2D.Double(center.x, center.y - len);

		// Translate to the centre, rotate, then translate back, so the rotation turns about center
		// rather than the origin; in screen coordinates a positive theta turns clockwise.
		tx.setToTranslation(center.x, center.y);
		tx.rotate(theta);
		tx.translate(-center.x, -center.y);
		tx.transform(pt, pt);

		return pt;
	}

	/**
	 * Runs the chart standalone with the random sample data from initialize inside the component
	 * test harness.
	 */
	public static void main(String[] args) {
		RadarChart2 plot = new RadarChart2();
		plot.initialize();
		ComponentTestHarness.test(plot);
	}
}
