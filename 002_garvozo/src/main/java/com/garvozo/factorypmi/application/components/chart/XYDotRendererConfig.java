/*
 * Creates a plain XYDotRenderer with only the shared renderer settings applied; it adds no
 * editable properties of its own.
 */
package com.garvozo.factorypmi.application.components.chart;

import org.jfree.chart.renderer.xy.XYDotRenderer;

public class XYDotRendererConfig extends RendererConfig {

	public static final String NAME = "XY Dot Renderer";
		
	public Object createRenderer() {
		XYDotRenderer xydr = new XYDotRenderer();
		configureRenderer(xydr);
		return xydr;
	}
	
	public String getRendererName() {
		return "XY Dot Renderer";
	}
	
}
