/*
 * Draws a radar chart as a Swing component: a filled circular background, one spoke per value
 * column of seriesData and one closed polygon per data row, each styled by a matching row in
 * seriesConfig. setSeriesData checks the dataset and sets validConfig, which paintComponent reads
 * to choose between the real spokes and series or eight plain spokes. Each paint clears and
 * rebuilds the spokes and points lists, and getToolTipText hit-tests the mouse against them, so
 * tooltips reflect the most recent paint. getPoint relies on area and center, which paintComponent
 * sets before it calls getPoint.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.testing.ComponentTestHarness;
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

import org.apache.commons.lang3.StringUtils;

/**
 * The Radar (or Spider) Chart component is a graphical method of displaying multivariate data in the form of a
 * two-dimensional chart of three or more quantitative variables represented on axes unique to each variable.
 */
public class RadarChart extends AbstractVisionComponent implements DesignerInitializable {
	
	private static final int SIG_DIGITS = 5;
	private static final double THRESHOLD = 1e-4;

	/**
	 * Column 0 holds the series name as a String, and each later column is one spoke whose cells
	 * must coerce to Double; each row becomes one polygon.
	 */
	private Dataset seriesData;
	/**
	 * Rows are matched to series by column 0, ignoring case; the FillColor, StrokeColor and
	 * StrokeWidth columns are each optional and found by name.
	 */
	private Dataset seriesConfig;
	
	/**
	 * spokeMin maps to the center and spokeMax to the outer ring; values below spokeMin are
	 * clamped to the center, but values above spokeMax are not clamped and reach past the ring.
	 */
	private double spokeMin = 0.0;
	private double spokeMax = 100.0;
	private double borderInset = 5.0;
	private float strokeWidth = 1.0f;

	/**
	 * Recomputed on every paint as a centered square inside the insets, shrunk by borderInset.
	 */
	private Rectangle area;
	private boolean validConfig = true;
	private Stroke stroke = DrawingUtilities.THIN_LINE;

	/**
	 * Rebuilt on every paint so that tooltip hit-testing matches what was drawn.
	 */
	private List<Spoke> spokes = new ArrayList<Spoke>();
	private List<SeriesPoint> points = new ArrayList<SeriesPoint>();
	/**
	 * Used only to format the values and spoke ranges shown in tooltips.
	 */
	private NumberFormat scientificNumberFormat = new ScientificNumberFormat(SIG_DIGITS, THRESHOLD);

	
	private LoggerEx log = VisionModule.getLogger("Components.RadarChart");
	
	public RadarChart() {
		setOpaque(false);
		setPreferredSize(new Dimension(100, 100));
		setBackground(new Color(255, 255, 255, 0));
		
		// Registration is what makes Swing consult getToolTipText(MouseEvent) when the mouse
		// hovers.
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		Point mp = event.getPoint();
		// Vertices are tested before spokes, so a vertex lying on a spoke shows its series value
		// rather than the range; the first point within 5 pixels wins, which favours rows drawn
		// earlier.
		for (SeriesPoint pt : points) {
			if (pt.point.distance(mp) < 5.0) {
				return String.format("%s: %s=%s", pt.seriesName, pt.variable, 
						scientificNumberFormat.format(pt.value));  
			}
		}
		for (Spoke spoke : spokes) {
			if (spoke.line.ptSegDist(mp) < 2.0) {
				return String.format("%s [%s-%s]", spoke.variable, 
						scientificNumberFormat.format(spokeMin), 
						scientificNumberFormat.format(spokeMax));
			}
		}
		return null;
	}

	@Override
	public void initialize() {
		// Designer sample data: two series of eight values in the range 20 to 100, named to match
		// the two config rows built below.
		Random rand = new Random();
		Object[] row1 = new Object[9];
		Object[] row2 = new Object[9];
		row2[0] = "Process Value";
		row1[0] = "Setpoint Value";
		for (int i = 1; i < row1.length; i++) {
			row1[i] = rand.nextDouble() * 80.0 + 20.0;
			row2[i] = rand.nextDouble() * 80.0 + 20.0;
		}
		
		seriesData = DatasetBuilder
				.newBuilder()
				.colNames("SeriesName", "Var1", "Var2", "Var3", "Var4", "Var5", "Var6", "Var7", "Var8")
				.colTypes(String.class, Double.class, Double.class, Double.class, Double.class, 
						Double.class, Double.class, Double.class, Double.class)
				.addRow(row1)
				.addRow(row2)
				.build();
		
		seriesConfig = DatasetBuilder
				.newBuilder()
				.colNames("SeriesName", "FillColor", "StrokeColor", "StrokeWidth")
				.colTypes(String.class, Color.class, Color.class, Float.class)
				.addRow(new Object[] {"Setpoint Value", TypeUtilities.toColor("#FFFFFFC2"), Color.DARK_GRAY, 1.0f})
				.addRow(new Object[] {"Process Value", TypeUtilities.toColor("#B8DAFF33"), TypeUtilities.toColor("000080"), 2.0f})
				.build();
		
	}

