/*
 * Builds a one-pen preview renderer for the easy chart. The base class requests a renderer for
 * each pen value, and createRenderer records that pen and asks the chart for the renderer that
 * matches its render style. It passes itself as the pen collection, which exposes only that
 * current pen.
 */
package com.garvozo.factorypmi.designer.property.customizers.easychart;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.factorypmi.application.components.chart.easychart.Pen;
import com.garvozo.factorypmi.application.components.chart.easychart.PenAttribute;
import com.garvozo.factorypmi.application.components.chart.easychart.PenCollection;
import com.garvozo.ignition.common.gui.chart.AbstractPenStyleRenderer;

import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * A pen style renderer that takes its plot background and item renderers from the easy chart.
 *
 */
public class PenStyleRenderer extends AbstractPenStyleRenderer implements PenCollection {

	Pen pen;
	PMIEasyChart chart;

	public PenStyleRenderer(PMIEasyChart chart, int numDatapoints) {
		super(numDatapoints);
		this.chart = chart;
		// plot is inherited; its background copies the chart's plot background so the preview
		// matches the chart.
		plot.setBackgroundPaint(chart.getPlotBackground());
	}

	@Override
	protected XYItemRenderer createRenderer(Object penValue) {
		// The pen is stored before the chart is asked for a renderer, so the chart can read it
		// back through getPen.
		pen = (Pen) penValue;
		int style = pen.getInt(PenAttribute.RENDER_STYLE);
		return chart.createRenderer(style,this);
	}

	public Pen getPen(int idx) {
		// idx is ignored, because the collection holds only the most recently recorded pen.
		return pen;
	}

	public int getPenCount() {
		return 1;
	}

}
