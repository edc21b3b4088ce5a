/*
 * Describes the day-view calendar to the designer: which properties it shows, its icon and its
 * bean descriptor. initProperties starts from the inherited property set and removes four general
 * entries. It then adds bound data properties for the date, the events and the hover and selection
 * state. Appearance properties follow for working hours, zoom, grid marks, colors and fonts. The
 * descriptor points at PMIDayViewTermFinder and makes a double click open the binding for
 * "events".
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIDayView;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIDayViewBeanInfo extends CommonBeanInfo {

    /**
     * Passes the two customizer descriptors straight to the superclass constructor; there is no
     * second constructor here.
     */
    public PMIDayViewBeanInfo(){
        super(PMIDayView.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
            StyleCustomizer.VALUE_DESCRIPTOR );
    }

    @Override
    protected void initProperties() throws IntrospectionException {

        // Must precede the removeProp calls below, because those act on the inherited entries this
        // call registers.
        super.initProperties();

        //Remove inherited properties that don't apply to this component
        removeProp("foreground");
        removeProp("background");
        removeProp("font");
        removeProp("opaque");

        addCursorCode();

        // Year, month, day and events are bound properties passed flag 16. The hover and selection
        // properties below use the overload without a flag.
        addBoundProp("year", "Year", "Set the calendar's year", "Data", 16);
        addBoundProp("month", "Month", "Set the calendar's month", "Data", 16);
        addBoundProp("day", "Day", "Set the calendar's day", "Data", 16);

        addBoundProp("events", "Calendar events", "Contains the calendar events", "Data", 16);

        addBoundProp("hoveredTime", "Hovered Time", "The calendar's hovered time", "Data");
        addBoundProp("selectedEvent", "Selected Event", "The calendar's selected event", "Data");
        addBoundProp("hoveredEvent", "Hovered Event", "The calendar's hovered event", "Data");

        //APPEARANCE
        addProp("workingStartHour", "Working Start Hour", "The start hour of a working day", "Appearance", 1);
        addProp("workingEndHour", "Working End Hour", "The end hour of a working day", "Appearance", 1);
        // The 24-hour and zoom settings pass flag 17. Most other appearance properties pass 1, and
        // the three font properties pass no flag.
        addProp("twentyFourHour", "24 Hour Format", "Whether or not to show 24 hour or 12 hour format", "Appearance", 17);
        addProp("autoZoom", "Zoom", "Zooms into the specified zoom time-range", "Appearance", 17);
        addProp("autoZoomStartHour", "Zoomed Start Hour", "The start hour zoomed in", "Appearance", 17);
        addProp("autoZoomEndHour", "Zoomed End Hour", "The end hour zoomed in", "Appearance", 17);
        addProp("gridMarks", "Grid marks", "Set the amount of grid lines", "Appearance", 1);

        addProp("weekdayFont", "Week Day Font", "The font of the week day's text.", "Appearance");
        addProp("weekDaysForeground", "Week Day Foreground Color", "The color of the week day's text.", "Appearance", 1);
        addProp("weekDaysBackground", "Week Day Background Color", "The color of the week day's background", "Appearance", 1);
        addProp("calendarBackground", "Calendar Background Color", "The color of the calendar's background.", "Appearance", 1);
        addProp("boxOutline", "Day Outline Color", "The color of the day's outline", "Appearance", 1);
        addProp("todayBackground", "Today's Background Color", "The color of the today's background", "Appearance", 1);
        addProp("hoverBackground", "Hover Background Color", "The background color of the hovered time", "Appearance", 1);
        addProp("hourFont", "Hour Font", "The font for the hour of the day.", "Appearance");
        addProp("hourForeground", "Hour Foreground Color", "The foreground color for hours in a day", "Appearance", 1);
        addProp("nonWorkingHourBackground", "Non-Working Hours Background Color", "The background color for the non-working hours of the day", "Appearance", 1);
        addProp("eventFont", "Event Font", "The font for all calendar events.", "Appearance");

        // The list ends with dynamic properties, styles and data quality, the same closing entries
        // used by the other bean infos in this package.
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);

        addDataQuality();
    }

    @Override
    public Image getIcon(int kind) {
        // Same size-based selection as the calendar selector, but with the "calendar_1" image.
        // Unknown kinds return null.
        switch ( kind ) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.getIcon("calendar_1", IconUtil.S_16).getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getIcon("calendar_1", IconUtil.S_32).getImage();
        }
        return null;
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Day View");
        getBeanDescriptor().setDisplayName("Day View");
        getBeanDescriptor().setShortDescription("Calendar day view similar to Outlook");
        // The term finder registered here adds the "Noon" term. The double-click handler opens the
        // binding for "events" rather than a date property.
        getBeanDescriptor().setValue("term-finder-class", PMIDayViewTermFinder.class);
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("events"));
    }

}
