/*
 * Builds an XYBarRenderer with flat-painted bars, an adjustable margin and optional shadows, then
 * applies the shared renderer settings.
 */
package com.garvozo.factorypmi.application.components.chart;

import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;

public class XYBarRendererConfig extends RendererConfig {

	public static final String NAME = "XY Bar Renderer";
	
	/**
	 * Fraction of each bar's width that is trimmed away; a value of 0.2 makes each bar 80% of its
	 * slot.
	 */
	double margin = 0.0D; //Default is no margin: full width bars
	boolean shadows = false;
	
	public Object createRenderer() {
		XYBarRenderer r = new XYBarRenderer(margin);
		// StandardXYBarPainter fills bars with a plain colour rather than the library's default
		// gradient look.
		r.setBarPainter(new StandardXYBarPainter());
		r.setShadowVisible(shadows);
		configureRenderer(r);
		return r;
	}
	
	public String getRendererName() {
		return NAME;
	}
	
	protected void initProperties() {
		super.initProperties();
		addProp("margin", "Margin", "The % by which the bars are trimmed.", this);
		addProp("shadows", "Shadows", "Draw shadows under the bars?", this);
		
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(double d) {
		this.margin = d;
	}

	public boolean isShadows() {
		return shadows;
	}

	public void setShadows(boolean shadows) {
		this.shadows = shadows;
	}

}
