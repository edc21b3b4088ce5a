/*
 * Describes the line component to the designer. initProperties drops the inherited border, font,
 * colour and opacity properties and re-adds only foreground, as the single line colour. It then
 * registers the geometry, dash, sine-wave and arrow options. initDesc names the component, and
 * getIcon picks a bundled image by size.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMILine;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

/**
 * BeanInfo for PMILine.
 */

public class PMILineBeanInfo extends CommonBeanInfo {
    
    public PMILineBeanInfo() {
        super(PMILine.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }
    
    protected void initProperties() throws IntrospectionException {
        super.initProperties();
        
        // Five inherited properties are removed, and only foreground returns, relabelled "Color".
        // A line therefore shows no background, border or font in the editor.
        removeProp("border");
        removeProp("font");
        removeProp("foreground");
        removeProp("background");
        removeProp("opaque");
        
        addCursorCode();
        
        /*
         * Properties
         */
        addProp("foreground", "Color", "Set the color of the line.", "Appearance", 1);
        // Designates the re-added foreground as the colour property; it follows the addProp so the
        // name refers to a registered entry.
        setForegroundProperty("foreground");
        addProp("lineWidth", "Line Width", "Set the width of the line in pixels.", "Appearance", 1);
        // Values 0, 1 and 2 map by position to the three labels, so 1 is "Uphill (Left-Right)".
        // Each int array and its label array must stay the same length.
        addEnumProp("lineMode", "Line Mode", "The line mode determines where in the rectangle the line is drawn.",
                    "Appearance", new int[] {0, 1, 2}, new String[] {"Horizontal/Vertical", "Uphill (Left-Right)", "Downhill (Left-Right)"}, 1);
        // Six styles pair with ints 0 to 5, and every odd value is the dashed variant of the style
        // before it: 1 is "Dashed", 3 is "Sinusoidal-Dashed" and 5 is "Loop-Dashed".
        addEnumProp("lineStyle", "Line Style", "The line style determines how the shape of the line looks",
                    "Appearance", new int[]{0, 1, 2, 3, 4, 5}, new String[]{"Plain", "Dashed", "Sinusoidal", "Sinusoidal-Dashed", "Loop", "Loop-Dashed"}, 1);
        // The pattern is held as free text; nothing in this method checks the comma-separated
        // numbers.
        addProp("strokePattern", "Dash Pattern", "Enter a string of comma-delimited numbers which indicate the "
                + "stroke pattern for a dashed line. For instance, \"3,5\" means three pixels on, five pixels off.", "Appearance");
        // sineLength and sineHeight are plain properties registered regardless of the chosen
        // lineStyle.
        addProp("sineLength", "Sine Length", "Sets the 'wavelength' of the sine wave to be drawn", "Appearance");
        addProp("sineHeight", "Sine Height", "Sets the 'amplitude' of the sine wave to be drawn", "Appearance");
        
        // Arrows are configured per end, with a flag and a size for the left/top end and another
        // pair for the right/bottom end.
        addProp("leftArrow", "Left Arrow", "Draw an arrow head on the left/top of the line?", "Appearance");
        addProp("rightArrow", "Right Arrow", "Draw an arrow head on the right/bottom of the line?", "Appearance");
        addProp("leftArrowSize", "Left Arrow Size", "The size of the left arrow, if present", "Appearance");
        addProp("rightArrowSize", "Right Arrow Size", "The size of the right arrow, if present", "Appearance");

        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 1);
        addDataQuality();
    }

    protected void initDesc(){
        getBeanDescriptor().setName("Line");
        getBeanDescriptor().setDisplayName("Line");
        getBeanDescriptor().setShortDescription("A line component, supporting dashed lines and arrows");
    }
    
    /**
     * Colour and mono requests of one size share an image, so ICON_MONO_16x16 yields Line_16.png.
     * Any other type returns null.
     */
    public Image getIcon(int iconType){
        Image image = null;
        switch(iconType){
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                image = IconUtil.getRootIcon(getClass(), "components/Line_16.png").getImage();
                break;
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                image = IconUtil.getRootIcon(getClass(), "components/Line_32.png").getImage();
                break;
        }
        return image;
    }
}
