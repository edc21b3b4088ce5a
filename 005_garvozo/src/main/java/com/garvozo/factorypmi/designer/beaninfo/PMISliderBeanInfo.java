/*
 * Registers the slider's designer metadata. The constructor passes PMISlider together with the
 * dynamic-property and style customizer descriptors. initProperties starts from the inherited
 * property set, removes some entries, re-adds one of them and adds the slider's own properties.
 * configureTagDropHandler maps tag properties onto value, minimum and maximum. The bean descriptor
 * makes a double-click open the value binding, and the icon is found through the JSlider prefix.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMISlider;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.beans.IntrospectionException;

public class PMISliderBeanInfo extends CommonBeanInfo {

    public PMISliderBeanInfo() {
        super(PMISlider.class,
                DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
                StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initDesc() {
        getBeanDescriptor().setDisplayName("Slider");
        getBeanDescriptor().setName("Slider");
        getBeanDescriptor().setShortDescription("A component which sets a value based on the position of a knob.");
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("value"));
    }

    protected void initProperties() throws IntrospectionException {
        // The inherited properties are loaded first so that the removals below have entries to act
        // on and the additions come after them.
        super.initProperties();

        // Background is removed here and added again below under Appearance, so the inherited
        // descriptor is replaced rather than listed twice.
        removeProp("opaque");
        removeProp("background");
        
        addCursorCode();
        
        // Appearance
        addProp("background", "Background Color",
                "The background color of the component.", "Appearance", 4);

        // Data
        addBoundProp("value", "Value", "The current value of the slider.",
                "Data", 16);
        
        addProp("deferred", "Defer Updates", "Only publish updates to value when not actively being changed.", "Behavior");
        
        // Value, minimum and maximum are bound so their changes reach listeners, and a tag drop
        // can also feed minimum and maximum from engineering limits.
        addBoundProp("minimum", "Minimum Value", "The value when the slider is all the way left or down",
                "Data", 16);
        
        addBoundProp("maximum", "Maximum Value", "The value when the slider is all the way right or up",
                "Data", 16);

        // Appearance
        addProp("horizontal", "Horizontal Slider", "If true, slider is horizontal. Otherwise, it's vertical",
                "Appearance");
        addProp("snapToTicks", "Snap To Ticks?", "", "Behavior");
        addProp("majorTickSpacing", "Major Tick Spacing", "The distance, measured in values, between each major tick mark",
                "Appearance");
        addProp("minorTickSpacing", "Minor Tick Spacing", "The distance, measured in values, between each minor tick mark",
                "Appearance");
        addProp("paintTrack", "Paint Track?", "If true, the trac of the slider will be shown.",
                "Appearance");
        addProp("paintLabels", "Paint Labels?", "If true, value labels will be shown.",
                "Appearance");
        addProp("paintTicks", "Paint Ticks?", "If true, value tick marks will be shown.",
                "Appearance");

        // Behavior
        addProp("inverted", "Inverted?", "Specify true to reverse the value range shown for the slider and false to " +
                "put the value range in the normal order.", "Behavior");

        addProp("dynamicProps", "Dynamic Properties", "", 8);

        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
        
        // Data Quality
        addDataQuality();
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        // The inherited drop configuration runs first. Value then gets a two-way binding, so
        // changes made with the knob can go back to the tag, while EngLow and EngHigh only flow
        // one way into minimum and maximum.
        super.configureTagDropHandler(handler);

        handler.addBinding(WellKnownTagProps.Value, "value");
        
        handler.addOneWayBinding(WellKnownTagProps.EngLow, "minimum");
        handler.addOneWayBinding(WellKnownTagProps.EngHigh, "maximum");
    }

    /**
     * The icon is found through this prefix instead of an overridden getIcon.
     */
    protected String getIconPrefix() {
        return "JSlider";
    }

    protected void initEventSets() throws IntrospectionException {
        // Input event sets are added on top of the inherited ones, so super must run first.
        super.initEventSets();
        addInputEventSets(this);
    }
}
