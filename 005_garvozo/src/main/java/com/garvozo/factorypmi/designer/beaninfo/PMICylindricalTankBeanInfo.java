/*
 * Describes the cylindrical tank component to the designer: the base visual properties minus
 * opaque, value and capacity with label formatting, tank and liquid colors, and the bindings for a
 * dropped tag and a double-click. Properties are registered in initProperties, the descriptor text
 * in initDesc and the bindings in configureTagDropHandler. getIcon loads images relative to this
 * class.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMICylindricalTank;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

/**
 * A bean info class for the PMICylindricalTank component.
 */
public class PMICylindricalTankBeanInfo extends CommonBeanInfo {

    public PMICylindricalTankBeanInfo() throws IntrospectionException {
        super(PMICylindricalTank.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // removeProp("opaque") comes after this call, so it also removes that name if
        // addVisualProps registered it.
        addVisualProps();

        removeProp("opaque");

        addCursorCode();

        // value and capacity share flag 17, as do tankColor and liquidColor below. The other
        // appearance properties pass no flag.
        addProp("value", "Value", "Numeric value of tank's level",
                "Data", 17);
        addProp("capacity", "Capacity", "Total capacity of tank",
                "Data", 17);
        addProp("units", "Units", "Units of measure for tank contents", "Appearance");
        addProp("showValue", "Show Value", "Show numeric value, capacity, and units?",
                "Appearance");
        addProp("showPercent", "Show Percentage", "Show percentage of tank filled?",
                "Appearance");
        addProp("valueFormat", "Value Format", "Format string used for the value",
                "Appearance");
        addProp("percentFormat", "Percent Format", "Format string used for the percentage",
                "Appearance");
        addProp("fontColor", "Font Color", "The color of the value and/or percentage labels.",
                "Appearance");
        addProp("tankColor", "Tank Color", "Color of the non-filled tank section",
                "Appearance", 17);
        addProp("liquidColor", "Liquid Color", "Color of the filled tank section",
                "Appearance", 17);

        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles"
                , "Appearance", 5);

        // Both are set only after the two color properties have been registered above.
        setForegroundProperty("liquidColor");
        setBackgroundProperty("tankColor");

        addDataQuality();
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setDisplayName("Cylindrical Tank");
        getBeanDescriptor().setName("Cylindrical Tank");
        getBeanDescriptor().setShortDescription("A component that visually displays how full a cylindrical tank or vessel is.");

    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        super.configureTagDropHandler(handler);

        // A dropped tag fills two properties: its Value goes to value and its engineering unit
        // goes to units.
        handler.addBinding(WellKnownTagProps.Value, "value");
        handler.addBinding(WellKnownTagProps.EngUnit, "units");

        // This is set here rather than in initDesc, so the double-click handler that opens the
        // binding for value is added when the tag drop handler is configured.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("value"));
    }

    @Override
    public Image getIcon(int kind) {
        // Any kind other than the four icon size constants returns null.
        switch (kind) {
            case BeanInfo.ICON_MONO_16x16:
            case BeanInfo.ICON_COLOR_16x16:
                return IconUtil.getRootIcon(getClass(), "components/CylindricalTank16.png").getImage();
            case BeanInfo.ICON_MONO_32x32:
            case BeanInfo.ICON_COLOR_32x32:
                return IconUtil.getRootIcon(getClass(), "components/CylindricalTank32.png").getImage();
        }
        return null;
    }
}
