/*
 * Describes the momentary button component to the designer: which properties it shows, under which
 * names, categories and editors, plus its palette icons, the events scripts can handle, how a
 * dropped tag is bound and how in-place text editing reaches the button. Each overridden init hook
 * except initDesc first calls the superclass version, so its removals and additions act on the
 * inherited entries.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIMomentaryButton2;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.ImagePathEditor;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.InPlaceEditHandler;

import java.awt.Image;
import java.awt.event.ActionListener;
import java.beans.IntrospectionException;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Implementing SwingConstants adds only constants; the alignment choices below spell those
 * constants out as raw ints.
 */
public class PMIMomentaryButton2BeanInfo extends CommonBeanInfo
        implements SwingConstants {

    public PMIMomentaryButton2BeanInfo() {
        // Passes the component class with the value descriptors of the dynamic-property and style
        // customizers; these correspond to the dynamicProps and styles properties added at the end
        // of initProperties.
        super(PMIMomentaryButton2.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
                StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException {
        // Must run first so the inherited properties exist when removeProp drops some of them.
        super.initProperties();

        // Background, opaque and border are removed from the inherited list; border comes back as
        // innerBorder under the display name "Border", so the designer edits innerBorder rather
        // than the component's own border.
        removeProp("background");
        removeProp("opaque");
        removeProp("border");
        addProp("innerBorder", "Border", "The border surrounding this component.", "Common");

        addCursorCode();
        // Background is re-added only as a transient property, while buttonBG is the visible
        // "Background Color" and is registered as the background property.
        addTransientProp("background", "Background", "", 8);
        addProp("buttonBG", "Background Color", "", "Appearance");
        setBackgroundProperty("buttonBG");

        addProp("contentAreaFilled", "Fill Area?", "Controls whether or not this button's internal area is filled", "Appearance");
        addProp("rolloverEnabled", "Rollover?",
                "If true, the button may indicate that the mouse is hovering over it.", "Appearance");

        addProp("text", "Text", "Text of this component", "Appearance", 1);
        addProp("mnemonicChar", "Mnemonic", "A single letter that will activate the button using 'ALT-<i>mnemonic</i>'.", "Behavior");

        // Behavior
        addBoundProp("controlValue", "Control Value", "Bind this to the tag that you want to control. (Typically, this is bound to the same location as <i>Indicator Value</i>)", "Data");
        // Control and indicator values are separate bound properties, so the written tag and the
        // displayed state can differ; the tag drop handler below binds both at once.
        addBoundProp("indicatorValue", "Indicator Value", "Bind this to the tag that indicates the current state of the control value. (Typically, this is bound to the same location as <i>Control Value</i>)", "Data");
        addProp("onValue", "On Value", "The value that will be written to the Control Value on mouse-down.", "Behavior");
        addProp("offValue", "Off Value", "The value that will be written to the Control Value on mouse-up", "Behavior");
        addProp("onTime", "Min Hold Time", "The minimum amount of time to keep the control value at the "
                + "\"On Value\"", "Behavior");
        addProp("maxOnTime", "Max Hold Time", "The maximum amount of time to keep the control value at the "
                + "\"On Value\"", "Behavior");
        addProp("active", "IsActive", "A flag that is set when Indicator Value = On Value", "Behavior", 8);

        // Appearance
        addProp("indicatorWidth", "Indicator Width", "The width of the indication border that shows whether or "
                + "not the indicator value is currently set.", "Appearance");
        addProp("onColor", "On Color", "The color of the indicator border when the indicator value is on.",
                "Appearance");
        addProp("offColor", "Off Color", "The color of the indicator border when the indicator value is off",
                "Appearance");

        addProp("path", "Image Path", "The relative path of the image.", "Appearance", 1, ImagePathEditor.class);
        addProp("disabledPath", "Disabled Image Path",
                "The relative path of the image to be displayed when this " + "component is not enabled.", "Appearance", 0, ImagePathEditor.class);
        addProp("iconTextGap", "Icon-Text Spacing", "The space (in pixels) between the icon (if any) and the text " + "(if any)", "Appearance");

        // Layout
        addEnumProp("horizontalAlignment", "Horizontal Alignment", "The horizontal alignment of the button's contents (text and/or image)", "Layout", new int[]{
                2, 0, 4, 10, 11}, new String[]{"Left", "Center", "Right", "Leading", "Trailing"});

        // The ints 2, 0, 4, 10, 11 are SwingConstants LEFT, CENTER, RIGHT, LEADING and TRAILING,
        // paired by position with the labels; horizontal alignment above uses the same pairs.
        addEnumProp("horizontalTextPosition", "Horizontal Text Position", "The horizontal position of the button's text relative to its image", "Layout", new int[]{
                2, 0, 4, 10, 11}, new String[]{"Left", "Center", "Right", "Leading", "Trailing"});

        // The ints 1, 0, 3 are SwingConstants TOP, CENTER and BOTTOM, paired by position with the
        // labels.
        addEnumProp("verticalAlignment", "Vertical Alignment", "The vertical alignment of the button's contents (text and/or image)", "Layout", new int[]{
                1, 0, 3}, new String[]{"Top", "Center", "Bottom"});

        addEnumProp("verticalTextPosition", "Vertical Text Position", "The vertical position of the button's text relative to its image", "Layout", new int[]{
                1, 0, 3}, new String[]{"Top", "Center", "Bottom"});


        // These two properties pair with the customizer descriptors handed to the constructor.
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 1);

        addDataQuality();
    }

    /**
     * Kinds follow java.beans.BeanInfo: 1 and 3 are the 16x16 color and mono icons, 2 and 4 the
     * 32x32 ones, so color and mono requests get the same image.
     */
    public Image getIcon(int kind) {
        switch (kind) {
            case 1:
            case 3:
                return IconUtil.getRootIcon(getClass(), "components/MomentaryButton_16.png").getImage();
            case 2:
            case 4:
                return IconUtil.getRootIcon(getClass(), "components/MomentaryButton_32.png").getImage();
            default:
                // Returning null tells the caller that no icon exists for an unknown kind.
                return null;
        }
    }

    protected void configureTagDropHandler(DefaultTagDropHandler dropHandler) {
        super.configureTagDropHandler(dropHandler);

        // Dropping a tag onto the button binds its Value to both controlValue and indicatorValue
        // in one step, with different boolean flags for the two.
        dropHandler.addBinding(WellKnownTagProps.Value, new DefaultTagDropHandler.MultiBindConfiguration(
                dropHandler.createBasicBindConfig("controlValue", false),
                dropHandler.createBasicBindConfig("indicatorValue", true)));
    }

    protected void initEventSets() throws IntrospectionException {
        super.initEventSets();
        // Adds the standard input event sets for this bean on top of the inherited ones.
        addInputEventSets(this);

        // Exposes the AbstractButton action event so scripts can handle actionPerformed.
        addEventSet(AbstractButton.class, "action", ActionListener.class, "actionPerformed");
    }

    protected void initDesc() {
        // Name and display name are both "Momentary Button".
        getBeanDescriptor().setName("Momentary Button");
        getBeanDescriptor().setDisplayName("Momentary Button");
        getBeanDescriptor().setShortDescription("A momentary pushbutton control.");
        // The in-place edit handler casts each component to PMIMomentaryButton2, so it assumes it
        // is only attached to that component; any other component type would throw
        // ClassCastException.
        getBeanDescriptor().setValue("edit-click-handler", new InPlaceEditHandler() {
            protected int getHorizontalAlignment(JComponent c) {
                return ((PMIMomentaryButton2) c).getHorizontalAlignment();
            }

            protected void setText(JComponent c, String text) {
                ((PMIMomentaryButton2) c).setText(text);
            }

            protected String getText(JComponent c) {
                return ((PMIMomentaryButton2) c).getText();
            }
        });
    }
}
