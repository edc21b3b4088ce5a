/*
 * Describes the rectangle shape component to the designer. The base properties are built and
 * rotation is added. Six inherited properties are then removed, and foreground and background are
 * re-added as the edge and fill colors. Fill, per-edge line widths, rounding, gradient settings,
 * and a manual size override follow. initDesc names the component, and getIcon returns a shared
 * rectangle icon at 16 or 32 pixels.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIRectangle;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIRectangleBeanInfo extends CommonBeanInfo
{
    public PMIRectangleBeanInfo() throws IntrospectionException
    {
        super(PMIRectangle.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException
    {
        super.initProperties();
        
        // addRotation runs before the removals here, while in the polygon description it comes
        // after the gradient properties.
        addRotation();
        
        // border, enabled, font and opaque stay hidden. foreground and background are re-added
        // below under rectangle-specific labels and descriptions.
        removeProp("border");
        removeProp("enabled");
        removeProp("font");
        removeProp("foreground");
        removeProp("background");
        removeProp("opaque");
        
        addCursorCode();
        
        addProp("foreground", "Foreground Color", "The color of the sides of this rectangle.", "Appearance", 17);
        addProp("background", "Background Color", "The color of the fill of this rectangle.", "Appearance", 17);
        
        addProp("drawFill", "Draw Fill", "If true, the rectangle will be filled with the background color or a gradient.", "Appearance", 16);
        // Each edge has its own width property, so the four edges can differ. The roundingRadius
        // description ties rounding to all four being equal.
        addProp("northLineWidth", "North Edge Line Width", "The line width of the north edge of the rectangle, if drawn.", "Appearance", 16);
        addProp("eastLineWidth", "East Edge Line Width", "The line width of the east edge of the rectangle, if drawn.", "Appearance", 16);
        addProp("southLineWidth", "South Edge Line Width", "The line width of the south edge of the rectangle, if drawn.", "Appearance", 16);
        addProp("westLineWidth", "West Edge Line Width", "The line width of the west edge of the rectangle, if drawn.", "Appearance", 16);
        addProp("roundingRadius", "Rounding Radius", "If non-zero, and if all edges have the same width, this rectangle will be rounded with the given radius.", "Appearance");
        // Choosing Off stores 0, North-South stores 1, and East-West stores 2.
        addEnumProp("gradientType", "Gradient Type", "The gradient type", "Appearance", new int[] { 0, 1, 2 }, new String[] { "Off", "North-South", "East-West" },
            16);
        // The values are listed out of numeric order: Round stores 1 and Slope stores 0. Swapping
        // either array alone would change what each label saves.
        addEnumProp("gradientStyle", "Gradient Style", "The gradient style", "Appearance", new int[] { 1, 0 }, new String[] { "Round", "Slope" },
            16);
        // Unlike the polygon's gradientColor, which is added with flag 1, this one uses 17.
        addProp("gradientColor", "Gradient Color", "The color to mix with the background color to make the gradient.", "Appearance", 17);

        // The three override properties are grouped under Layout with no flag argument. The width
        // and height entries have empty descriptions.
        addProp("overrideSize", "Override Size?", "Check this to manually set the size of the rectangle. Usefull for rotating", "Layout");
        addProp("overrideWidth", "Overridden Width", "", "Layout");
        addProp("overrideHeight", "Overridden Height", "", "Layout");

        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
        addDataQuality();
    }
    
    @Override
    protected void initDesc()
    {
        getBeanDescriptor().setName("Rectangle");
        getBeanDescriptor().setDisplayName("Rectangle");
        getBeanDescriptor().setShortDescription("Displays a rectangle.");
    }
    
    @Override
    public Image getIcon(int iconType)
    {
        switch (iconType)
        {
        case BeanInfo.ICON_COLOR_16x16:
        case BeanInfo.ICON_MONO_16x16:
            // Uses the named shape_rectangle icon through IconUtil.getIcon with a size constant.
            // Any icon type other than the four BeanInfo constants returns null.
            return IconUtil.getIcon("shape_rectangle", IconUtil.S_16).getImage();
        case BeanInfo.ICON_COLOR_32x32:
        case BeanInfo.ICON_MONO_32x32:
            return IconUtil.getIcon("shape_rectangle", IconUtil.S_32).getImage();
        default:
            return null;
        }
    }
}
