/*
 * Describes the moving analog indicator to the designer: tag drop binding, property descriptors,
 * name and description, and icons. The constructor registers dynamic-property and style
 * customizers. A dropped tag's value is bound to processValue. initProperties replaces the generic
 * Swing properties, registers the range and threshold values under Data and the colors and
 * formatting under Appearance, then adds read-only-looking alarm-state flags, dynamic properties,
 * styles and data quality last. getIcon chooses an image by size only.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.MovingAnalogIndicator;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.IntrospectionException;

public class MovingAnalogIndicatorBeanInfo extends CommonBeanInfo {

    /**
     * The two customizer descriptors are passed to CommonBeanInfo in this order. No double-click
     * customizer value is set here, unlike the linear scale.
     */
    public MovingAnalogIndicatorBeanInfo() throws IntrospectionException {
        super(MovingAnalogIndicator.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
                StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler tagDropHandler) {
        // The superclass handler setup runs first, and then the tag's Value is bound to
        // processValue. Dropping a tag therefore drives the indicator's main reading.
        super.configureTagDropHandler(tagDropHandler);
        tagDropHandler.addBinding(WellKnownTagProps.Value, "processValue");
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // "font" is removed here and added again below as "Value Font" in Appearance. The
        // inherited descriptor is replaced by one with this component's name, description and
        // group.
        removeProp("opaque");
        removeProp("foreground");
        removeProp("background");
        removeProp("font");

        addCursorCode();

        //DATA GROUP
        addProp("rangeHi", "Range High",
                "The overall high value for the display.",
                "Data", 17);
        // Range bounds come first. The thresholds then follow from the highest (hiInterlock) down
        // to the lowest (loInterlock), matching the level order their descriptions give.
        addProp("rangeLo", "Range Low",
                "The overall low value for the display.",
                "Data", 17);

        // processValue carries a flag value that no other property here uses. It is also the
        // property the tag drop handler binds to.
        addProp("processValue", "Process Value",
                "The current value of the process.",
                "Data", 1048593);

        addProp("setpointValue", "Setpoint Value",
                "The current value of the setpoint.",
                "Data", 1);

        addProp("hiInterlock", "High Interlock",
                "The value above which an interlock will be activated",
                "Data", 1);

        addProp("hihiAlarm", "High High Alarm",
                "The value above which is a high-high alarm.",
                "Data", 1);

        addProp("hiAlarm", "High Alarm",
                "The value above which is a high alarm.",
                "Data", 17);

        addProp("desiredHi", "Desired High",
                "The upper value of the desired operating range.",
                "Data", 17);

        addProp("desiredLo", "Desired Low",
                "The lower value of the desired operating range.",
                "Data", 17);

        addProp("loAlarm", "Low Alarm",
                "The value below which is a low alarm.",
                "Data", 17);

        addProp("loloAlarm", "Low Low Alarm",
                "The value below which is a low-low alarm.",
                "Data", 1);

        addProp("loInterlock", "Low Interlock",
                "The value below which an interlock will be activated.",
                "Data", 1);

        //APPEARANCE GROUP
        final String A = "Appearance";

        addProp("showValue", "Show Value",
                "Show the current value above or beneath the value indicator.",
                A);

        addProp("valueFormat", "Value Format",
                "The string format for the value, if it is shown.",
                A);

        // This re-adds the font property removed earlier. Its display name and description tie it
        // to the value label only.
        addProp("font", "Value Font",
                "The font for the value label.",
                A);

        addProp("valueColor", "Value Color",
                "The color of the value label.",
                A);

        addProp("rangeFill", "Range Fill",
                "The background color of the range strip.",
                A);

        addProp("rangeStroke", "Range Stroke",
                "The stroke color for the range strip.",
                A);

        addProp("desiredRangeColor", "Desired Range Color",
                "The color of the desired range.",
                A);

        addProp("inactiveAlarmColor", "Inactive Alarm Color",
                "The color of inactive alarm range.",
                A);

        addProp("level2AlarmColor", "Level 2 Alarm Color",
                "The color of an active level 2 alarm (Hi or Lo).",
                A);

        addProp("level1AlarmColor", "Level 1 Alarm Color",
                "The color of an active level 1 alarm (Hi-Hi or Lo-Lo).",
                A);

        addProp("interlockColor", "Interlock Color",
                "The color of the interlock range.",
                A);


        addProp("valueFill", "Value Indicator Fill",
                "The fill color of the value indicator.",
                A);

        addProp("valueStroke", "Value Indicator Stroke",
                "The stroke color of the value indicator.",
                A);

        addProp("setpointFill", "Setpoint Fill",
                "The fill color of the setpoint indicator.",
                A);

        addProp("setpointStroke", "Setpoint Stroke",
                "The stroke color of the setpoint indicator.",
                A);

        addProp("strokeWidth", "Stroke Width",
                "The stroke width for lines drawn.",
                A, 4);

        addProp("reverseIndicatorLocation", "Reverse Indicator",
                "Put the indicator triangle on the other side of the track.",
                A, 4);

        //ALARM STATE
        addProp("hiAlarmActive", "Hi Alarm Active",
                "True when the process value is greater than the hi alarm threshold.",
                "Data", 1048585);

        addProp("hihiAlarmActive", "Hi-Hi Alarm Active",
                "True when the process value is greater than the hi-hi alarm threshold.",
                "Data", 1048585);

        addProp("hiInterlockActive", "Hi Interlock Active",
                "True when the process value is greater than the hi interlock threshold.",
                "Data", 1048585);

        addProp("loAlarmActive", "Lo Alarm Active",
                "True when the process value is less than the lo alarm threshold.",
                "Data", 1048585);

        addProp("loloAlarmActive", "Lo-Lo Alarm Active",
                "True when the process value is less than the lo-lo alarm threshold.",
                "Data", 1048585);

        addProp("loInterlockActive", "Lo Interlock Active",
                "True when the process value is less than the lo interlock threshold.",
                "Data", 1048585);

        //Dynamic
        addProp("dynamicProps", "Dynamic Properties",
                "", 8);

        //Style
        addProp("styles", "Styles",
                "Contains the component's styles.",
                A,
                5);

        // Data quality is registered after every other property, as in the linear scale bean info.
        addDataQuality();
    }

    @Override
    protected void initDesc() {
        // The name and display name are set to the same string.
        getBeanDescriptor().setDisplayName("Moving Analog Indicator");
        getBeanDescriptor().setName("Moving Analog Indicator");
        getBeanDescriptor().setShortDescription(
                "Displays a process value in relation to its operating range and alarm limits");
    }

    @Override
    public Image getIcon(int iconType) {
        // The color and mono kinds for each size share one image. Kinds other than 16x16 and 32x32
        // return null.
        switch (iconType) {
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16:
                return IconUtil.getRootIcon(getClass(), "components/movinganalogindicator16.png").getImage();
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32:
                return IconUtil.getRootIcon(getClass(), "components/movinganalogindicator32.png").getImage();
            default:
                return null;
        }
    }
}
