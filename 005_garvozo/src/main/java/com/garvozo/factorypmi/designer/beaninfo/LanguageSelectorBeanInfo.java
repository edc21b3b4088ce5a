/*
 * Describes the language selector component to the Designer: its property list, its descriptor
 * names and its small and large icons. initProperties builds on the CommonBeanInfo list, removing
 * opaque and adding a selection color and a transient selected-locale property.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.LanguageSelector;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.IntrospectionException;

/**
 * A bean info class for defining {@link LanguageSelector}'s properties
 */
public class LanguageSelectorBeanInfo extends CommonBeanInfo {

    public LanguageSelectorBeanInfo() {
        super(LanguageSelector.class);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        removeProp("opaque");

        addProp("selectionBackground", "Selection Background", "The background color of a selected cell in the dropdown list.", "Appearance", 4);
        // selectedLocale is added through addTransientProp with no category, unlike
        // selectionBackground, which goes under Appearance.
        addTransientProp("selectedLocale", "Selected Locale", "The display name of the currently selected locale.", 9);
    }

    @Override
    public Image getIcon(int kind) {
        // Color and mono requests of one size share the same global PNG; any other kind returns
        // null.
        switch (kind) {
            case ICON_COLOR_16:
            case ICON_MONO_16:
                return IconUtil.getRootIcon(getClass(), "components/global_16.png").getImage();
            case ICON_COLOR_32:
            case ICON_MONO_32:
                return IconUtil.getRootIcon(getClass(), "components/global_32.png").getImage();
            default:
                return null;
        }
    }

    @Override
    protected void initDesc() {
        // The name has no space while the display name does: LanguageSelector versus Language
        // Selector.
        getBeanDescriptor().setName("LanguageSelector");
        getBeanDescriptor().setDisplayName("Language Selector");
        getBeanDescriptor().setShortDescription("A control that allows selection from the languages having available translations.");
    }
}
