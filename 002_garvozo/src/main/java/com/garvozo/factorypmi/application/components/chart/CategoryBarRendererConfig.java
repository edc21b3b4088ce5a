/*
 * Holds the settings for a category bar chart renderer and builds a fresh JFreeChart renderer from
 * them on each createRenderer call. The style constant picks the renderer class, and then the
 * outline flag and item margin are applied before the shared configureRenderer step.
 * initProperties exposes style, outline and margin as editable bean properties on top of the
 * inherited ones.
 */
package com.garvozo.factorypmi.application.components.chart;

import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.LayeredBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;

public class CategoryBarRendererConfig extends RendererConfig {

	public static final String NAME = "Category Bar Renderer";
	
	public static final int STYLE_BAR = 0;
	public static final int STYLE_STACKED = 1;
	public static final int STYLE_BAR3D = 2;
	public static final int STYLE_STACKED3D = 3;
	public static final int STYLE_LAYERED = 4;
	
	/**
	 * Holds one of the STYLE_ constants; values 0 to 4 map, in the same order, to the names
	 * offered in initProperties.
	 */
	protected int style = STYLE_BAR;
	
	boolean drawBarOutline = true;
	/**
	 * Fraction of the category space left between bars, so 0.20 leaves 20 percent.
	 */
	double itemMargin = 0.20;
	
	public CategoryBarRendererConfig() {
		super();
	}
	
	@Override
	public Object createRenderer() {
		BarRenderer renderer = null;
		// Create the appropriate renderer
		switch(style){
			case STYLE_BAR:
				renderer = new BarRenderer(); break;
			case STYLE_BAR3D:
				renderer = new BarRenderer3D(); break;
			case STYLE_LAYERED:
				renderer = new LayeredBarRenderer(); break;
			case STYLE_STACKED:
				renderer = new StackedBarRenderer(); break;
			case STYLE_STACKED3D:
				renderer = new StackedBarRenderer3D(); break;
			// Any value outside 0 to 4 falls back to a plain BarRenderer instead of failing.
			default: 
				renderer = new BarRenderer(); break;
		}
		
		renderer.setDrawBarOutline(drawBarOutline);
		renderer.setItemMargin(itemMargin);
		// This runs after the bar-specific settings, so the inherited configuration is applied to
		// the renderer type already chosen.
		configureRenderer(renderer);
		return renderer;
	}
	
	@Override
	public String getRendererName(){
		return NAME;
	}
	
	@Override
	protected void initProperties() {
		super.initProperties();
		addEnumProp("style","Style","The bar style to use",this,
				new int[]{STYLE_BAR, STYLE_STACKED, STYLE_BAR3D, STYLE_STACKED3D, STYLE_LAYERED},
				new String[]{"Bar","Stacked Bar","3D Bar","3D Stacked Bar","Layered"});
		addProp("drawBarOutline","Draw Outline","Draw bar outline?",this);
		addProp("itemMargin","Item Margin","The margin between bars as a percent of total space",this);
	}

	/**
	 * @return Returns the style.
	 */
	public int getStyle() {
		return style;
	}

	/**
	 * @param style The style to set.
	 */
	public void setStyle(int style) {
		this.style = style;
	}
	
	/**
	 * @return Returns the drawBarOutline.
	 */
	public boolean isDrawBarOutline() {
		return drawBarOutline;
	}
	/**
	 * @param drawBarOutline The drawBarOutline to set.
	 */
	public void setDrawBarOutline(boolean drawBarOutline) {
		this.drawBarOutline = drawBarOutline;
	}
	/**
	 * @return Returns the itemMargin.
	 */
	public double getItemMargin() {
		return itemMargin;
	}
	/**
	 * @param itemMargin The itemMargin to set.
	 */
	public void setItemMargin(double itemMargin) {
		this.itemMargin = itemMargin;
	}
}
