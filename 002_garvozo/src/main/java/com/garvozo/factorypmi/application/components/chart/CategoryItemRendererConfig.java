/*
 * Holds the settings for a category line-and-shape renderer and builds a JFreeChart
 * LineAndShapeRenderer from them. Lines and shapes are toggled separately. The stroke comes from
 * lineSize plus an optional dash array that setDashPattern parses from text, and that array
 * decides whether the line is dashed or solid.
 */
package com.garvozo.factorypmi.application.components.chart;

import com.garvozo.ignition.client.util.gui.ErrorUtil;

import java.awt.BasicStroke;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.jfree.chart.renderer.category.LineAndShapeRenderer;

public class CategoryItemRendererConfig extends RendererConfig {

	public static final String NAME = "Category Line/Shape Renderer";
	
	protected boolean lines = true;
	protected boolean shapes = true;
	
	protected float lineSize = 1.f;
	protected String dashPattern = "";
	
	/**
	 * Parsed form of dashPattern; null means a solid line, and it is only changed through
	 * setDashPattern.
	 */
	protected float[] dash = null;
	
	public CategoryItemRendererConfig() {
		super();
	}
	
	@Override
	public Object createRenderer() {
		LineAndShapeRenderer renderer = new LineAndShapeRenderer(lines, shapes);

		if(dash!=null) {
			// Dashed stroke with square caps, miter joins, a miter limit of 10 and a dash phase of
			// 0.
			renderer.setBaseStroke(new BasicStroke(lineSize,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER,
				10.0f,dash,0.0f));
		} else {
			renderer.setBaseStroke(new BasicStroke(lineSize));
		}
		
		configureRenderer(renderer);
		return renderer;
	}
	
	@Override
	public String getRendererName() {
		return NAME;
	}
	
	@Override
	protected void initProperties() {
		super.initProperties();
		addProp("lines", "Draw Lines?", "If true, lines will be drawn connecting the datapoints.", this);
		addProp("shapes", "Draw Shapes?", "If true, shapes will be drawn at each datapoint.", this);
		addProp("lineSize", "Line Size", "The thickness of the line", this);
		addProp("dashPattern", "Dash Pattern", "The pattern used for dashed lines. Example: \"5,5\"", this);
	}

	public float getLineSize() {
		return lineSize;
	}

	public void setLineSize(float lineSize) {
		this.lineSize = lineSize;
	}

	public String getDashPattern() {
		return dashPattern;
	}

	public void setDashPattern(String pattern) {
		// Commas, spaces and hyphens all separate tokens, so "5,5" gives {5, 5} and "5 -3" gives
		// {5, 3}; a hyphen never makes a value negative.
		StringTokenizer tok = new StringTokenizer(pattern, ", -", false);
		ArrayList<Float> list = new ArrayList<Float>(5);
		try{
			while(tok.hasMoreTokens()){
				String nextNum = tok.nextToken();
				Float nextVal = new Float(nextNum);
				list.add(nextVal);
			}
		} catch(NumberFormatException e) {
			ErrorUtil.showError("Error setting line dash pattern. Pattern '"+ pattern +"' contains non-numbers.");
			// On a non-numeric token the previous pattern and dash array stay as they were.
			return;	
		}
		if(list.size() > 0) {
			float[] vals = new float[list.size()];
			for(int i=0; i<list.size(); i++) vals[i] = list.get(i).floatValue();
			this.dashPattern = pattern;
			this.dash = vals;
		} else {
			// An empty pattern, or one made only of separators, resets to a solid line.
			this.dashPattern = "";
			this.dash = null;
		}
	}

	/**
	 * @return Returns the lines.
	 */
	public boolean isLines() {
		return lines;
	}

	/**
	 * @param lines The lines to set.
	 */
	public void setLines(boolean lines) {
		this.lines = lines;
	}

	/**
	 * @return Returns the shapes.
	 */
	public boolean isShapes() {
		return shapes;
	}

	/**
	 * @param shapes The shapes to set.
	 */
	public void setShapes(boolean shapes) {
		this.shapes = shapes;
	}
}
