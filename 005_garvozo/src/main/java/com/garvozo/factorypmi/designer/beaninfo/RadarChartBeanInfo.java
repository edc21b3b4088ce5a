/*
 * Describes the RadarChart bean to the designer: its names, description, icons and which
 * properties the property editor shows. The constructor hands the bean class and two value
 * descriptors to CommonBeanInfo. initProperties then trims the inherited property set and
 * registers the chart's own properties with display names, descriptions and categories. initDesc
 * sets the bean's names and its double-click action.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.RadarChart;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class RadarChartBeanInfo extends CommonBeanInfo {

    public RadarChartBeanInfo() throws IntrospectionException {
        // Registers RadarChart as the described class with the dynamic-property and style value
        // descriptors; initProperties adds matching dynamicProps and styles properties.
        super(
                RadarChart.class,
                DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
                StyleCustomizer.VALUE_DESCRIPTOR
        );
    }

    @Override
    protected void installTagDropHandler() {
        // no tag drop handling for this component
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Runs first so that the removeProp calls below act on properties the base class has
        // already registered.
        super.initProperties();

        removeProp("opaque");
        removeProp("font");
        removeProp("toolTipText");

        addProp("seriesData",
                "Series Data",
                "Contains the datapoints for each series. Each row will become a polygon on the chart",
                "Data",
                17);
        addProp("seriesConfig",
                "Series Config",
                "Contains the visual configuration for each series",
                "Appearance",
                16);
        addProp("spokeMin",
                "Spoke Min",
                "The value that corresponds to the centerpoint of the chart. The low value for each spoke.",
                "Data",
                16);
        addProp("spokeMax",
                "Spoke Max",
                "The value that corresponds to the outer edge of the chart. The high value for each spoke",
                "Data",
                16);
        addProp("borderInset",
                "Border Inset",
                "The amount of area that the chart should be inset from the component bounds.",
                "Appearance",
                4
        );
        // strokeWidth and foreground are added without the trailing numeric argument the calls
        // above pass, and foreground is shown as Spoke Color rather than a generic foreground
        // label.
        addProp("strokeWidth",
                "Spoke Width",
                "The line width for the chart's spokes and exterior ring.",
                "Appearance"
        );
        addProp("foreground",
                "Spoke Color",
                "The color to use for the chart's spokes and exterior ring.",
                "Appearance"
        );

        addCursorCode();

        // dynamicProps gets an empty description and no category, only the numeric argument.
        addProp("dynamicProps",
                "Dynamic Properties",
                "",
                8);

        addProp("styles",
                "Styles",
                "Contains the component's styles",
                "Appearance",
                5);

        addDataQuality();
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setDisplayName("Radar Chart");
        getBeanDescriptor().setName("Radar Chart");
        getBeanDescriptor().setShortDescription("A radar chart displays multivariate data series in the form of" +
                " polygons. Also known as a web chart, spider chart, or star chart.");
        // Double-clicking the component in the designer goes to an OpenBindingHandler for
        // seriesData, the property that holds the chart's data rows.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("seriesData"));
    }

    /**
     * Colour and mono requests of the same size get the same PNG, and any other icon kind yields
     * null.
     */
    @Override
    public Image getIcon(final int kind) {
        switch (kind) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.getRootIcon(getClass(),"components/radarchart16.png").getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getRootIcon(getClass(),"components/radarchart32.png").getImage();
            default:
                return null;
        }
    }
}
