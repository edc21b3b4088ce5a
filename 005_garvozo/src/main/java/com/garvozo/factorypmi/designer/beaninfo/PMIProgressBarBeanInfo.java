/*
 * Describes the progress bar component to the designer. The value, maximum, minimum and
 * indeterminate properties are added with addBoundProp, while display options use addProp and
 * addEnumProp. configureTagDropHandler maps tag properties onto value, minimum and maximum.
 * initDesc sets the names and registers a double-click handler built around the value property.
 * getIconPrefix is overridden instead of getIcon.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIProgressBar;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.beans.IntrospectionException;

public class PMIProgressBarBeanInfo extends CommonBeanInfo
{
    public PMIProgressBarBeanInfo()
    {
        super(PMIProgressBar.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException
    {
        super.initProperties();
        
        // Only opaque is removed here, so the other properties from super.initProperties stay
        // listed.
        removeProp("opaque");
        
        addCursorCode();
        
        // value, maximum and minimum use addBoundProp with flag 16, while indeterminate is bound
        // without a flag.
        addBoundProp("value", "Value", "The current state of the Progress Bar.", "Data", 16);

        addBoundProp("maximum", "Maximum", "The maximum value that this progress bar will reach", "Data", 16);
        addBoundProp("minimum", "Minimum", "The minimum value that this progress bar will reach", "Data", 16);

        addProp("horizontal", "Horizontal?", "If true, the progress bar will display horizontally, else it will display vertically", "Appearance", 16);
        addProp("stringPainted", "Show Percentage?", "If true, the progress bar will display its percentage.", "Appearance");

        addBoundProp("indeterminate", "Indeterminate?", "When true, the progressbar displays animation" +
                                                        " indicating that something is happening, but it will take an indeterminate amount of time" , "Behavior");

        // Choosing Left to Right stores 0, and Right to Left stores 1. The trailing 4 is a flag
        // argument.
        addEnumProp("direction", "Direction", "Determines the direction of progress for this progress bar.", "Appearance",
            new int[] { 0, 1 }, new String[] { "Left to Right", "Right to Left" }, 4);

        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
        addDataQuality();
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        // super runs first so the base handler setup is kept. The calls after it add the progress
        // bar's own mappings.
        super.configureTagDropHandler(handler);
        handler.addBinding(WellKnownTagProps.Value, "value");
        // EngLow and EngHigh go through addOneWayBinding onto minimum and maximum. Only Value uses
        // addBinding.
        handler.addOneWayBinding(WellKnownTagProps.EngLow, "minimum");
        handler.addOneWayBinding(WellKnownTagProps.EngHigh, "maximum");
    }


    @Override
    protected String getIconPrefix()
    {
        // Supplies the string JProgressBar to the base class, which otherwise handles the icon,
        // since no getIcon override exists here.
        return "JProgressBar";
    }

    protected void initDesc()
    {
        getBeanDescriptor().setName("Progress Bar");
        getBeanDescriptor().setDisplayName("Progress Bar");
        getBeanDescriptor().setShortDescription("A control that indicates the progress of a task, or fullness of a container.");
        // The handler is stored on the bean descriptor under the key dbl-click-handler. It is
        // built with value, the same property the Value tag binding targets.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("value"));
    }
}
