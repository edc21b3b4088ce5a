/*
 * Describes the multi-state indicator component to the designer. It keeps most inherited
 * properties but adjusts the flags on colors and border, and it adds state, text, image path and
 * alignment properties. It also binds a dropped tag's value to state. The constructor names the
 * Style Customizer for double-click, and the base class calls initProperties,
 * configureTagDropHandler and initDesc to build the rest. Implementing SwingConstants lets the
 * alignment enums use LEFT, CENTER and the others unqualified.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIMultiStateIndicator;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.ImagePathEditor;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

import javax.swing.SwingConstants;

public class PMIMultiStateIndicatorBeanInfo extends CommonBeanInfo implements SwingConstants {

    public PMIMultiStateIndicatorBeanInfo() {
        super(PMIMultiStateIndicator.class, StyleCustomizer.VALUE_DESCRIPTOR,
            DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
        // The double-click customizer is named by a string literal here, whereas the N-state
        // button takes the name from its customizer's value descriptor.
        getBeanDescriptor().setValue("dbl-click-customizer", "Style Customizer");
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Runs first so that removeProp and setFlags below operate on the inherited descriptors it
        // creates.
        super.initProperties();
        removeProp("opaque");
        // Foreground and background stay but are passed flag value 17, and border gets 16. Only
        // opaque is removed.
        setFlags("foreground", 17);
        setFlags("background", 17);
        setFlags("border", 16);


        addCursorCode();

        // Both state and text are bound Data properties. state is also the target of tag drops in
        // configureTagDropHandler.
        addBoundProp("state", "State", "The current state of the component.", "Data",
                16);
        addBoundProp("text", "Text", "Text of this Label", "Data", 16);

        // Both image paths use ImagePathEditor. The disabled path is passed flag 4, where the
        // normal path gets 1.
        addProp("path", "Image Path", "The relative path of the image.", "Appearance",
                1, ImagePathEditor.class);
        addProp("disabledPath", "Disabled Image Path", "The relative path of the image to be displayed when this component is not " +
                "enabled.", "Appearance", 4, ImagePathEditor.class);
        addProp("iconTextGap", "Icon-Text Spacing", "The space (in pixels) between the icon (if any) and the text (if any)",
                "Appearance");
        // Each int constant pairs with the label at the same index, for example LEFT with Left.
        // The two text position entries take an extra argument of 4 that the alignments omit.
        addEnumProp("horizontalAlignment", "Horizontal Alignment", "Determines the alignment of the label's contents along " +
                "the X axis", "Layout", new int[]{LEFT, CENTER, RIGHT, LEADING, TRAILING},
                new String[]{"Left", "Center", "Right", "Leading", "Trailing"});
        addEnumProp("horizontalTextPosition", "Horizontal Text Position",
                "Determines the horizontal position of the " +
                        "label's text, relative to its image", "Layout",
                new int[]{LEFT, CENTER, RIGHT, LEADING, TRAILING},
                new String[]{"Left", "Center", "Right", "Leading", "Trailing"}, 4);
        addEnumProp("verticalAlignment", "Vertical Alignment",
                "Determines the alignment of the label's contents along the Y axis",
                "Layout", new int[]{TOP, CENTER, BOTTOM}, 
                new String[]{"Top", "Center", "Bottom"});
        addEnumProp("verticalTextPosition", "Vertical Text Position",
                "Determines the vertical position of the label's text, relative to its image",
                "Layout", new int[]{TOP, CENTER, BOTTOM}, 
                new String[]{"Top", "Center", "Bottom"}, 4);


        addProp("dynamicProps", "Dynamic Properties", "", 8);

        // STYLE
        addProp("styles", "Styles",
                "Contains the component's styles",
                "Appearance", 5);

        addDataQuality();
    }

    @Override
    public Image getIcon(int kind) {
        // Mono and color requests of the same size share one PNG loaded relative to this class,
        // and any other kind returns null.
        switch (kind) {
            case BeanInfo.ICON_MONO_16x16:
            case BeanInfo.ICON_COLOR_16x16:
                return IconUtil.getRootIcon(getClass(),"components/PMIMultiStateIndicator16.png").getImage();
            case BeanInfo.ICON_MONO_32x32:
            case BeanInfo.ICON_COLOR_32x32:
                return IconUtil.getRootIcon(getClass(),"components/PMIMultiStateIndicator32.png").getImage();
        }
        return null;
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler dh) {
        super.configureTagDropHandler(dh);
        // A tag dropped onto the component binds its Value to state, added after whatever the base
        // configuration sets up.
        dh.addBinding(WellKnownTagProps.Value, "state");
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Multi-State Indicator");
        getBeanDescriptor().setDisplayName("Multi-State Indicator");
        getBeanDescriptor().setShortDescription("A control that displays a state such as on/off.");
    }

}
