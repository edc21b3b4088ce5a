/*
 * Describes the pipe segment component to the designer: which inherited properties are hidden,
 * which of its own properties are listed and under what labels and categories, its names, and its
 * icons. The constructor passes the component class and the dynamic-property and style customizer
 * descriptors to CommonBeanInfo. The overrides then adjust what the base class provides. In
 * initProperties, super.initProperties runs first and every removal and addition follows it.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIPipe;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIPipeBeanInfo extends CommonBeanInfo
{
    public PMIPipeBeanInfo() throws IntrospectionException
    {
        super(PMIPipe.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException
    {
        super.initProperties();
        
        // The four Swing appearance properties are hidden, and none is re-added. Instead, the
        // gradient colors are given the foreground and background roles through
        // setForegroundProperty and setBackgroundProperty below.
        removeProp("background");
        removeProp("foreground");
        removeProp("font");
        removeProp("opaque");
        
        
        addCursorCode();
        
        addProp("mainColor", "Center Fill", "The center of the fill gradient", "Appearance", 17);
        // Each color is added by addProp before its name is passed to the setter, and
        // secondaryColor follows the same add-then-set order for the background.
        setForegroundProperty("mainColor");
        addProp("secondaryColor", "Edge Fill", "The edge of the fill gradient.", "Appearance", 17);
        setBackgroundProperty("secondaryColor");
        addProp("outlineColor", "Outline Color", "The color of the outline border", "Appearance", 17);
        
        // Each end has its own top, cap and bottom flag, so the two ends are set independently;
        // nothing here links end 1 to end 2.
        addProp("end1Top", "End 1 Top?", "Draw the border at end #1's top?", "Appearance", 16);
        addProp("end1Cap", "End 1 Cap?", "Draw the border at end #1's cap?", "Appearance", 16);
        addProp("end1Bottom", "End 1 Bottom?", "Draw the border at end #1's bottom?", "Appearance", 16);
        addProp("end2Top", "End 2 Top?", "Draw the border at end #2's top?", "Appearance", 16);
        addProp("end2Cap", "End 2 Cap?", "Draw the border at end #2's cap?", "Appearance", 16);
        addProp("end2Bottom", "End 2 Bottom?", "Draw the border at end #2's bottom?", "Appearance", 16);
        
        // dynamicProps passes an empty description and no category argument, unlike styles on the
        // next line.
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
        addDataQuality();
    }
    
    @Override
    protected void initDesc()
    {
        getBeanDescriptor().setDisplayName("Pipe Segment");
        getBeanDescriptor().setName("Pipe Segment");
        getBeanDescriptor().setShortDescription("Pipe Segment");
    }
    
    @Override
    public Image getIcon(int iconType)
    {
        // Color and mono requests of the same size share one image. Any int other than the four
        // BeanInfo icon constants falls to default and returns null.
        switch (iconType)
        {
        case BeanInfo.ICON_COLOR_16x16:
        case BeanInfo.ICON_MONO_16x16:
            return IconUtil.getRootIcon(getClass(), "components/pipe16.png").getImage();
        case BeanInfo.ICON_COLOR_32x32:
        case BeanInfo.ICON_MONO_32x32:
            return IconUtil.getRootIcon(getClass(), "components/pipe32.png").getImage();
        default:
            return null;
        }
    }
}
