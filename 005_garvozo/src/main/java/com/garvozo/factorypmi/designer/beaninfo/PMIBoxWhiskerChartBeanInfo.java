/*
 * Describes the box and whisker chart to the designer. initDesc names the bean, registers
 * PMIBoxWhiskerChartTermFinder for its translatable terms and makes a double-click open the
 * binding on data. initProperties keeps the inherited font but drops opaque, foreground and
 * background, then adds the data, title, axis title, color and toggle properties. getIcon loads
 * the palette image from class-relative resource paths.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIBoxWhiskerChart;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIBoxWhiskerChartBeanInfo extends CommonBeanInfo {
	
	public PMIBoxWhiskerChartBeanInfo() {
		super(PMIBoxWhiskerChart.class);
	}

	@Override
	protected void initDesc() {
		getBeanDescriptor().setName("Box and Whisker Chart");
		getBeanDescriptor().setDisplayName("Box and Whisker Chart");
		getBeanDescriptor().setShortDescription("A chart that displays statistical information about a set of numbers.");
		getBeanDescriptor().setValue("term-finder-class", PMIBoxWhiskerChartTermFinder.class);
		getBeanDescriptor().setValue("dbl-click-handler", 
				new OpenBindingHandler("data"));
	}
	
	@Override
	protected void initProperties() throws IntrospectionException {
		// super runs first so the three removals act on inherited descriptors that already exist.
		super.initProperties();
		
		removeProp("opaque");
		removeProp("foreground");
		removeProp("background");
		
		addCursorCode(4);

		// data is the Dataset from which the term finder reads column headers and first-column
		// categories.
		addProp("data", "Data", "The data driving the chart.", "Data", 
							16);
		addProp("title", "Chart Title", "An optional title that will appear at the top of the chart.", "Appearance");
		addProp("valueAxisTitle", "Value Axis Title", 
						"A text label to display on the value axis.", "Appearance");
		addProp("categoryAxisTitle", "Category Axis Title", 
						"A text label to display on the category axis.", "Appearance");
		addProp("seriesColors", "Series Colors", 
						"The colors to paint each box in a series.", "Appearance", 16);
		addProp("plotBackground", "Plot Background", "The background color for the plot.", "Appearance");
		addProp("tooltips", "Tooltips?", "Show tooltips on tasks?", "Behavior");
		addProp("fillBoxes", "Fill Boxes?", "Fill the boxes with their color?", "Appearance");
		addProp("legend", "Legend?", "Show a legend on the chart?", "Appearance");
		
		addDataQuality();
	}
	
	@Override
	public Image getIcon(int kind) {
		// Images come from getRootIcon with a path resolved against this class. Color and mono
		// share one file per size, and other kinds get null.
		switch (kind) {
		case BeanInfo.ICON_COLOR_16x16:
		case BeanInfo.ICON_MONO_16x16:
			return IconUtil.getRootIcon(getClass(), "components/boxwhiskerchart16.png").getImage();
		
		case BeanInfo.ICON_COLOR_32x32:
		case BeanInfo.ICON_MONO_32x32:
			return IconUtil.getRootIcon(getClass(), "components/boxwhiskerchart32.png").getImage();
		}
		
		return null;
	}
}
