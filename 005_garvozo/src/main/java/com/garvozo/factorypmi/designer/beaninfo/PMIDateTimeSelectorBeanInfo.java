/*
 * Describes the calendar date selector to the designer: its property sheet, tag-drop bindings,
 * palette icon and bean descriptor entries. The no-argument constructor fixes the component class
 * and two customizers. initProperties builds the property list in three stages: inherited
 * properties first, then the properties common to date selectors, then those specific to this one.
 * A tag dropped on the component binds its value to "date" and its format string to "format". The
 * descriptor names the term finder in the next file and makes a double click open the binding for
 * "date".
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIDateTimeSelector;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.DateFormatEditor;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIDateTimeSelectorBeanInfo extends CommonBeanInfo {

    public PMIDateTimeSelectorBeanInfo() {
        // Delegates to the two-argument constructor, passing the component class and an array
        // holding the dynamic-property and style customizer descriptors.
        this(PMIDateTimeSelector.class, new CustomizerDescriptor[] {
            DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
            StyleCustomizer.VALUE_DESCRIPTOR
        });
    }

    /**
     * Lets a caller supply another component class and customizer set while reusing this property
     * list and descriptor setup.
     */
    public PMIDateTimeSelectorBeanInfo(Class c, CustomizerDescriptor[] cust) {
        super(c, cust);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Runs first so the inherited entries exist before the calendar properties are added. The
        // two helpers are protected, so a subclass can override addNonSharedProps and still keep
        // the common set.
        super.initProperties();
        addCommonDateSelectorProps();
        addNonSharedProps();
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        super.configureTagDropHandler(handler);
        handler.addBinding(WellKnownTagProps.Value, "date");
        handler.addBinding(WellKnownTagProps.FormatString, "format", true);
    }

    protected void addNonSharedProps() throws IntrospectionException {
        // The immediate and latched dates are added with the same category and flag value, 17.
        // Both appear in the Data category next to the two formatted-date bound properties below.
        addProp("date", "Date (immediate)", "The date as it is selected right now.", "Data", 17);
        addProp("latchedDate", "Date (latched)", "The date the last time \"OK\" was pressed.", "Data", 17);

        addProp("showOkButton", "Show OK Button", "Turn this off if you don't want to show the OK button. The latched date" +
            " and the immediate date will be equivalent.", "Behavior", 16);
        addProp("showTime", "Show Time", "Turn this off if you don't want to show the time panel.", "Behavior", 16);

        // Values and labels pair by position, so a stored 0 shows as "12 Hour" and a stored 1 as
        // "24 Hour".
        addEnumProp("timeDisplayFormat", "Time Display Format", "The format for displaying time in the panel", "Behavior",
            new int[]{0,1}, new String[]{"12 Hour","24 Hour"});

        // Registered with DateFormatEditor as its property editor. The tag-drop handler above
        // binds the tag's format string to this same "format" name.
        addProp("format", "Format String", "The date formatting pattern used to format the string versions of the dates.",
            "Behavior", 32, DateFormatEditor.class);

        addBoundProp("formattedDate", "Formatted Date", "The date property, as formatted by the format string.",
            "Data", 32);
        addBoundProp("formattedLatchedDate", "Formatted Latched Date", "The latched date property, as formatted by the format" +
            " string.", "Data", 32);

        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);

        addDataQuality();
    }

    protected void addCommonDateSelectorProps() throws IntrospectionException {
        addCursorCode();
        addProp("todayForeground", "Today Foreground", "Foreground color for the today indicator.", "Appearance");
        addProp("todayBackground", "Today Background", "Background color for the today indicator.", "Appearance");
        addProp("weekendForeground", "Weekend Foreground", "Foreground color for the weekend indicators.", "Appearance");
        addProp("weekendBackground", "Weekend Background", "Background color for the weekend indicators.", "Appearance");
        addProp("selectedBorder", "Selected Border", "The border for the selected day indicator.", "Appearance");
        addProp("titleBackground", "Title Background", "The background of the title bar", "Appearance");

        // Three positional pairs: 0 shows as "User Selectable", 1 as "Start of Day" and 2 as "End
        // of Day". Unlike timeDisplayFormat, this call passes a trailing flag value.
        addEnumProp("timeStyle", "Time Style", "Select how this calendar should treat the time portion of the date.",
            "Behavior", new int[]{0,1,2}, new String[]{"User Selectable", "Start of Day", "End of Day"}, 16);

        addProp("showNavigation", "Show Navigation", "Turn this off if you don't want to show the year and month navigation buttons.",
            "Behavior", 16);
    }

    @Override
    public Image getIcon(int kind) {
        // Color and mono requests of the same size get the same "calendar" image. Any kind outside
        // the four BeanInfo icon constants falls through to null.
        switch (kind) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.getIcon("calendar", IconUtil.S_16).getImage() ;
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getIcon("calendar", IconUtil.S_32).getImage() ;
        }
        return null;
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Calendar");
        getBeanDescriptor().setDisplayName("Calendar");
        getBeanDescriptor().setShortDescription("This component displays a calendar, letting the user choose a date.");
        // The descriptor value points at the term finder class rather than an instance. The
        // double-click entry below is an OpenBindingHandler for the "date" property.
        getBeanDescriptor().setValue("term-finder-class", PMIDateTimeSelectorTermFinder.class);
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("date"));
    }

}
