/*
 * Describes the month view calendar component to the designer. The constructor names the component
 * class and two customizer descriptors. initProperties reshapes the inherited property list and
 * registers the calendar's data and appearance properties. getIcon supplies palette images, and
 * initDesc sets the name, the description and a double-click handler. The CommonBeanInfo base
 * invokes these overrides, and initProperties relies on super.initProperties running first so the
 * inherited entries it removes are already present.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIMonthView;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIMonthViewBeanInfo extends CommonBeanInfo {

    public PMIMonthViewBeanInfo() {
        // The component class comes first, followed by the value descriptors of the dynamic
        // property and style customizers offered for this component.
        super(PMIMonthView.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
            StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Must run before the removals below, because they take entries out of the property set
        // that the base class builds here.
        super.initProperties();
        // The generic foreground, background, font and opaque entries are removed. Colors and
        // fonts are instead exposed per region further down, such as monthHeaderForeground,
        // weekdayFont and dayFont.
        removeProp("foreground");
        removeProp("background");
        removeProp("font");
        removeProp("opaque");

        addCursorCode();

        // Month and year are bound Data properties passed flag value 16, as is events below.
        addBoundProp("month", "Month", "Set the calendar's month",
                "Data", 16);
        addBoundProp("year", "Year", "Set the calendar's year",
                "Data", 16);


        // BOUND PROPS
        addBoundProp("events", "Calendar events", "Contains the calendar events", "Data",
                16);
        // These three bound properties are added without a flags argument, unlike month, year and
        // events.
        addBoundProp("selectedDay", "Selected Day", "The calendar's selected day", "Data");
        addBoundProp("hoveredDay", "Hovered Day", "The calendar's hovered day", "Data");
        addBoundProp("selectedEvent", "Selected Event", "The calendar's selected event", "Data");


        // APPEARANCE
        addProp("headerFont", "Header Font", "The font of the header's text.", "Appearance");
        // The int codes pair with the labels by position, so 1 is Standard and 2 is Highlight. The
        // description is HTML so it can list both modes, and the last argument is passed as 1.
        addEnumProp("displayMode", "Event Display Mode", "<HTML>Affects how events are displayed." +
                "<UL><LI><B>Standard Mode: </B>Displays each event</LI>" +
                "<LI><B>Highlight Mode: </B>Highlights each day that contains events using the event highlight background color.</LI></UL>",
                "Appearance", new int[]{1, 2}, new String[]{"Standard", "Highlight"}, 1);
        // Its description ties this color to displayMode value 2 (Highlight).
        addProp("highlightBackground", "Event Highlight Background", "The background color of a day with events. Used only in highlight mode.", "Appearance", 1);
        addProp("monthHeaderForeground", "Header Foreground Color", "The color of the header's text.", "Appearance",
                1);
        addProp("monthHeaderBackground", "Header Background Color", "The color of the header's background",
                "Appearance", 1);

        addProp("weekdayFont", "Week Day Font", "The font of the week day's text.", "Appearance");
        addProp("weekDaysForeground", "Week Day Foreground Color", "The color of the week day's text.", "Appearance",
                1);
        addProp("weekDaysBackground", "Week Day Background Color", "The color of the week day's background",
                "Appearance", 1);

        addProp("calendarBackground", "Calendar Background Color", "The color of the calendar's background.",
                "Appearance",
                1);
        addProp("todayBackground", "Today's Background Color", "The color of the today's background",
                "Appearance", 1);
        addProp("selectedBackground", "Selected Background Color", "The color of the selected day's background",
                "Appearance", 1);
        addProp("hoverBackground", "Hover Background Color", "The background color of the hovered day",
                "Appearance", 1);

        addProp("boxOutline", "Day Outline Color", "The color of the day's outline",
                "Appearance", 1);
        addProp("dayFont", "Day Font", "The font for the number representing the day of the month.",
                "Appearance");
        addProp("dayOfMonthForeground", "Day Foreground Color", "The foreground color for days in this month",
                "Appearance", 1);
        addProp("dayOfMonthOtherForeground", "Day Other Foreground Color",
                "The foreground color for days not in this month",
                "Appearance", 1);


        addProp("eventFont", "Event Font", "The font for all calendar events.", "Appearance");
        addProp("itemSelBackground", "Event Background Color", "The background color of the selected event",
                "Appearance", 1);


        // Registered with an empty description and no category argument, unlike the appearance
        // entries around it.
        addProp("dynamicProps", "Dynamic Properties", "", 8);

        // STYLE
        addProp("styles", "Styles",
                "Contains the component's styles",
                "Appearance", 5);

        addDataQuality();
    }

    @Override
    public Image getIcon(int kind) {
        // Mono and color requests of the same size share one image. Any kind other than the four
        // java.beans constants falls through to null, meaning no icon.
        switch (kind) {
            case BeanInfo.ICON_MONO_16x16:
            case BeanInfo.ICON_COLOR_16x16:
                return IconUtil.getIcon("calendar_31", IconUtil.S_16).getImage();
            case BeanInfo.ICON_MONO_32x32:
            case BeanInfo.ICON_COLOR_32x32:
                return IconUtil.getIcon("calendar_31", IconUtil.S_32).getImage();
        }
        return null;
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Month View");
        getBeanDescriptor().setDisplayName("Month View");
        getBeanDescriptor().setShortDescription("Calendar month view similar to Outlook");
        // Registers an OpenBindingHandler built for the events property under the
        // dbl-click-handler key. The other bean infos here set a dbl-click-customizer value
        // instead.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("events"));
    }

}
