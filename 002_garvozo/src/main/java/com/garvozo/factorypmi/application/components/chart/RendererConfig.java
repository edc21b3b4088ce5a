/*
 * Base for renderer settings objects. Subclasses build a JFreeChart renderer in createRenderer and
 * then pass it to configureRenderer, which applies the shared series color list. initProperties
 * registers that list as an editable property through addProp from the parent describer.
 */
package com.garvozo.factorypmi.application.components.chart;

import java.awt.Color;

import org.jfree.chart.renderer.AbstractRenderer;

/**
 * Parent of the renderer configuration classes.
 */
public abstract class RendererConfig extends AbstractPropertySelfDescriber {

    /**
     * Series i is painted with seriesColors[i]. Series past the end of the array get no paint set
     * by configureRenderer.
     */
    protected Color[] seriesColors = new Color[]{
            Color.blue,
            Color.red,
            Color.green,
            Color.yellow,
            Color.orange,
            Color.magenta,
            Color.cyan,
            Color.pink
    };

    public abstract Object createRenderer();

    public abstract String getRendererName();

    /**
     * Turning off auto-population makes series fall back to the renderer's base stroke, which
     * subclasses set before calling this.
     */
    protected void configureRenderer(AbstractRenderer renderer) {
        renderer.setAutoPopulateSeriesStroke(false);

        for (int i = 0; i < seriesColors.length; i++) {
            renderer.setSeriesPaint(i, seriesColors[i]);
        }

    }

    protected void initProperties() {
        addProp(
                "seriesColors",
                "Series Colors",
                "An ordered list of the colors to draw series in.",
                this
        );
    }

    public Color[] getSeriesColors() {
        return seriesColors;
    }

    public void setSeriesColors(Color[] colors) {
        this.seriesColors = colors;
    }

    public boolean supportsLargeDatasetRendering() {
        return true;
    }

}
