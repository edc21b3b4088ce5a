/*
 * Describes the pipe joint component to the designer, with the same structure as the pipe segment
 * description. Inherited Swing appearance properties are hidden, fill and outline colors are
 * added, and one boolean per side marks an outlet there. initDesc sets the names, and getIcon
 * loads the joint images by size.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIPipeJoint;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMIPipeJointBeanInfo  extends CommonBeanInfo
{
    public PMIPipeJointBeanInfo()
    {
        super(PMIPipeJoint.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException
    {
        super.initProperties();
        
        // These Swing properties stay hidden. mainColor and secondaryColor are handed the
        // foreground and background roles through the setters below instead.
        removeProp("background");
        removeProp("foreground");
        removeProp("font");
        removeProp("opaque");
        
        
        addCursorCode();
        
        // The order matters: each color is added before its name is given to setForegroundProperty
        // or setBackgroundProperty.
        addProp("mainColor", "Center Fill", "The center of the fill gradient", "Appearance", 17);
        setForegroundProperty("mainColor");
        addProp("secondaryColor", "Edge Fill", "The edge of the fill gradient.", "Appearance", 17);
        setBackgroundProperty("secondaryColor");
        addProp("outlineColor", "Outline Color", "The color of the outline border", "Appearance", 17);
        
        // The four side flags are declared independently; nothing in this description ties them
        // together, so any mix of outlets can be configured.
        addProp("top", "Top?", "Joint has an outlet at the top?", "Appearance", 16);
        addProp("right", "Right?", "Joint has an outlet at the right?", "Appearance", 16);
        addProp("bottom", "Bottom?", "Joint has an outlet at the bottom?", "Appearance", 16);
        addProp("left", "Left?", "Joint has an outlet at the left?", "Appearance", 16);
        
        
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
        addDataQuality();
    }
    
    @Override
    protected void initDesc()
    {
        getBeanDescriptor().setDisplayName("Pipe Joint");
        getBeanDescriptor().setName("Pipe Joint");
        getBeanDescriptor().setShortDescription("Pipe Joint");
    }
    
    @Override
    public Image getIcon(int iconType)
    {
        // The 16 and 32 pixel requests, color or mono, each map to one joint image. Other icon
        // types return null.
        switch (iconType)
        {
        case BeanInfo.ICON_COLOR_16x16:
        case BeanInfo.ICON_MONO_16x16:
            return IconUtil.getRootIcon(getClass(), "components/joint16.png").getImage();
        case BeanInfo.ICON_COLOR_32x32:
        case BeanInfo.ICON_MONO_32x32:
            return IconUtil.getRootIcon(getClass(), "components/joint32.png").getImage();
        default:
            return null;
        }
    }
}
