/*
 * Describes the pie chart to the designer. It sets the chart's name, registers
 * PMIPieChartTermFinder as its term-finder class, and makes a double-click open the binding dialog
 * on "data". The generic font and colour properties are removed in favour of chart-specific ones,
 * and then the title, wedge colours, legend, labels, tooltips, 3D look, extract order and wedge
 * selection are described.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIPieChart;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIPieChartBeanInfo extends CommonBeanInfo {

	public PMIPieChartBeanInfo() {
		// Only the dynamic-property descriptor is passed here. Unlike the text fields and canvas,
		// no style customizer descriptor is given.
		super(PMIPieChart.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
	}

	@Override
	protected void initDesc() {
		BeanDescriptor desc = getBeanDescriptor();
		desc.setName("Pie Chart");
		desc.setDisplayName("Pie Chart");
		desc.setShortDescription("A standard pie chart.");
		// The finder is registered as a class object, not as an instance.
		desc.setValue("term-finder-class", PMIPieChartTermFinder.class);
		desc.setValue("dbl-click-handler", new OpenBindingHandler("data"));
	}

	@Override
	protected void initProperties() throws IntrospectionException {
		super.initProperties();
		
		// The generic font and colour properties are removed. They are replaced by "legendFont",
		// "labelFont", "titleFont", "plotBackground" and "sectionColors".
		removeProp("font");
		removeProp("opaque");
		removeProp("foreground");
		removeProp("background");
		
		addCursorCode(4);
		
		// "data" is added as a bound property. It is also the property that the double-click
		// handler opens for binding.
		addBoundProp("data", "Data", "The data driving the chart.", "Data", 16);
		
		addProp("title", "Chart Title", "An optional title that will appear at the top of the chart.", "Appearance");
		addProp("plotBackground", "Plot Background", "The background color for all plots, unless they override it.", "Appearance");
		addProp("sectionColors", "Section Colors", "The colors to use for the pie wedge fills.", "Appearance",  16);
		addProp("outlineColors", "Outline Colors", "The colors to use for the pie wedge outlines.", "Appearance");
		addProp("outlineStroke", "Outline Stroke", "The width for the section outline stroke.", "Appearance");
		
		addProp("legend", "Legend?", "Should there be an item legend below the chart?", "Appearance", 16);
		addProp("tooltips", "Tooltips?", "Should tooltips be displayed when the mouse hovers over sections?", "Behavior");
		addProp("labels", "Labels?", "Should labels be displayed near sections?", "Appearance", 16);
		
		// Going by the description, the pattern "{0}: {2}" would show a wedge's name followed by
		// its percent.
		addProp("labelFormat", "Label Format", "Formatting String. '{0}' is the wedge name, '{1}' is the value, '{2}' is the percent.", 
				"Appearance", 32);
		
		addProp("tooltipFormat", "Tooltip Format", "Formatting String. '{0}' is the wedge name, '{1}' is the value, '{2}' is the percent.", 
				"Appearance", 32);
		
		addProp("legendFont", "Legend Font", "The font for legend items, if there is a legend.", "Appearance");
		addProp("labelFont", "Label Font", "The font for labels items, if there are labels.", "Appearance");
		addProp("titleFont", "Title Font", "The font for the chart's title.", "Appearance");
		addProp("startAngle", "Starting Angle", "The start angle to draw the pie wedges.", "Appearance");
		// The stored values are 0 Clockwise and 1 Counter-Clockwise.
		addEnumProp("rotation", "Rotation", "Draw the wedges clockwise or counter-clockwise from the starting angle?", 
				"Appearance", new int[]{0, 1}, 
				new String[]{"Clockwise", "Counter-Clockwise"});
		
		addProp("circular", "Enforce Circularity?", "If true, the pie cannot be an oval, even if the overall chart is.", "Appearance");
		// The stored values are 0 Pie, 1 3D Pie and 2 Ring.
		addEnumProp("style", "Style", "Style of pie chart, standard, 3D, or ring.", "Appearance", 
				new int[]{0, 1, 2}, 
				new String[]{"Pie", "3D Pie", "Ring"}, 16);
		
		// According to their descriptions, "foregroundAlpha" and "depthFactor" matter mostly for
		// the 3D Pie style.
		addProp("foregroundAlpha", "Foreground Transparency", "The transparency of the pie (useful for 3D pies).", "Appearance");
		addProp("depthFactor", "3D Depth Factor", "The depth of a 3D pie as a factor of the chart height.", "Appearance");
		// The stored values are 0 By Column and 1 By Row. PMIPieChartTermFinder reads the same
		// value to decide where wedge labels come from.
		addEnumProp("extractOrder", "Extract Order", "Controls whether or not a pie plot views columns as pies, or rows.", 
			    "Data", new int[] { 0, 1 }, new String[] { "By Column", "By Row"}, 
			    16);
		
		// While selection is enabled, the selected wedge is shown in "selectedData", which is
		// declared just below.
		addProp("selectionEnabled", "Selection Enabled?", 
				"If true, the user will be able to select wedges on the chart. The selected wedge will be highlighted, and the \"selectedData\" property will reflect it.", 
				"Behavior");
			
		addProp("selectedData", "Selected Wedge", "The currently selected wedge", "Data", 9);
		addProp("selectionHighlightColor", "Selection Highlight Color", "The color of the selection highlight", 
				"Appearance", 4);
		addProp("selectionHighlightWidth", "Selection Highlight Width", "The line width of the selection highlight", 
				"Appearance", 4);
		
		addProp("dynamicProps", "Dynamic Properties", "", 8);
		
		addDataQuality();
	}

    @Override
	public Image getIcon(int type) {
        switch(type) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
            	// The icons come from the named "pie-chart" icon at the matching size, rather than
            	// from a resource path like the other bean infos. Any other icon type returns
            	// null.
            	return IconUtil.getIcon("pie-chart", IconUtil.S_16).getImage();
            	
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
            	return IconUtil.getIcon("pie-chart", IconUtil.S_32).getImage();

            default:
                return null;
        }
    }
}
