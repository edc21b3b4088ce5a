/*
 * Builds an XYStepAreaRenderer, which draws series as filled steps, from a chosen type and an
 * outline flag. The parent's configureRenderer applies the shared renderer settings before the
 * outline is set.
 */
package com.garvozo.factorypmi.application.components.chart;

import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.XYStepAreaRenderer;

public class XYStepAreaRendererConfig extends RendererConfig {

	public static final String NAME = "XY Step Area Renderer";
	
	int type = XYStepAreaRenderer.AREA;
	boolean outline = false;
	
	public Object createRenderer() {
		// type is read only when the renderer is constructed, so later changes reach only new
		// renderers.
		XYStepAreaRenderer r = new XYStepAreaRenderer(type);
		configureRenderer(r);
		return r;
	}
	
	public String getRendererName() {
		return NAME;
	}
	
	protected void initProperties() {
		super.initProperties();
		
		// Only three drawing types are offered here; values and labels are paired by index.
		addEnumProp("type", "Type", "", this, 
				new int [] {XYStepAreaRenderer.AREA, XYStepAreaRenderer.AREA_AND_SHAPES, XYStepAreaRenderer.SHAPES}, 
				new String [] {"Area", "Area and Shapes", "Shapes"});
		addProp("outline", "Outline?", "", this);
		
	}
	
	protected void configureRenderer(AbstractRenderer r) {
		super.configureRenderer(r);
		XYStepAreaRenderer ar = (XYStepAreaRenderer) r;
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

}
