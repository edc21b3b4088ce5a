/*
 * Describes the Gantt chart component to the designer: its name, description, term finder,
 * double-click behaviour, properties and icons. The descriptor names PMIGanttChartTermFinder as
 * its term finder class and opens the data binding on double-click. initProperties strips the
 * inherited font, opaque, foreground and background entries before adding the chart's data,
 * titles, colors, fonts and tooltip switch.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIGanttChart;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIGanttChartBeanInfo extends CommonBeanInfo {

	public PMIGanttChartBeanInfo() {
		super(PMIGanttChart.class);
	}

	protected void initDesc() {
		getBeanDescriptor().setName("Gantt Chart");
		getBeanDescriptor().setDisplayName("Gantt Chart");
		getBeanDescriptor().setShortDescription("A chart that displays tasks for a project.");
		// The class object itself, not an instance, is stored under term-finder-class.
		getBeanDescriptor().setValue("term-finder-class", PMIGanttChartTermFinder.class);

		getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("data"));
	}

	protected void initProperties() throws IntrospectionException {
		super.initProperties();

		// The title, axis and tick font properties added below take the place of the generic font
		// property removed here.
		removeProp("font");
		removeProp("opaque");
		removeProp("foreground");
		removeProp("background");

		addCursorCode(4);
		addProp("data", "Data", "The data driving the chart.", "Data", 16);

		addProp("title", "Chart Title", "An optional title that will appear at the top of the chart.", "Appearance");
		addProp("taskAxisTitle", "Task Axis Title", "", "Appearance");
		addProp("dateAxisTitle", "Date Axis Title", "", "Appearance");
		addProp("taskColor", "Task Color", "The main color to draw tasks", "Appearance");
		addProp("completeColor", "Complete Color", "The color to draw the amount completed in.", "Appearance");
		addProp("incompleteColor", "Incomplete Color", "The color to draw the amount remaining to do in.", "Appearance");
		addProp("plotBackground", "Plot Background", "The background color for the plot.", "Appearance");
		addProp("tooltips", "Tooltips?", "Show tooltips on tasks?", "Behavior");
		addProp("titleFont", "Title Font", "The font for the optional chart title.", "Appearance");
		addProp("axisLabelFont", "Axis Font", "The font for axis labels", "Appearance");
		addProp("axisTickLabelFont", "Tick Font", "The font for tick labels", "Appearance");

		addDataQuality();
	}

	public Image getIcon(int kind) {
		switch (kind) {
			case BeanInfo.ICON_COLOR_16x16:
			case BeanInfo.ICON_MONO_16x16:
				// Icons load from resources located relative to this class. Color and mono share
				// one file per size, and other kinds get null.
				return IconUtil.getRootIcon(this.getClass(), "components/gantt16.png").getImage();
			case BeanInfo.ICON_COLOR_32x32:
			case BeanInfo.ICON_MONO_32x32:
				return IconUtil.getRootIcon(this.getClass(), "components/gantt32.png").getImage();
			default:
				return null;
		}
	}
}
