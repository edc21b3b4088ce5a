/*
 * Describes the one-shot button to the designer on top of AbstractButtonBeanInfo. It swaps the
 * inherited text property for idle and writing text, adds value, set value and confirmation
 * properties, binds dropped tags to value, and lets in-place editing change the idle text.
 * initDesc also links the term finder, and getIcon loads the button images from resources relative
 * to this class.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIControlButton;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.InPlaceEditHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

import javax.swing.JComponent;

public class PMIControlButtonBeanInfo extends AbstractButtonBeanInfo {

    public PMIControlButtonBeanInfo() {
        super(PMIControlButton.class);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // Both removals follow the superclass call, so they drop these names from the inherited
        // set. mnemonicChar comes back further down with its own description, the Behavior
        // category and flag 4.
        removeProp("text");
        removeProp("mnemonicChar");

        // value, setValue, normalText and writePendingText are added as bound properties with flag
        // 16, unlike the plain addProp entries that follow.
        addBoundProp("value", "Value", "The current value. Should be bound bi-directionally to a tag"
                , "Data", 16);
        addBoundProp("setValue", "Set Value", "The value to set the control value to when the button is pushed."
                , "Data", 16);
        addBoundProp("normalText", "Idle Text", "The text of the button while its value is not being written", "Behavior", 16);
        addBoundProp("writePendingText", "Writing Text", "The text of the button while its value is being written", "Behavior", 16);
        addProp("disableWhileWriting", "Disable While Writing"
                , "If true, the button will be disabled while it is writing."
                , "Behavior");
        addProp("confirm", "Confirm?", "If true, a confirmation box will be shown.", "Behavior");
        addProp("confirmText", "Confirm Text", "The message to ask the user if confirmation is turned on."
                , "Behavior");
        addProp("mnemonicChar", "Mnemonic"
                , "A single letter that will activate the button using 'ALT-<i>mnemonic</i>'."
                , "Behavior", 4);
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        super.configureTagDropHandler(handler);

        handler.addBinding(WellKnownTagProps.Value, "value");
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("One-Shot Button");
        getBeanDescriptor().setDisplayName("One-Shot Button");
        getBeanDescriptor().setShortDescription("A control button that sets a value and waits for it to be reset by the PLC.");
        getBeanDescriptor().setValue("term-finder-class", PMIControlButtonTermFinder.class);

        // Text typed directly on the button in the designer goes to normalText, shown as Idle
        // Text, and is aligned by the button's horizontal alignment. Each method casts its
        // argument, so the handler only works on a PMIControlButton.
        getBeanDescriptor().setValue("edit-click-handler", new InPlaceEditHandler() {
            @Override
            protected int getHorizontalAlignment(JComponent component) {
                return ((PMIControlButton) component).getHorizontalAlignment();
            }

            @Override
            protected void setText(JComponent component, String text) {
                ((PMIControlButton) component).setNormalText(text);
            }

            @Override
            protected String getText(JComponent component) {
                return ((PMIControlButton) component).getNormalText();
            }
        });

    }

    @Override
    public Image getIcon(int kind) {

        // Any kind other than the four icon size constants returns null, meaning no icon.
        switch (kind) {
            case BeanInfo.ICON_MONO_16x16:
            case BeanInfo.ICON_COLOR_16x16:
                return IconUtil.getRootIcon(getClass(), "components/PMIControlButton16.png").getImage();
            case BeanInfo.ICON_MONO_32x32:
            case BeanInfo.ICON_COLOR_32x32:
                return IconUtil.getRootIcon(getClass(), "components/PMIControlButton32.png").getImage();
        }
        return null;
    }


}
