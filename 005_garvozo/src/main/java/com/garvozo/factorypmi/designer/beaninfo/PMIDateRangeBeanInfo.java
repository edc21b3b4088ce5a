/*
 * Describes the date range component to the designer: startup behavior, the selected and outer
 * ranges, colors, density histogram data, and date and time display styles. initProperties builds
 * the property list on top of the one from CommonBeanInfo, initDesc names the component and links
 * PMIDateRangeTermFinder, and getIcon picks an image by size. Unlike the compass and tank bean
 * infos, it sets no tag drop binding and no double-click handler.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIDateRange;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIDateRangeBeanInfo extends CommonBeanInfo {

    public PMIDateRangeBeanInfo() {
        super(PMIDateRange.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        removeProp("opaque");

        addCursorCode();

        // Enum values pair with names by index, so 0 is None and 1 is Automatic. This call passes
        // no flags, unlike the enum properties further down.
        addEnumProp("startupMode", "Startup Mode", "Controls whether or not this date range automatically assigns itself a starting range based on the current time", "Behavior",
                new int[] { 0, 1 },
                new String[] { "None", "Automatic" });

        // startupRange, startupSelection and maxSelectionSize share flag 48.
        addProp("startupRange", "Startup Range", "If startup mode is Automatic, this will be the starting range of time available for selection."
                , "Behavior",
                48);
        addProp("startupSelection", "Startup Selection", "If startup mode is Automatic, this will be the starting selected range."
                , "Behavior",
                48);
        addProp("maxSelectionSize", "Max Selection", "The maximum size of the selected date range"
                , "Behavior", 48);

        // startDate and endDate are transient with flag 17, while the outer range bounds below are
        // transient with flag 5.
        addTransientProp("startDate", "Start Date", "The starting date of the currently selected range."
                , "Data",
                17);
        addTransientProp("endDate", "End Date", "The ending date of the currently selected range."
                , "Data",
                17);

        addTransientProp("outerRangeStartDate", "Outer Range Start", "The starting date of the available outer range."
                , "Data", 5);
        addTransientProp("outerRangeEndDate", "Outer Range End", "The ending date of the available outer range."
                , "Data", 5);

        addProp("fillBackground", "Fill Background", "If true, the background of the date range editor portion will be drawn. If false, it will have a transparent background."
                , "Appearance", 1);

        addProp("todayIndicatorColor", "Today Color", "The color of the \"Today Arrow\" indicator", "Appearance");
        addProp("editorBackground", "Editor Background", "The background color of the textual date range editor portion of this component."
                , "Appearance");
        addProp("boxFill", "Box Fill", "The fill color for the selection box."
                , "Appearance", 4);
        addProp("selectionHighlight", "Selection Highlight", "The focus highlight color for the selection box"
                , "Appearance", 4);
        addProp("trackMargin", "Track Margin", "The amount of room on either side of the slider track. May need adjusting of default font is changed."
                , "Appearance", 4);
        addProp("tickDensity", "Tick Density", "This is multiplied by the width to determine the current ideal tick unit."
                , "Behavior", 4);
        // This is the only Data entry registered with addProp and no flags; the date properties
        // above all use addTransientProp.
        addProp("densityData", "Data Density", "A dataset that is used to calculate a histogram of data density"
                , "Data");
        addProp("highDensityColor", "High Density Color", "The color used to indicate high data density."
                , "Appearance");

        // The four values run consecutively from 0, so choosing "DMY" stores 2.
        addEnumProp("dateStyle", "Date Style", "The style to display dates in. For international support."
                , "Appearance",
                new int[]{ 0, 1, 2, 3 },
                new String[]{ "Auto", "MDY", "DMY", "YMD" }
                , 4);

        // These values start at 15, not 0. The stored int is the one at the same index as the
        // name, so "Auto" stores 15 and "24 HR" stores 17.
        addEnumProp("timeStyle", "Time Style", "The style to display times of day. For international support."
                , "Appearance",
                new int[]{ 15, 16, 17 },
                new String[]{ "Auto", "12 HR", "24 HR" }
                , 4);

        // dynamicProps and styles use the same names and flags as in the compass and tank bean
        // infos: 8 for dynamicProps, and Appearance with 5 for styles.
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles"
                , "Appearance", 5);
        addDataQuality();
    }

    @Override
    public Image getIcon(int kind) {
        // Both 16x16 kinds load PMIDateRange16.png and both 32x32 kinds load PMIDateRange32.png,
        // relative to this class. Any other kind gets null.
        switch (kind) {
            case BeanInfo.ICON_MONO_16x16:
            case BeanInfo.ICON_COLOR_16x16:
                return IconUtil.getRootIcon(getClass(), "components/PMIDateRange16.png").getImage();
            case BeanInfo.ICON_MONO_32x32:
            case BeanInfo.ICON_COLOR_32x32:
                return IconUtil.getRootIcon(getClass(), "components/PMIDateRange32.png").getImage();
        }
        return null;
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Date Range");
        getBeanDescriptor().setDisplayName("Date Range");
        getBeanDescriptor().setShortDescription("An intuitive visual date range selection component.");
        // Links the term finder that adds this component's zoom, shift and tooltip strings.
        getBeanDescriptor().setValue("term-finder-class", PMIDateRangeTermFinder.class);
    }
}
