/*
 * Describes the needle meter to the designer. initProperties replaces the inherited font, opacity
 * and colour properties with dial and needle colours. It then registers value, tick, format, angle
 * and range properties and a block of five numbered intervals. initDesc adds a double-click
 * handler for the value property and declares one scripting extension function, configureChart.
 * configureTagDropHandler maps a dropped tag's value, units and engineering limits onto meter
 * properties, and getIcon supplies a bundled image by size.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIMeter;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.util.Collections;
import java.util.List;

/**
 * This is the BeanInfo file for PMIMeter.
 */
public class PMIMeterBeanInfo extends CommonBeanInfo {

    /**
     * Category name shared by all twenty interval properties registered in the loop.
     */
    private static final String CAT_RANGES = "Intervals";

    public PMIMeterBeanInfo() {
        super(PMIMeter.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Meter");
        getBeanDescriptor().setDisplayName("Meter");
        getBeanDescriptor().setShortDescription("A needle-gauge component.");
        // Double-clicking is handed an OpenBindingHandler for the "value" property.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("value"));

        // The function list holds exactly one descriptor, and Collections.singletonList makes it
        // unmodifiable, so adding a second function needs a different list. The descriptor
        // declares a Void return, one argument named chart and a placeholder default body.
        List<ExtensionFunctionDescriptor> extensionFunctionList = Collections.singletonList(
                ExtensionFunctionDescriptor.newFunction("configureChart")
                        .returns(Void.class)
                        .description("Provides an opportunity to perform further chart configuration via scripting. Doesn't return anything.")
                        .arg("chart", "A JFreeChart object. Refer to the JFreeChart documentation for API details.")
                        .defaultImpl("# Put your code here")
                        .build());

        // Stored on the bean descriptor under the "vision-extension-functions" key, alongside the
        // double-click handler.
        getBeanDescriptor().setValue("vision-extension-functions", extensionFunctionList);
    }

    protected void configureTagDropHandler(DefaultTagDropHandler handler){
        // After the superclass setup, Value and EngUnit go to value and units with addBinding.
        // EngLow and EngHigh go to overallLow and overallHigh with addOneWayBinding.
        super.configureTagDropHandler(handler);
        handler.addBinding(WellKnownTagProps.Value, "value");
        handler.addBinding(WellKnownTagProps.EngUnit, "units");
        handler.addOneWayBinding(WellKnownTagProps.EngLow, "overallLow");
        handler.addOneWayBinding(WellKnownTagProps.EngHigh, "overallHigh");
    }

    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // The standard foreground and background are removed and not re-added; dialBackground and
        // needleColor are designated in their place below.
        removeProp("font");
        removeProp("opaque");
        removeProp("foreground");
        removeProp("background");

        addCursorCode();

        addProp("value", "Value", "The value to display in this meter. The needle and current value label will change to reflect this.", "Data", 1);
        addProp("units", "Units", "A string to describe the units for the current value label.", "Appearance");
        addProp("dialBackground", "Dial Background", "The background color of the dial face.", "Appearance");
        // Named as the background property right after dialBackground is registered, so the name
        // refers to an existing entry.
        setBackgroundProperty("dialBackground");

        addProp("needleColor", "Needle Color", "The color of the meter's needle.", "Appearance");
        // Likewise, the needle colour is designated as the foreground, right after its own
        // registration.
        setForegroundProperty("needleColor");
        addProp("needleSize", "Needle Size", "The size of the base of the needle.", "Appearance");
        addProp("needleStrokeColor", "Needle Stroke Color", "The color of the needle's stroke.", "Appearance");
        addProp("needleStrokeSize", "Needle Stroke Size", "The size of the needle's stroke.", "Appearance");

        addProp("valueColor", "Value Color", "The color of the meter's current value label.", "Appearance");

        addProp("tickLabelColor", "Tick Label Color", "The color of the tick labels", "Appearance");
        addProp("tickColor", "Tick Color", "The color of tick marks.", "Appearance");
        addProp("tickSize", "Tick Size", "The distance between ticks.", "Appearance");
        addProp("ticks", "Show Tick Labels?", "If true, value will be shown on interval-boundary ticks.", "Appearance");

        addProp("valueFont", "Value Label Font", "The font to use for the current value label.", "Appearance");
        addProp("labelFont", "Tick Label Font", "The font to use for the tick labels.", "Appearance");

        // valueLabelFormat and tickLabelFormat are the only meter properties passed the extra
        // argument 32.
        addProp("valueLabelFormat", "Value Format", "The number format to use for the value label.", "Appearance", 32);
        addProp("tickLabelFormat", "Tick Format", "The number format to use for the tick labels.", "Appearance", 32);

        addProp("arcWidth", "Arc Width", "The width of the colored interval arcs", "Appearance");

        addProp("meterAngleExtent", "Meter Angle Extent", "The extent, in degrees, of the entire meter.", "Appearance");
        addProp("meterAngle", "Meter Angle", "The angle in degrees of the centerpoint of the meter (90 is straight up).", "Appearance");
        // Ints and labels pair by position, so 1 is "Chord", 0 "Circle" and 2 "Pie". Chord is
        // listed first even though its stored value is 1.
        addEnumProp("dialType", "Dial Shape", "The shape of the dial. This property determines how the dial face looks in the area not covered by the meter angle extent.",
                    "Appearance", new int[]{1, 0, 2}, new String[]{"Chord", "Circle", "Pie"});

        // overallLow and overallHigh are also the targets of the EngLow and EngHigh tag bindings
        // configured above.
        addProp("overallLow", "Overall Low Bound", "The lower bound for the whole meter", "Data", 1);
        addProp("overallHigh", "Overall High Bound", "The high bound for the whole meter", "Data", 1);
        addProp("reverseRange", "Reverse Range?", "If true, the meter will consider right to left needle movement as positive.", "Data");

        // Five numbered intervals, each with bounds and colors
        for(int i=1; i <= 5; i++){
            // Each pass builds four names from i. For example, i = 3 yields interval3Low,
            // interval3High, interval3Outline and interval3Background, so the five passes register
            // 20 properties in the Intervals category.
            addProp("interval" + i + "Low", "Interval " + i + " Low", "The lower bound of this interval.", CAT_RANGES);
            addProp("interval" + i + "High", "Interval " + i + " High", "The upper bound of this interval.", CAT_RANGES);

            addProp("interval" + i + "Outline", "Interval " + i +" Outline", "The color to paint the arc of this interval.", CAT_RANGES);
            addProp("interval" + i + "Background", "Interval " + i +" Background", "The color to fill the wedge of this interval.", CAT_RANGES);
        }

        // The shared dynamicProps, styles and data-quality entries come last, after the interval
        // block.
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 1);
        addDataQuality();
    }

    /**
     * Mono and colour requests of one size share an image, so ICON_MONO_16x16 yields Meter_16.png.
     * Any other type leaves image null, and null is returned.
     */
    public Image getIcon(int iconType) {
        Image image = null;
        switch (iconType) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                image = IconUtil.getRootIcon(getClass(), "components/Meter_16.png").getImage();
                break;
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                image = IconUtil.getRootIcon(getClass(), "components/Meter_32.png").getImage();
                break;
        }
        return image;
    }
}
