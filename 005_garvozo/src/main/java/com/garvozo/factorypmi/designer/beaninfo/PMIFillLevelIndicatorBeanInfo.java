/*
 * Describes the level indicator component to the designer: which properties it shows, its tag drop
 * binding, double-click behaviour and icons. The annotation drops the enabled property.
 * initProperties removes the inherited opaque, foreground and background entries, then re-adds
 * foreground and background under new labels and marks them as the component's foreground and
 * background. Dropping a tag binds the tag's value to value, and double-clicking opens the binding
 * editor for value.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIFillLevelIndicator;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

@PropertyAmendments(
    removals = @PropRemoved("enabled"),
    renames = {}
)
public class PMIFillLevelIndicatorBeanInfo extends CommonBeanInfo {
    public PMIFillLevelIndicatorBeanInfo() {
        super(PMIFillLevelIndicator.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // foreground and background are removed here so they can be re-added further down with
        // this component's own labels, category and flags.
        removeProp("opaque");
        removeProp("foreground");
        removeProp("background");

        addCursorCode();
        addProp("value", "Value", "Numeric value of tank's level", "Data", 17);
        addProp("capacity", "Capacity", "Total capacity of tank", "Data", 17);
        addProp("units", "Units", "Units of measure for tank contents", "Appearance");
        addProp("showValue", "Show Value", "Show numeric value, capacity, and units?", "Appearance");
        addProp("showPercent", "Show Percentage", "Show percentage of tank filled?", "Appearance");
        addProp("valueFormat", "Value Format", "Format string used for the value", "Appearance");
        addProp("percentFormat", "Percent Format", "Format string used for the percentage", "Appearance");
        // Orientation codes pair with labels by position: 0 Bottom to Top, 1 Left to Right, 2 Top
        // to Bottom, 3 Right to Left.
        addEnumProp("orientation", "Orientation", "Determines which way the level \"grows\" for an increase in value", "Appearance",
                new int[] { 0, 1, 2, 3 },
                new String[] { "Bottom to Top", "Left to Right", "Top to Bottom", "Right to Left" },
                16);
        addProp("foreground", "Filled Color", "Set the color of filled portion.", "Appearance", 16);
        addProp("background", "Background Color", "The color of the background.", "Appearance", 16);
        // These calls mark which properties act as the component's foreground and background, and
        // they come after the addProp calls that define those properties.
        setForegroundProperty("foreground");
        setBackgroundProperty("background");

        addProp("gradient", "Gradient", "Draw level as 3D gradient?.", "Appearance");
        addProp("waves", "Liquid Waves", "Draw liquid 'waves'?", "Appearance");
        addProp("waveLength", "Wave Length", "The length of each 'wave'", "Appearance", 4);
        addProp("waveHeight", "Wave Height", "The height of each 'wave'", "Appearance", 4);

        addProp("fontColor", "Font Color", "", "Appearance");
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
        addDataQuality();
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        // super runs first so the inherited drop bindings stay in place; the tag's Value property
        // is then bound to value.
        super.configureTagDropHandler(handler);

        handler.addBinding(WellKnownTagProps.Value, "value");
    }

    protected void initDesc() {
        getBeanDescriptor().setDisplayName("Level Indicator");
        getBeanDescriptor().setName("Level Indicator");
        getBeanDescriptor().setShortDescription(
                "A component that visially displays how full a something is. Good for behind tank cutaways.");

        // The double-click handler targets value, the same property that a dropped tag binds.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("value"));
    }

    @Override
    public Image getIcon(int kind) {
        // Icons load from resources located relative to this class. Color and mono share one file
        // per size, and other kinds get null.
        switch (kind) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.getRootIcon(this.getClass(), "components/PMILevelIndicator16.png").getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getRootIcon(this.getClass(), "components/PMILevelIndicator32.png").getImage();
            default:
                return null;
        }
    }

}
