/*
 * Describes an older timer-style momentary button to the designer: its property list with names,
 * categories and editors, palette icons, script-visible events, tag drop binding and descriptor
 * text. It holds a single value property instead of separate control and indicator bindings. Each
 * overridden init hook except initDesc first calls the superclass version, so its changes apply on
 * top of the inherited entries.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIMomentaryButton;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.ImagePathEditor;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.awt.event.ActionListener;
import java.beans.IntrospectionException;

import javax.swing.AbstractButton;
import javax.swing.SwingConstants;

/**
 * Marked deprecated; new screens use the variant with separate control and indicator values.
 */
@Deprecated
public class PMIMomentaryButtonBeanInfo extends CommonBeanInfo
        implements SwingConstants {

    /**
     * Registers the component class with the dynamic-property and style customizer descriptors,
     * which correspond to the dynamicProps and styles properties added later.
     */
    public PMIMomentaryButtonBeanInfo() {
        super(PMIMomentaryButton.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
                StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Runs first so the inherited entries exist before three of them are removed and
        // redefined.
        super.initProperties();

        removeProp("background");
        removeProp("opaque");
        removeProp("border");
        // Border is removed and re-added under the same name, only to swap in this description and
        // category.
        addProp("border", "Border", "The border surrounding this component. NOTE that the border is unaffected by rotation.", "Common");

        addTransientProp("background", "Background", "", 8);
        addProp("buttonBG", "Background Color", "", "Appearance");
        // Opaque is likewise re-added in the Common category with its own description.
        addProp("opaque", "Opaque", "Is this button completely opaque? Most aren't, so this should usually be false.", "Common");
        addProp("contentAreaFilled", "Fill Area?", "Controls whether or not this button's internal area is filled", "Appearance");
        addProp("rolloverEnabled", "Rollover?",
                "If true, the button may indicate that the mouse is hovering over it.", "Appearance");

        addProp("text", "Text", "Text of this component", "Appearance", 1);
        addProp("mnemonicChar", "Mnemonic", "A single letter that will activate the button using 'ALT-<i>mnemonic</i>'.", "Behavior");

        // Behavior
        addProp("value", "Value", "The current value of the momentary button.", "Data", 1);
        // On and off values set what the value property holds while the button is pressed and
        // while it is not.
        addProp("onValue", "On Value", "The value that this button will be when it is pressed", "Behavior");
        addProp("offValue", "Off Value", "The value that this button will be when it is not pressed", "Behavior");
        // The on time is given in milliseconds.
        addProp("onTime", "On Time", "When pressed, the time (in ms) that this button will have its on value.", "Behavior");
        // With auto false, the momentary behavior runs only when an event script calls start().
        addProp("auto", "Automatic", "If false, the momentary behavior of this button will only occur<br>if the <code>start()</code> function is called from an event script.", "Behavior");

        addProp("path", "Image Path", "The relative path of the image.", "Appearance", 1, ImagePathEditor.class);
        addProp("disabledPath", "Disabled Image Path",
                "The relative path of the image to be displayed when this " + "component is not enabled.", "Appearance", 0, ImagePathEditor.class);
        addProp("iconTextGap", "Icon-Text Spacing", "The space (in pixels) between the icon (if any) and the text " + "(if any)", "Appearance");
        // Margin is exposed here but is absent from the newer button's list.
        addProp("margin", "Margin", "The space between a button's text and its borders.", "Layout");

        // Alignment ints are SwingConstants values: 2, 0, 4, 10, 11 for LEFT, CENTER, RIGHT,
        // LEADING and TRAILING, and 1, 0, 3 for TOP, CENTER and BOTTOM, paired by position with
        // the labels.
        addEnumProp("horizontalAlignment", "Horizontal Alignment", "The horizontal alignment of the button's contents (text and/or image)", "Layout", new int[]{
                2, 0, 4, 10, 11}, new String[]{"Left", "Center", "Right", "Leading", "Trailing"});

        addEnumProp("horizontalTextPosition", "Horizontal Text Position", "The horizontal position of the button's text relative to its image", "Layout", new int[]{
                2, 0, 4, 10, 11}, new String[]{"Left", "Center", "Right", "Leading", "Trailing"});

        addEnumProp("verticalAlignment", "Vertical Alignment", "The vertical alignment of the button's contents (text and/or image)", "Layout", new int[]{
                1, 0, 3}, new String[]{"Top", "Center", "Bottom"});

        addEnumProp("verticalTextPosition", "Vertical Text Position", "The vertical position of the button's text relative to its image", "Layout", new int[]{
                1, 0, 3}, new String[]{"Top", "Center", "Bottom"});


        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 1);

        // Data quality support is added after every other property.
        addDataQuality();
    }

    /**
     * Kinds 1 and 3 are the java.beans.BeanInfo 16x16 color and mono icons, 2 and 4 the 32x32
     * ones; any other kind gets null.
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
                return null;
        }
    }

    protected void configureTagDropHandler(DefaultTagDropHandler dropHandler) {
        super.configureTagDropHandler(dropHandler);

        // A dropped tag binds its Value only to the single value property; TagProp.Value is cast
        // to Property to match this addBinding overload.
        dropHandler.addBinding((Property) TagProp.Value, "value", false);
    }

    @Override
    protected void initEventSets() throws IntrospectionException {
        super.initEventSets();
        // Input event sets are added for this bean, followed by the AbstractButton action event
        // for actionPerformed scripts.
        addInputEventSets(this);

        addEventSet(AbstractButton.class, "action", ActionListener.class, "actionPerformed");
    }

    @Override
    protected void initDesc() {
        // Shown in the designer as "Timer Button", not under the class name.
        getBeanDescriptor().setName("Timer Button");
        getBeanDescriptor().setDisplayName("Timer Button");
        getBeanDescriptor().setShortDescription("A button that holds a value after being pressed for some time.");
    }
}
