/*
 * Gives the designer its description of the lightrail signal, a one- or two-light signal whose
 * light states and colours, geometry and text placement are exposed as properties. initProperties
 * starts from the inherited list plus the visual properties. It then strips enabled and the
 * standard colour and opacity properties without adding them back, and registers the
 * signal-specific entries. initDesc and getIcon supply the name and a generic icon.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMILightrailSignal;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

/**
 * BeanInfo for PMILightrailSignal.
 */
public class PMILightrailSignalBeanInfo extends CommonBeanInfo {
   
    public PMILightrailSignalBeanInfo() throws java.beans.IntrospectionException {
        super(PMILightrailSignal.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }
    
    protected void initProperties() throws IntrospectionException {
        super.initProperties();
        
        // Added before the four removals below, so a same-named entry registered by this call
        // would also be removed.
        addVisualProps();
        
        // None of these four are added back, and no foreground or background property is
        // designated for this bean.
        removeProp("enabled");
        removeProp("foreground");
        removeProp("background");
        removeProp("opaque");
        
        /*
         *  PROPERTIES
         */
        
        addEnumProp("lights", "Lights",
                "The number of lights.", "Behavior", new int[]{1, 2}, new String[]{"One", "Two"});
        
        addProp("lineWidth", "Line Width", "Controls the width of the signal outlines and stand", "Appearance");
        addProp("lightDiameter", "Light Size", "Controls the size fo the signal (diameter of the light)", "Appearance");
        addEnumProp("orientation", "Orientation", "The orientation of the light",
                "Appearance", new int[]{0, 1}, new String[]{"Left", "Right"});
        
        // Values map to labels by position: 0 Above, 1 Below, 2 Right, 3 Left. The stored number
        // for Right is therefore lower than the one for Left.
        addEnumProp("textPosition", "Text Position",
                "The position of the text relative to the signal", "Appearance", new int[]{0, 1, 2, 3},
                new String[]{"Above", "Below", "Right", "Left"});
        
        addProp("textSignalGap", "Text-Signal Gap", "The space between the label and the signal", "Appearance");
        
        // Each light's state and colour are separate bound properties in the Data category. The
        // light #2 pair is registered even when lights is set to one.
        addBoundProp("lightOneState", "Light #1 State", "The logical state of light #1", "Data");
        addBoundProp("lightTwoState", "Light #2 State", "The logical state of light #2", "Data");
        addBoundProp("lightOneColor", "Light #1 Color", "The color of light #1", "Data");
        addBoundProp("lightTwoColor", "Light #2 Color", "The color of light #2", "Data");
        
        // The label text lives in its own property; the signal-specific text settings are
        // textPosition and textSignalGap above.
        addProp("label", "Label", "A custom label to display. If empty, this signal will display its name.", "Appearance");
        
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 1);

        addDataQuality();
    }

    protected void initDesc(){
        getBeanDescriptor().setName("Lightrail Signal");
        getBeanDescriptor().setDisplayName("Lightrail Signal");
        getBeanDescriptor().setShortDescription("A one or two lamp lightrail signal.");
    }
    
    /**
     * Both sizes use the shared "element" icon instead of a component-specific image. Any icon
     * type other than the four listed returns null.
     */
    public Image getIcon(int iconType){
        switch(iconType){
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.getIcon("element", IconUtil.S_16).getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getIcon("element", IconUtil.S_32).getImage();
        }
        return null;
    }
}
