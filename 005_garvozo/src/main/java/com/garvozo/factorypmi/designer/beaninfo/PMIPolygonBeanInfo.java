/*
 * Describes the polygon/star shape component to the designer. After the base properties are built,
 * four inherited ones are removed. Foreground and background are then re-added under
 * shape-specific labels, followed by shape, outline, label and gradient settings, rotation, and
 * the shared dynamic properties, styles and data quality entries. initDesc names the component,
 * and getIcon returns a shared triangle icon for both supported sizes.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIPolygon;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.RotationEditor;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIPolygonBeanInfo extends CommonBeanInfo
{
    public PMIPolygonBeanInfo()
    {
        super(PMIPolygon.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException
    {
        super.initProperties();
        
        // foreground and background are removed here and added again below. This lets them appear
        // as Outline Color and Fill Color. enabled and opaque are removed and not re-added.
        removeProp("enabled");
        removeProp("foreground");
        removeProp("background");
        removeProp("opaque");
        
        addCursorCode();
        
        // Re-adding under the same property names keeps the underlying foreground and background
        // bean properties, with only the label, description and flags changed.
        addProp("foreground", "Outline Color", "The color of polygon/star outline.", "Appearance", 17);
        addProp("background", "Fill Color", "The fill color for the polygon/star", "Appearance", 17);
        // gradientColor uses flag argument 1, while the two color properties above use 17.
        addProp("gradientColor", "Gradient Color", "The color to mix with the fill color to make the gradient.", "Appearance", 1);
        // textColor and strokePattern are added without a flag argument, unlike their neighbors.
        addProp("textColor", "Label Color", "The color of the text in the polygon/star, if any.", "Appearance");
        addProp("vertices", "Vertices", "The number of vertices (corners) for the polygon/star", "Appearance", 17);
        
        addProp("star", "Star?", "If true, the shape will be a star. Otherwise, the shape will be a polygon", "Appearance", 17);
        addProp("spokeRatio", "Spoke Ratio", "The ratio of the star's inner spoke vertices' radii compared to the outer ones", "Appearance", 16);
        addProp("fill", "Fill?", "If true, the polygon/star will be filled in", "Appearance", 16);
        addProp("outline", "Outline?", "If true, an outline will be drawn around the polygon/star", "Appearance", 16);
        addProp("label", "Label", "You may display some text in the middle of your polygon/star", "Appearance", 16);
        
        addProp("lineWidth", "Line Width", "Set the width of the outline in pixels.", "Appearance", 17);
        // The two arrays are parallel: choosing the label at index i stores the value at index i.
        // Picking Dashed stores 1, and Plain stores 0. The last argument, 1, is a flag like those
        // passed to addProp.
        addEnumProp("lineStyle", "Line Style", "The line style determines how the shape of the line looks", "Appearance", 
                new int[] {0, 1},
                new String[] {"Plain", "Dashed"},
                1);
        addProp("strokePattern", "Dash Pattern", "Enter a string of comma-delimited numbers which indicate the stroke " +
                "pattern for a dashed outline. For instance, \"3,5\" means three pixels on, five pixels off.",
                "Appearance");

        // Same parallel mapping as lineStyle: None stores 0, Linear stores 1, and Spherical stores
        // 2. No flag argument follows the arrays.
        addEnumProp("gradientType", "Gradient Type", "The type gradient of gradient to use to fill the polygon/star", "Appearance", 
            new int[] { 0, 1, 2 },
            new String[] { "None", "Linear", "Spherical" });
        addProp("gradientLength", "Gradient Length", "This is multiplied by the radius to use to determine gradient length.", "Appearance", 4);
        
        // gradientAngle is the only property in this description given an explicit editor class,
        // RotationEditor. It shares flag 4 with gradientLength and gradientRepeat.
        addProp("gradientAngle", "Gradient Angle", "The starting angle for linear gradients", "Appearance", 4, RotationEditor.class);
        addProp("gradientRepeat", "Gradient Cyclic?", "If true, the linear gradient will repeat", "Appearance", 4);
        // addRotation comes after the gradient properties and before the shared trailing entries
        // that every description here ends with.
        addRotation();
    
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
        addDataQuality();
    }
    
    @Override
    protected void initDesc()
    {
        getBeanDescriptor().setName("Polygon");
        getBeanDescriptor().setDisplayName("Polygon");
        getBeanDescriptor().setShortDescription("An n-sided polygon or star");
    }
    
    @Override
    public Image getIcon(int iconType)
    {
        // The image comes from a named icon through IconUtil.getIcon with a size constant, not
        // from a resource path next to the class as in the pipe descriptions. Unsupported icon
        // types return null.
        switch (iconType)
        {
        case BeanInfo.ICON_COLOR_16x16:
        case BeanInfo.ICON_MONO_16x16:
            return IconUtil.getIcon("shape_triangle", IconUtil.S_16).getImage();
        case BeanInfo.ICON_COLOR_32x32:
        case BeanInfo.ICON_MONO_32x32:
            return IconUtil.getIcon("shape_triangle", IconUtil.S_32).getImage();
        default:
            return null;
        }
    }
}
