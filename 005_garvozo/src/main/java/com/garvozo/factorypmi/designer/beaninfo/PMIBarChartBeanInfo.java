/*
 * Describes the bar chart component to the designer as bean metadata. initDesc names the bean and
 * attaches a term finder class, a double-click handler that opens the binding on data, and one
 * scripting extension function. initProperties trims the inherited property set and registers the
 * chart's own editable properties, grouped into categories. getIcon supplies the palette image at
 * 16 and 32 pixels.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIBarChart;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Color;
import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

public class PMIBarChartBeanInfo extends CommonBeanInfo {

	/**
	 * Category label shared by the axis, font, color and margin properties below, so they show as
	 * one group; changing this string moves all of them together.
	 */
	private static final String CAT_AXES = "Axes";
	
	public PMIBarChartBeanInfo() {
		super(PMIBarChart.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
	}

	@Override
	protected void initDesc() {
		// The descriptor comes from the base class, so settings made through this local reference
		// stay on the bean info.
		VisionBeanDescriptor descriptor = getBeanDescriptor();
		descriptor.setName("Bar Chart");
		descriptor.setDisplayName("Bar Chart");
		descriptor.setShortDescription("A standard bar chart.");
		
		// The term finder is registered by class. PMIBarChartTermFinder then reports the dataset's
		// column headers and first-column row labels as translatable terms.
		descriptor.setValue("term-finder-class", PMIBarChartTermFinder.class);
		
		// Double-clicking the chart opens the binding for the data property, the same property
		// registered under Data in initProperties.
		descriptor.setValue("dbl-click-handler", 
				new OpenBindingHandler("data"));
		
		// Each entry describes one script hook, and this list holds a single one, getBarColor. It
		// is described as taking the bar's series index, category index, numeric value and default
		// color, and as returning a Color.
		List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<ExtensionFunctionDescriptor>();
		// The default implementation is sample text in which every line starts with a tab and then
		// '#', so the whole body is commented out until the user edits it.
		extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("getBarColor")
			.returns(Color.class)
			.description("Provides a chance to override the color of each bar. Can be used to have bar colors changed based upon bar value. " +
						 "Returning the value None will use the default bar color for the series.")
			.arg("series", "The series index for this bar")
			.arg("category", "The category index for this bar")
			.arg("value", "The value (a number) of this bar.")
			.arg("defaultColor", "The color that the bar would be if this function wasn't implemented.")
			.defaultImpl("\t#if value >= 35:\n" + 
				     	 "\t#\treturn system.gui.color(0, 255, 0)\n" +
				     	 "\t#else:\n" + 
				     	 "\t#\treturn defaultColor").build());
		
		// The finished list is stored under vision-extension-functions as the chart's extension
		// function metadata.
		descriptor.setValue("vision-extension-functions", extensionFunctionList);
	}
	
	@Override
	protected void initProperties() throws IntrospectionException {
		// super.initProperties runs first so the inherited descriptors exist; the removeProp calls
		// below only act on what super has already added.
		super.initProperties();
		
		removeProp("font");
		removeProp("opaque");
		removeProp("foreground");
		removeProp("background");
		
		addCursorCode(4);

		// data is the Dataset behind the chart. The double-click handler and the term finder both
		// work from it.
		addProp("data", "Data", "The data driving the chart.", "Data", 
				17);
		addProp("title", "Chart Title", "An optional title that will appear at the top of the chart.", "Appearance");
		addProp("valueLabel", "Value Axis Label", "The label for the value axis", CAT_AXES);
		addProp("categoryLabel", "Category Axis Label", "The label for the category axis", CAT_AXES);
		addProp("valAxisAutoRange", "Value Axis Auto-Range", 
				"If true, the value axis range will be determined automatically. If false, the specified upper and lower bounds will be used.", CAT_AXES);
		addProp("valAxisLowerBound", "Value Axis Lower Bound", 
				"The lower bound of the value axis. Used only when auto-range is false.", CAT_AXES);
		addProp("valAxisUpperBound", "Value Axis Upper Bound", 
				"The upper bound of the value axis. Used only when auto-range is false.", CAT_AXES);
		// addEnumProp pairs the int array with the label array by position, so stored value 2
		// shows as Down 90 and 4 as Up 90. Both arrays must stay the same length and in the same
		// order.
		addEnumProp("catAxisLabelPosition", "Category Axis Label Angle", "The angle for the value axis' labels.", CAT_AXES, 
				new int[]{0, 1, 2, 3, 4}, new String[]{"Standard", "Down 45", "Down 90", "Up 45", "Up 90"});
		addProp("titleFont", "Title Font", "The font for the chart's title.", CAT_AXES);
		addProp("legendFont", "Legend Font", "The font for the legend items.", CAT_AXES);
		addProp("barLabelFont", "Bar Label Font", "The font for the bar labels.", CAT_AXES);
		addProp("barLabelOffset", "Bar Label Offset", "The offset between the bar and the bar label.", CAT_AXES, 4);
		addProp("valAxisLabelFont", "Value Axis Label Font", "The font for the value axis label.", CAT_AXES);
		addProp("catAxisLabelFont", "Category Axis Label Font", "The font for the category axis label.", CAT_AXES);
		addProp("valAxisTickFont", "Value Axis Tick Font", "The font for the value axis' ticks.", CAT_AXES);
		addProp("catAxisTickFont", "Category Axis Tick Font", "The font for the category axis' ticks.", CAT_AXES);
		addProp("barLabelColor", "Bar Label Color", "The color for the bar labels.", CAT_AXES);
		addProp("valAxisLabelColor", "Value Axis Label Color", "The color for the value axis label.", CAT_AXES);
		addProp("catAxisLabelColor", "Category Axis Label Color", "The color for the category axis label.", CAT_AXES);
		addProp("valAxisTickColor", "Value Axis Tick Color", "The color for the value axis' ticks.", CAT_AXES);
		addProp("catAxisTickColor", "Category Axis Tick Color", "The color for the category axis' ticks.", CAT_AXES);
		addProp("valAxisUpperMargin", "Value Axis Upper Margin", 
				"The upper margin, as a percentage, of the value axis. Only used when auto-range is true.", CAT_AXES);
		addProp("catAxisUpperMargin", "Category Axis Upper Margin", 
				"The upper margin, as a percentage, of the category axis.", CAT_AXES);
		addProp("catAxisLowerMargin", "Category Axis Lower Margin", 
				"The lower margin, as a percentage, of the category axis.", CAT_AXES);
		// Same positional pairing here: 0 is Bar, 2 is Stacked Bars and 5 is Area. Adding a type
		// means adding it to both arrays at the same index.
		addEnumProp("rendererType", "Chart Type", "Controls how the bar chart is displayed.", "Appearance", 
				new int[] {0, 1, 2, 3, 4, 5}, 
				new String[] {"Bar", "3D Bars", "Stacked Bars", "3D Stacked Bars", "Layered", "Area"},
				16);
		addProp("plotBackground", "Plot Background", "The background color for the plot.", "Appearance");
		addProp("seriesColors", "Series Colors", "The sequence of colors used for series in the bar chart.", "Appearance",
				16);
		addProp("legend", "Legend?", "", "Appearance");
		addProp("tooltips", "Tooltips?", "", "Behavior");
		addProp("labels", "Labels?", "Always display labels?", "Appearance");
		addProp("gradient", "Gradient bars?", "If true, bars will be painted with a gradient 'shine'.", "Appearance");
		addProp("shadows", "Shadows?", "If true, bars will have a drop-shadow beneath them.", "Appearance");
		addProp("foregroundAlpha", "Foreground Transparency", "The transparency of the pie (useful for 3D pies)", "Appearance");
		addProp("vertical", "Vertical", "Sets the orientation of the chart to vertical (true) or horizontal(false)", "Appearance",
				16);
		addProp("categoryMargin", "Category Margin", "The margin between categories as a fraction of the total space", "Appearance");
		addProp("itemMargin", "Item Margin", "The margin between bars in a category as a fraction", "Appearance");
		addProp("dynamicProps", "Dynamic Properties", "", 8);
		
		addDataQuality();
		
		// Stored value 0 shows as By Column and 1 as By Row, so switching it changes how the same
		// dataset is split into categories and series.
		addEnumProp("extractOrder", "Extract Order", "Controls whether the first row defines the categories or the series", "Data", 
				new int[]{0, 1}, new String[]{"By Column", "By Row"},
				16);
	}

	@Override
	public Image getIcon(int kind) {
		// Color and mono requests of the same size get the same column-chart image. Any other kind
		// falls through to null, which BeanInfo defines as no icon available.
		switch (kind) {
		case BeanInfo.ICON_COLOR_16x16:
		case BeanInfo.ICON_MONO_16x16:
			return IconUtil.getIcon("column-chart", IconUtil.S_16).getImage();
		
 		case BeanInfo.ICON_COLOR_32x32:
		case BeanInfo.ICON_MONO_32x32:
			return IconUtil.getIcon("column-chart", IconUtil.S_32).getImage();
		}
		
		return null;
	}
}