	public Dataset getSeriesConfig() {
		return seriesConfig;
	}
	
	public void setSeriesConfig(Dataset seriesConfig) {
		this.seriesConfig = seriesConfig;
		repaint();
	}
	
	public Dataset getSeriesData() {
		return seriesData;
	}


	public void setSeriesData(Dataset seriesData) {
		Dataset old = this.seriesData;
		this.seriesData = seriesData;
		// The change fires before validation, so listeners see the new dataset even when it is
		// then rejected.
		this.firePropertyChange("seriesData", old, seriesData);
		try {
			// Each check that fails returns early, and the finally block still repaints.
			validConfig = true;
			if (seriesData != null) {
				// Four columns means a name plus at least three variables.
				if (seriesData.getColumnCount() < 4) {
					log.warn("Series data must have 4 or more columns");
					updateQuality("seriesData$CONFIG", QualityCode.Error_Configuration);
					validConfig = false;
					return;
				}
				
				if (seriesData.getColumnType(0) != String.class) {
					log.warn("Series data column 0 must be a String");
					updateQuality("seriesData$CONFIG", QualityCode.Error_Configuration);
					validConfig = false;
					return;
				}
				
				// Only a ClassCastException from coercion is treated as invalid; the first failing
				// cell stops the scan.
				for (int c = 1; c < seriesData.getColumnCount(); c++) {
					for (int r = 0; r < seriesData.getRowCount(); r++) {
						try {
							TypeUtilities.coerce(seriesData.getValueAt(r, c), Double.class);
						}
						catch (ClassCastException ex) {
							log.warnf("Unable to cast series data value at row=%d, col=%d to a number.", new Object[] {r, c}, ex);
							updateQuality("seriesData$CONFIG", QualityCode.Error_TypeConversion);
							validConfig = false;
							return;
						}
					}
				}
			}
			else {
				// A null dataset disables drawing of the series but still falls through to report
				// Good quality.
				validConfig = false;
			}
			updateQuality("seriesData$CONFIG", QualityCode.Good);
		}
		finally {
			repaint();
		}
	}

	public double getSpokeMax() {
		return spokeMax;
	}

	public void setSpokeMax(double spokeMax) {
		this.spokeMax = spokeMax;
		repaint();
	}

	public double getSpokeMin() {
		return spokeMin;
	}

	public void setSpokeMin(double spokeMin) {
		this.spokeMin = spokeMin;
		repaint();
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
		// Widths below 0.1 are raised, so 0 becomes 0.1; this stroke is used only for the spokes
		// and the ring.
		this.strokeWidth = Math.max(0.1f, strokeWidth);
		this.stroke = new BasicStroke(this.strokeWidth);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		spokes.clear();
		points.clear();
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		area = SwingUtilities.calculateInnerArea(this, area);
		// The inner area is squared around its middle; for example, 200x100 becomes x+50 with a
		// width of 100.
		if (area.width > area.height) {
			area.x += ((area.width - area.height) / 2);
			area.width = area.height;
		}
		else if (area.height > area.width) {
			area.y += ((area.height - area.width) / 2);
			area.height = area.width;
		}
		DrawingUtilities.inset(area, borderInset);
		center.x = area.x + area.width/2.0;
		center.y = area.y + area.height/2.0;
		// With an invalid config there are no column names, so eight plain spokes are drawn.
		int axes = validConfig ? seriesData.getColumnCount() - 1 : 8;
		double theta = 0.0;
		// Eight axes give a step of π/4 (45°); theta 0 points straight up, and positive angles
		// turn clockwise on screen.
		double thetaD = Math.PI*2/axes;
		
		//Draw background
		if (getBackground() != null) {
			g.setColor(getBackground());
			g.fillOval(area.x, area.y, area.width, area.height);
		}

		//Draw spokes
		g.setColor(getForeground());
		g.setStroke(this.stroke);
		
		for (int a = 0; a < axes; a++) {
			// A spoke ends at spokeMax, so its length equals the ring radius.
			Point2D pt = getPoint(spokeMax, theta);
			Line2D.Double line = new Line2D.Double();
			line.setLine(center, pt);
			// Plain spokes are not recorded, so they give no tooltips.
			if (validConfig) {
				spokes.add(new Spoke(line, seriesData.getColumnName(a + 1)));
			}
			g.draw(line);
			theta+=thetaD;
		}
		
		//Draw spoke limit ring
		g.drawOval(area.x, area.y, area.width, area.height);
		
		//Draw series
		if (validConfig) {
			// Rows are drawn in order, so later series paint over earlier ones.
			for (int r = 0; r < seriesData.getRowCount(); r++) {
				drawSeries(g, r);
			}
		}
	}

