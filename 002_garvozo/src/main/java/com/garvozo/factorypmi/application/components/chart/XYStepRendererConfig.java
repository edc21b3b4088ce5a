/*
 * Creates an XYStepRenderer, which joins points with stepped lines, configured only by the shared
 * renderer settings.
 */
package com.garvozo.factorypmi.application.components.chart;

import org.jfree.chart.renderer.xy.XYStepRenderer;

public class XYStepRendererConfig extends RendererConfig {

	public static final String NAME = "XY Step Renderer";
	
	public Object createRenderer() {
		XYStepRenderer r = new XYStepRenderer();
		configureRenderer(r);
		return r;
	}
	
	public String getRendererName() {
		return NAME;
	}	
}
