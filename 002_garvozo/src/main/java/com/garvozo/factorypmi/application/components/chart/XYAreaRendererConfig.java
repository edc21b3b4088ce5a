/*
 * Builds an XYAreaRenderer from a chosen drawing type and an outline flag, and exposes both for
 * editing. The parent's configureRenderer applies the shared renderer settings before the outline
 * is set.
 */
package com.garvozo.factorypmi.application.components.chart;

import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;

public class XYAreaRendererConfig extends RendererConfig {

	public static final String NAME = "XY Area Renderer";
	
	int type = XYAreaRenderer.AREA;
	boolean outline = false;
	
	public Object createRenderer() {
		// type is read only here, so changing it affects renderers created afterwards, not
		// existing ones.
		XYAreaRenderer r = new XYAreaRenderer(type);
		configureRenderer(r);
		return r;
	}
	
	public String getRendererName() {
		return NAME;
	}
	
	protected void initProperties() {
		super.initProperties();
		
		// Values and labels are paired by index, so the two arrays must stay the same length and
		// in the same order.
		addEnumProp("type", "Type", "", this, 
				new int [] {XYAreaRenderer.AREA, XYAreaRenderer.AREA_AND_SHAPES, XYAreaRenderer.LINES, XYAreaRenderer.SHAPES, XYAreaRenderer.SHAPES_AND_LINES }, 
				new String [] {"Area", "Area and Shapes", "Lines", "Shapes", "Lines and Shapes" });
		addProp("outline", "Outline?", "", this);
		
	}
	
	protected void configureRenderer(AbstractRenderer r) {
		super.configureRenderer(r);
		XYAreaRenderer ar = (XYAreaRenderer) r;
		ar.setOutline(outline);
	}
	
	// Getters & Setters
	public boolean isOutline() {
		return outline;
	}

	public int getType() {
		return type;
	}

	public void setOutline(boolean b) {
		outline = b;
	}

	public void setType(int i) {
		type = i;
	}
	
	public boolean supportsLargeDatasetRendering() {
		return false;
	}

}
