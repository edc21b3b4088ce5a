/*
 * Describes the popup calendar to the designer, building on PMIDateTimeSelectorBeanInfo with two
 * customizer descriptors. initProperties drops opaque after the base class runs, and the
 * addNonSharedProps hook adds the date, format and display properties. initDesc names the
 * component and sets its double-click handler and term finder, and getIcon returns named calendar
 * icons. The base class decides when addNonSharedProps runs.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIDateTimePopupSelector;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.DateFormatEditor;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIDateTimePopupSelectorBeanInfo extends PMIDateTimeSelectorBeanInfo {



    public PMIDateTimePopupSelectorBeanInfo() {
        // The customizers are passed as an explicit CustomizerDescriptor array. The compass and
        // tank bean infos pass theirs to CommonBeanInfo as separate arguments instead.
        super(PMIDateTimePopupSelector.class,
                new CustomizerDescriptor[]{DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR});
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        removeProp("opaque");
    }

    @Override
    protected void addNonSharedProps() throws IntrospectionException {
        addProp("date", "Date", "The date that this component represents", "Data", 17);
        addProp("showOkButton", "Show OK Button",
                "Turn this off if you don't want to show the OK button. The latched date and the " +
                        "immediate date will be equivalent.",
                "Behavior");

        addProp("showTime", "Show Time", "Turn this off if you don't want to show the time panel."
                , "Behavior", 16);


        // This passes no flags; "12 Hour" stores 0 and "24 Hour" stores 1.
        addEnumProp("timeDisplayFormat", "Time Display Format", "The format for displaying time in the panel"
                , "Behavior",
                new int[]{ 0, 1 },
                new String[]{ "12 Hour", "24 Hour" }
                );

        // format is the only entry here given its own property editor, DateFormatEditor, along
        // with flag 48.
        addProp("format", "Format String", "The date formatting pattern used to display this date."
                , "Behavior", 48, DateFormatEditor.class);
        // formattedDate is the one bound property in this method, with flag 40. text uses flag 13.
        addBoundProp("formattedDate", "Formatted Date", "The date property, as formatted by the format string."
                , "Data", 40);
        addProp("text", "Text", "The displayed text of the date (depends on the format string)."
                , "Data", 13);

        addProp("calendarBackground", "Calendar Background", "The background color for the popup calendar", "Appearance");

        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("calendarBackground", "Calendar Background", "The background color for the popup calendar"
                , "Appearance");

        addProp("styles", "Styles", "Contains the component's styles"
                , "Appearance", 5);

        addDataQuality();
    }

    @Override
    public Image getIcon(int kind) {

        // Icons come from the named "calendar_down" set through IconUtil.getIcon, not from a
        // resource path. Any other kind returns null.
        switch (kind) {
            case BeanInfo.ICON_MONO_16x16:
            case BeanInfo.ICON_COLOR_16x16:
                return IconUtil.getIcon("calendar_down", IconUtil.S_16).getImage();
            case BeanInfo.ICON_MONO_32x32:
            case BeanInfo.ICON_COLOR_32x32:
                return IconUtil.getIcon("calendar_down", IconUtil.S_32).getImage();
        }
        return null;
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Popup Calendar");
        getBeanDescriptor().setDisplayName("Popup Calendar");
        getBeanDescriptor().setShortDescription("This component displays a selected date, and offers a popup calendar for choosing a new date");
        getBeanDescriptor().setValue("term-finder-class", PMIDateTimePopupSelectorTermFinder.class);
        // Double-click opens the binding on date, the first property registered in
        // addNonSharedProps.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("date"));
    }
}
