/*
 * Describes the week-view calendar to the designer. The constructor passes the component class,
 * with dynamic-property and style customizer descriptors, to the common base. initProperties
 * builds on the inherited set and removes the generic colour, font and opacity entries. It then
 * adds date, event, hover and selection data properties, followed by working-hour, zoom and colour
 * appearance properties. getIcon serves a calendar icon at 16 and 32 pixels, and initDesc sets the
 * names and registers a term finder class and a double-click handler that opens the events
 * binding.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIWeekView;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIWeekViewBeanInfo extends CommonBeanInfo {

	public PMIWeekViewBeanInfo() {
		super(PMIWeekView.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
	}

	@Override
	protected void initProperties() throws IntrospectionException {
		// Has to come first; the four removeProp calls below only have something to remove once
		// the inherited properties exist.
		super.initProperties();

		removeProp("foreground");
		removeProp("background");
		removeProp("font");
		removeProp("opaque");

		addCursorCode();

		// The four date and event inputs are added with flag 16, while the selection and hover
		// properties below use the overload without a flag value.
		addBoundProp("year", "Year", "Set the calendar's year", "Data", 16);
		addBoundProp("month", "Month", "Set the calendar's month", "Data", 16);
		addBoundProp("day", "Day", "Set the calendar's day", "Data", 16);
		addBoundProp("events", "Calendar events", "Contains the calendar events", "Data", 16);
		addBoundProp("selectedDay", "Selected Day", "The calendar's selected day", "Data");
		addBoundProp("hoveredDay", "Hovered Day", "The calendar's hovered day", "Data");
		addBoundProp("hoveredTime", "Hovered Time", "The calendar's hovered time", "Data");
		addBoundProp("selectedEvent", "Selected Event", "The calendar's selected event", "Data");
		addBoundProp("hoveredEvent", "Hovered Event", "The calendar's hovered event", "Data");

		addProp("workingStartHour", "Working Start Hour", "The start hour of a working day", "Appearance", 1);
		addProp("workingEndHour", "Working End Hour", "The end hour of a working day", "Appearance", 1);
		addProp("twentyFourHour", "24 Hour Format", "Whether or not to show 24 hour or 12 hour format", "Appearance", 17);
		addProp("showWeekend", "Show Weekend?", "Whether or not to show Saturday and Sunday", "Appearance", 17);
		addProp("showEventTime", "Show Event Time?", "Whether or not to show the event time", "Appearance", 1);
		// By its description, autoZoom turns on the range given by the two zoomed-hour properties
		// that follow, so the three are listed together.
		addProp("autoZoom", "Zoom", "Zooms into the specified zoom time-range", "Appearance", 17);
		addProp("autoZoomStartHour", "Zoomed Start Hour", "The start hour zoomed in", "Appearance", 17);
		addProp("autoZoomEndHour", "Zoomed End Hour", "The end hour zoomed in", "Appearance", 17);
		addProp("gridMarks", "Grid marks", "Set the amount of grid lines", "Appearance", 1);

		// The font properties use the overload without a flag value, unlike the colour properties
		// around them, which pass 1.
		addProp("weekdayFont", "Week Day Font", "The font of the week day's text.", "Appearance");
		addProp("weekDaysForeground", "Week Day Foreground Color", "The color of the week day's text.", "Appearance", 1);
		addProp("weekDaysBackground", "Week Day Background Color", "The color of the week day's background", "Appearance", 1);
		addProp("calendarBackground", "Calendar Background Color", "The color of the calendar's background.", "Appearance", 1);
		addProp("boxOutline", "Day Outline Color", "The color of the day's outline", "Appearance", 1);
		addProp("hourFont", "Hour Font", "The font for the hour of the day.", "Appearance");
		addProp("todayBackground", "Today's Background Color", "The color of the today's background", "Appearance", 1);
		addProp("eventFont", "Event Font", "The font for all calendar events.", "Appearance");
		addProp("selectedBackground", "Selected Background Color", "The color of the selected day's background", "Appearance", 1);
		addProp("hoverBackground", "Hover Background Color", "The background color of the hovered day and time", "Appearance", 1);
		addProp("hourForeground", "Hour Foreground Color", "The foreground color for hours in a day", "Appearance", 1);
		addProp("nonWorkingHourBackground", "Non-Working Hours Background Color", "The background color for the non-working hours of the day", "Appearance", 1);

		addProp("dynamicProps", "Dynamic Properties", "", 8);
		addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
		addDataQuality();

	}

	@Override
	public Image getIcon(int kind) {
		// The colour and mono kinds of one size share the same image. Any other kind returns null,
		// so no icon is reported for it.
		switch (kind) {
			case BeanInfo.ICON_COLOR_16x16:
			case BeanInfo.ICON_MONO_16x16:
				return IconUtil.getIcon("calendar_7", IconUtil.S_16).getImage();
			case BeanInfo.ICON_COLOR_32x32:
			case BeanInfo.ICON_MONO_32x32:
				return IconUtil.getIcon("calendar_7", IconUtil.S_32).getImage();
			default:
				return null;
		}
	}

	@Override
	protected void initDesc() {
		getBeanDescriptor().setName("Week View");
		getBeanDescriptor().setDisplayName("Week View");
		getBeanDescriptor().setShortDescription("Calendar week view similar to Outlook");

		// The class object itself is stored under this key, not an instance of it.
		getBeanDescriptor().setValue("term-finder-class", PMIWeekViewTermFinder.class);
		// The handler is given "events", the name of the bound property added in initProperties,
		// so renaming that property means changing both places.
		getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("events"));
	}
}
