/*
 * Describes the toggle button to the designer as a JavaBean. initProperties replaces the inherited
 * background and opaque entries with button-specific ones, then adds the look, state and image
 * path properties. A dropped tag drives the selected state and labels the button. initEventSets
 * adds action and item events, and initDesc installs an in-place text editor that reads and writes
 * the label.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIToggleButton;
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
import java.awt.event.ItemListener;
import java.beans.IntrospectionException;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

public class PMIToggleButtonBeanInfo extends CommonBeanInfo {

    public PMIToggleButtonBeanInfo() {
        super(PMIToggleButton.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
            StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // Removing these after super.initProperties() lets both names be registered again below
        // with new settings.
        removeProp("background");
        removeProp("opaque");

        addCursorCode();

        addTransientProp("background", "Background", "", 8);

        addProp("buttonBG", "Background Color", "The background color for the button.", "Appearance",
            16);
        setBackgroundProperty("buttonBG");

        addProp("opaque", "Opaque", "Set this to false if you want the button to be completely opaque.",
            "Appearance", 4);
        addProp("contentAreaFilled", "Fill Area?", "Controls whether or not this button's internal area is filled",
            "Appearance", 4);
        addProp("borderPainted", "Border Painted?", "Should the border of this button be displayed?",
            "Appearance", 4);
        addProp("rolloverEnabled", "Rollover?", "If true, the button may indicate that the mouse is hovering over " +
            "it.", "Appearance", 4);
        addProp("focusable", "Focusable",
            "If a button is not focusable, you will not be able to interact with it with the keyboard." +
                " This means you can't \"tab\" over to it.", "Behavior", 4);
        addBoundProp("text", "Label", "Text displayed on this button.", "Appearance",
            16);
        addBoundProp("selected", "Selected", "State of this toggle button.", "Data",
            16);
        // Both image paths use ImagePathEditor; path is shown normally, and selectedPath applies
        // only while the button is toggled on.
        addProp("path", "Image Path", "The relative path of the image.", "Appearance", 1,
            ImagePathEditor.class);

        addProp("selectedPath", "Selected Image Path", "The relative path of the image to be displayed when this " +
            "component is selected (toggled on).", "Appearance", 0, ImagePathEditor.class);

        addProp("margin", "Margin", "The space between a button's text and its borders.", "Layout",
            4);

        addProp("dynamicProps", "Dynamic Properties", "", 8);

        addProp("styles", "Styles", "Contains the component's styles", "Appearance",
            5);

        addDataQuality();
    }

    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        super.configureTagDropHandler(handler);
        handler.addBinding(WellKnownTagProps.Value, "selected");
        // Value binds to selected, while the tag's Name feeds text through a one-way binding, so
        // the label follows the tag name.
        handler.addOneWayBinding(WellKnownTagProps.Name, "text");
    }

    protected void initEventSets() throws IntrospectionException {
        super.initEventSets();
        addInputEventSets(this);
        // The action and item events come from AbstractButton, on top of the inherited and input
        // event sets added first.
        addEventSet(AbstractButton.class, "action", ActionListener.class,
            "actionPerformed");
        addEventSet(AbstractButton.class, "item", ItemListener.class,
            "itemStateChanged");
    }

    protected void initDesc() {

        getBeanDescriptor().setName("Toggle Button");
        getBeanDescriptor().setDisplayName("Toggle Button");
        getBeanDescriptor().setShortDescription(
            "A simplistic 2-state button driven by a boolean, similar to a check box.");
        // Each override casts the component to PMIToggleButton, so the handler works only when it
        // is given this bean's own component; any other type throws ClassCastException.
        getBeanDescriptor().setValue("edit-click-handler", new InPlaceEditHandler() {
            protected int getHorizontalAlignment(JComponent component) {
                // The button's own alignment is reused so that the in-place editor sits where the
                // label is drawn.
                return ((PMIToggleButton)component).getHorizontalAlignment();
            }

            protected void setText(JComponent component, String text) {
                ((PMIToggleButton)component).setText(text);
            }

            protected String getText(JComponent component) {
                return ((PMIToggleButton)component).getText();
            }
        });
    }

    /**
     * kind follows the BeanInfo constants: 1 and 3 get the 16-pixel image, 2 and 4 the 32-pixel
     * one, and other values get null.
     */
    public Image getIcon(int kind) {
        switch(kind) {
        case 1:
        case 3:
            return IconUtil.getRootIcon(getClass(), "components/togglebutton16.png").getImage();
        case 2:
        case 4:
            return IconUtil.getRootIcon(getClass(), "components/togglebutton32.png").getImage();
        default:
            return null;
        }
    }
}
