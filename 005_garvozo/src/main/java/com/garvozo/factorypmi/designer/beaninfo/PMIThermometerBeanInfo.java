/*
 * Describes the thermometer component to the designer as a JavaBean. initProperties drops the
 * standard color and font properties and registers value, bounds, units, colors and three repeated
 * interval groups. configureTagDropHandler maps a dropped tag onto the value and its range.
 * initDesc makes double-click open the value binding, and getIcon picks a named icon by size.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIThermometer;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.IntrospectionException;

public class PMIThermometerBeanInfo extends CommonBeanInfo {

    /**
     * Category shared by the nine interval properties that the loop in initProperties builds.
     */
    private static final String CAT_RANGES = "Intervals";

    public PMIThermometerBeanInfo() {
        super(PMIThermometer.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
            StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initDesc() {

        getBeanDescriptor().setName("Thermometer");
        getBeanDescriptor().setDisplayName("Thermometer");
        getBeanDescriptor().setShortDescription("A mercury-thermometer component.");
        // Double-clicking the thermometer in the designer opens the binding for value, the same
        // property a dropped tag's Value feeds.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("value"));
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        super.configureTagDropHandler(handler);
        // A tag's Value, EngLow and EngHigh fill value, overallLow and overallHigh. This lets the
        // mercury level and both ends of the scale follow one dropped tag.
        handler.addBinding(WellKnownTagProps.Value, "value");
        handler.addBinding(WellKnownTagProps.EngLow, "overallLow");
        handler.addBinding(WellKnownTagProps.EngHigh, "overallHigh");
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // These follow super.initProperties() so they act on the descriptors it set up; the colors
        // return below under thermometer-specific names.
        removeProp("font");
        removeProp("opaque");
        removeProp("foreground");
        removeProp("background");

        addCursorCode();

        addBoundProp("value", "Value",
            "The value to display in this thermometer." +
                " The mercury level and value label will change to reflect this.",
            "Data", 16);

        addBoundProp("overallLow", "Overall Low Bound", "The lower bound for the whole thermometer",
            "Data", 16);

        addBoundProp("overallHigh", "Overall High Bound", "The high bound for the whole thermometer",
            "Data", 16);

        // Codes and labels are parallel arrays, so 0 is None, 1 Fahrenheit, 2 Celsius and 3
        // Kelvin; edit both together.
        addEnumProp("units", "Units", "A string to describe the units for the current value label.",
            "Appearance", new int[] { 0, 1, 2, 3 }, new String[] { "None", "Fahrenheit", "Celsius", "Kelvin" },
            16);

        addProp("thermometerColor", "Thermometer Color", "The color of the outline of the thermometer.",
            "Appearance");

        addProp("axisColor", "Axis Label Color", "The color of the meter's y-axis label.", "Appearance");
        // thermometerColor stands in for foreground here, and mercuryColor does the same for
        // background two lines down. Both replace the standard properties removed above.
        setForegroundProperty("thermometerColor");

        addProp("mercuryColor", "Mercury Color", "The default color of the mercury.", "Appearance");
        setBackgroundProperty("mercuryColor");

        addProp("valueColor", "Value Color", "The color of the meter's current value label.", "Appearance");
        addProp("valueFont", "Value Label Font", "The font to use for the current value label.", "Appearance");

        // The loop runs for i = 1, 2 and 3 and builds names by concatenation; for example, i = 2
        // gives interval2Low, interval2High and interval2Color. These strings must match the
        // bean's accessor names for introspection to find them.
        for(int i = 1; i <= 3; i++) {
            addProp("interval" + i + "Low", "Interval " + i + " Low", "The lower bound of this interval.",
                CAT_RANGES);
            addProp("interval" + i + "High", "Interval " + i + " High", "The upper bound of this interval.",
                CAT_RANGES);
            addProp("interval" + i + "Color", "Interval " + i + " Color", "The color of this interval.",
                CAT_RANGES);
        }

        addProp("strokeWidth", "Thermometer Width",
            "The width of the lines used to draw the thermometer",
            "Appearance", 4);
        addProp("useSubrangePaint", "Use Range Color",
            "Controls whether or not the mercury color changes based on the range it is in",
            "Appearance", 4);
        addProp("followDataInSubranges", "Follow data in ranges",
            "If true, the thermometer's Y axis will scale itself to zoom in on the current range.",
            "Behavior", 4);

        addProp("dynamicProps", "Dynamic Properties", "",
            8);

        addProp("styles", "Styles", "Contains the component's styles",
            "Appearance",
            5);

        addDataQuality();
    }

    public Image getIcon(int kind) {
        // kind uses the BeanInfo constants. 1 and 3 are 16x16 color and mono, 2 and 4 are 32x32,
        // and other kinds get null. The image is looked up by name and size instead of by resource
        // path.
        switch(kind) {
        case 1:
        case 3:
            return IconUtil.getIcon("thermometer",
                IconUtil.S_16).getImage();
        case 2:
        case 4:
            return IconUtil.getIcon("thermometer",
                IconUtil.S_32).getImage();
        default:
            return null;
        }
    }
}
