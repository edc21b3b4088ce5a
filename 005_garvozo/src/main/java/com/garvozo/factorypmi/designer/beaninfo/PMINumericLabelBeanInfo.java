/*
 * Describes the numeric label component to the designer. The constructor registers the dynamic
 * property and style customizers. initProperties reflags the inherited border and colors, then
 * adds the value, number pattern, units, prefix and suffix, image, alignment and rotation
 * properties. configureTagDropHandler maps three tag properties onto value, pattern and units, so
 * one drop fills in the number, its format and its engineering units together. SwingConstants is
 * implemented so the alignment enums can name LEFT, CENTER and the others directly.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMINumericLabel;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.ImagePathEditor;
import com.garvozo.factorypmi.designer.property.editors.NumberFormatEditor;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

import javax.swing.SwingConstants;

public class PMINumericLabelBeanInfo extends CommonBeanInfo implements SwingConstants{


    public PMINumericLabelBeanInfo() {
        super(PMINumericLabel.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
                StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler dh) {
        super.configureTagDropHandler(dh);
        // The tag's Value, FormatString and EngUnit land on value, pattern and units respectively,
        // each added after the base class configuration.
        dh.addBinding(WellKnownTagProps.Value, "value");
        dh.addBinding(WellKnownTagProps.FormatString, "pattern");
        dh.addBinding(WellKnownTagProps.EngUnit, "units");
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Inherited descriptors must be built before border, foreground and background are
        // reflagged and opaque is removed.
        super.initProperties();
        setFlags("border", 16);
        setFlags("foreground", 17);
        setFlags("background", 17);
        removeProp("opaque");

        addCursorCode();

        // value is the only bound property here. pattern and units are plain properties that a tag
        // drop can still set.
        addBoundProp("value", "Value", "The numeric value of this label.",
                "Data", 16);
        
        // Appearance:
        addProp("pattern", "Number Format Pattern", "The number formatting string used to format the value.",
                "Appearance", 48, NumberFormatEditor.class);
        // opaque is removed above, and this property's description gives it the choice between a
        // drawn and a transparent background.
        addProp("fillBackground", "Fill Background", "If true, the label's background color will be drawn. " +
                "If false, it will have a transparent background.", "Appearance", 1 );
        // Data:
        addProp("units", "Units", "The engineering units to display after the number.",
                "Data", 16);
        // According to their descriptions, the display order is prefix, number, suffix, then
        // units.
        addProp("prefix", "Prefix", "A string that will be placed before the number.",
                "Data", 4);
        addProp("suffix", "Suffix", "A string that will be placed after the number, and before the units.",
                "Data", 4);

        // Registered with flag 9 and no category argument, in the same four-argument form as the
        // dynamicProps call below.
        addProp("text", "Text", "Text of this Label",
                9);

        addProp("path", "Image Path", "The relative path of the image.",
                "Appearance", 1, ImagePathEditor.class);
        addProp("disabledPath", "Disabled Image Path", "The relative path of the image to be displayed when this component is not " +
                "enabled.", "Appearance", 4, ImagePathEditor.class);

        addProp("iconTextGap", "Icon-Text Spacing", "The space (in pixels) between the icon (if any) and the text (if any)",
                "Appearance");

        // Ints pair with labels by index, for example TRAILING with Trailing. Only the two text
        // position entries pass the extra 4.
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
                new String[]{"Top", "Center", "Bottom"}, 4 );


        addRotation();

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
        // and unknown kinds return null.
        switch (kind) {
            case BeanInfo.ICON_MONO_16x16:
            case BeanInfo.ICON_COLOR_16x16:
                return IconUtil.getRootIcon(getClass(),"components/PMINumericLabel16.png").getImage();
            case BeanInfo.ICON_MONO_32x32:
            case BeanInfo.ICON_COLOR_32x32:
                return IconUtil.getRootIcon(getClass(),"components/PMINumericLabel32.png").getImage();
        }
        return null;
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Numeric Label");
        getBeanDescriptor().setDisplayName("Numeric Label");
        getBeanDescriptor().setShortDescription("A control that displays a number.");
    }

}