	private void drawSeries(Graphics2D g, int seriesRow) {
		int variables = seriesData.getColumnCount() - 1;
		String seriesName = (String) seriesData.getValueAt(seriesRow, 0);
		double theta = 0.0;
		double thetaD = Math.PI*2/variables;
		Stroke oldStroke = g.getStroke();
		
		Path2D.Double path = new Path2D.Double();
		for (int a = 0; a < variables; a++) {
			// setSeriesData has already checked that this coercion succeeds.
			double value = (Double) TypeUtilities.coerce(seriesData.getValueAt(seriesRow, a + 1), Double.class);
			Point2D.Double pt = getPoint(value, theta);
			points.add(new SeriesPoint(pt, seriesName, seriesData.getColumnName(a + 1), value));
			if (a == 0)
				path.moveTo(pt.x, pt.y);
			else
				path.lineTo(pt.x, pt.y);
			theta+=thetaD;
		}
		path.closePath();
		
		
		// Without a matching config row, the series is drawn unfilled with a black outline 1.0
		// wide.
		Color fill = null;
		Color stroke = Color.BLACK;
		Float thickness = 1.0f;
		
		int configRow = -1;
		// The first row whose name matches wins.
		for (int r = 0; r < seriesConfig.getRowCount(); r++) {
			String name = (String) seriesConfig.getValueAt(r, 0);
			if (StringUtils.equalsIgnoreCase(seriesName, name)) {
				configRow = r;
				break;
			}
		}
		
		if (configRow > -1) {
			if (seriesConfig.getColumnIndex("FillColor") != -1)
				fill = (Color) TypeUtilities.coerceNullSafe(seriesConfig.getValueAt(configRow, "FillColor"), Color.class);
			if (seriesConfig.getColumnIndex("StrokeColor") != -1)
				stroke = (Color) TypeUtilities.coerceNullSafe(seriesConfig.getValueAt(configRow, "StrokeColor"), Color.class);
			if (seriesConfig.getColumnIndex("StrokeWidth") != -1)
				thickness = (Float) TypeUtilities.coerceNullSafe(seriesConfig.getValueAt(configRow, "StrokeWidth"), Float.class);
		}
		
		if (fill != null) {
			g.setColor(fill);
			g.fill(path);
		}
		
		// A null stroke colour, or a null or non-positive width, skips the outline.
		if (stroke != null && thickness != null && thickness > 0.0f) {
			g.setStroke(new BasicStroke(thickness));
			g.setColor(stroke);
			g.draw(path);
		}

		// Restored so that drawing the next series starts from the component's stroke.
		g.setStroke(oldStroke);
	}

	
	/**
	 * Example: with spokeMin 0, spokeMax 100 and an area 200 wide, value 50 lies 50 px above the
	 * center before rotation; value -10 is clamped to 0 and lands on the center.
	 */
	private Point2D.Double getPoint(double value, double theta) {
		value = Math.max(spokeMin, value);
		final double radius = area.width/2.0;
		
		//Determine length from center
		double vPct = (value - spokeMin) / (spokeMax - spokeMin);
		double len = vPct * radius;
		Point2D.Double pt = new Point2D.Double(center.x, center.y - len);
	
		// setToTranslation resets the shared transform, so nothing is carried over from the
		// previous call; the three steps rotate the point about the center.
		tx.setToTranslation(center.x, center.y);
		tx.rotate(theta);
		tx.translate(-center.x, -center.y);
		tx.transform(pt, pt);
		return pt;
	}
	

	/**
	 * Mutable scratch objects shared by paintComponent and getPoint, reused on every call.
	 */
	private Point2D.Double center = new Point2D.Double();
	private AffineTransform tx = new AffineTransform();

	/**
	 * Shows the chart with its sample data in the test harness.
	 */
	public static void main(String[] args) {
		RadarChart plot = new RadarChart();
		plot.initialize();
		ComponentTestHarness.test(plot);
	}
	
	/**
	 * A drawn spoke and its column name, kept for tooltip hit-testing.
	 */
	private class Spoke {
		Line2D line;
		String variable;
		public Spoke(Line2D line, String variable) {
			super();
			this.line = line;
			this.variable = variable;
		}
	}
	
	/**
	 * A plotted vertex with its series, variable and unclamped value, kept for tooltips.
	 */
	private class SeriesPoint {
		Point2D point;
		String seriesName;
		String variable;
		double value;
		public SeriesPoint(Point2D point, String seriesName, String variable, double value) {
			super();
			this.point = point;
			this.seriesName = seriesName;
			this.variable = variable;
			this.value = value;
		}
	}
	
	
}
