/*
 * Describes the compass component to the designer: its name and description, which inherited
 * properties are hidden, the per-value needle properties, and what a dropped tag or a double-click
 * binds to. The constructor hands the component class and two customizer descriptors to
 * CommonBeanInfo, then initDesc, configureTagDropHandler and initProperties fill in the rest, and
 * getIcon picks a named icon by size. The first value, value1, is tied together across methods: it
 * is the double-click and tag drop target, and the only value whose properties get the extra bits.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMICompass;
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

public class PMICompassBeanInfo extends CommonBeanInfo {


    public PMICompassBeanInfo() {
        super(PMICompass.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Compass");
        getBeanDescriptor().setDisplayName("Compass");
        getBeanDescriptor().setShortDescription("A compass component.");
        // Links PMICompassTermFinder, which adds the four compass point labels to this component's
        // searchable terms.
        getBeanDescriptor().setValue("term-finder-class", PMICompassTermFinder.class);
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("value1"));
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        super.configureTagDropHandler(handler);

        // A dropped tag's Value property is bound to value1, the same property the double-click
        // handler in initDesc opens.
        handler.addBinding(WellKnownTagProps.Value, "value1");
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();
        // These removals follow the superclass call, so they act on the property set it has
        // already built.
        removeProp("font");
        removeProp("opaque");
        removeProp("foreground");
        removeProp("background");

        addCursorCode();

        // Parallel arrays: the stored value is the int at the same index as the chosen name, so
        // picking "Pin" stores 3 and "Disabled" stores -1. Both arrays must keep the same length,
        // ten here.
        int[] needles = new int[]{-1, 0, 1, 2, 3, 4, 5, 6, 7, 9};
        String[] needleNames = new String[]{"Disabled", "Arrow", "Line", "Long", "Pin", "Plum", "Pointer", "Ship", "Wind", "Middle Pin"};


        // Registers four properties per value, twelve in all, named value1, value1Needle,
        // value1Color, value1OutlineColor and so on up to value3.
        for (int x = 1; x <= 3; x++) {
            // only the first value's properties get the extra preference bits
            int prefMask = x == 1 ? 16 : 0;

            // Flags combine by bitwise OR: for x == 1 this passes 1 | 16 = 17, and for x == 2 or 3
            // just 1.
            addTransientProp("value" + x, "Value " + x, "Value " + x + " for the compass."
                    , "Data", 1 | prefMask);
            // In the same way, this passes 0x100000 | 16 = 0x100010 for the first value and
            // 0x100000 for the others.
            addEnumProp("value" + x + "Needle", "Value " + x + " Needle", "The needle type for this value."
                    , "Data", needles, needleNames, 0x100000 | prefMask);

            addProp("value" + x + "Color", "Value " + x + " Color", "The main color for Value " + x + "'s needle"
                    , "Appearance", 0x100000 | prefMask);
            addProp("value" + x + "OutlineColor", "Value " + x + " Outline", "The outline color for value " + x + "s needle"
                    , "Appearance", 0x100000 | prefMask);
        }

        addProp("labelFont", "Label Font", "The font to use for the compass's labels."
                , "Appearance");

        addProp("roseColor", "Rose Color", "The background color of the rose.", "Appearance");
        addProp("roseHighlightColor", "Rose Highlight", "The highlight color of the rose.", "Appearance");
        setForegroundProperty("roseHighlightColor");

        addProp("centerColor", "Center Color", "The center color of the compass", "Appearance");
        setBackgroundProperty("centerColor");

        addProp("values", "Values", "", 8);
        addProp("needles", "Needles", "", 8);
        addProp("needleColors", "Needle Colors", "", 8);
        addProp("needleOutlineColors", "Needle Outlines", "", 8);
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles"
                , "Appearance", 5);

        addDataQuality();
    }

    @Override
    public Image getIcon(int kind) {

        // Both 16x16 kinds share one image and both 32x32 kinds share another. Any other kind
        // returns null, which the BeanInfo contract treats as no icon.
        switch (kind) {
            case BeanInfo.ICON_MONO_16x16:
            case BeanInfo.ICON_COLOR_16x16:
                return IconUtil.getIcon("compass", IconUtil.S_16).getImage();
            case BeanInfo.ICON_MONO_32x32:
            case BeanInfo.ICON_COLOR_32x32:
                return IconUtil.getIcon("compass", IconUtil.S_32).getImage();
        }
        return null;
    }
}
