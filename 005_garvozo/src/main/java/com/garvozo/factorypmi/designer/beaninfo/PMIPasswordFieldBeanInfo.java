/*
 * Describes the password field to the designer: its name, property sheet, event sets and icon
 * prefix. Double-clicking opens the binding dialog on the "text" property, which is also the
 * property listed in the Data category.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIPasswordField;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;

import java.beans.IntrospectionException;

public class PMIPasswordFieldBeanInfo extends CommonBeanInfo {

    public PMIPasswordFieldBeanInfo() {
        super(PMIPasswordField.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // The inherited properties are built first, so that "opaque" can be removed from them.
        super.initProperties();
        
        addCursorCode();
        
        removeProp("opaque");
        
        addProp("text", "Text", "Text of this component", "Data", 17);
        addProp("echoCharacter", "Echo Character", "The character that is displayed instead of the real ones.", "Appearance");
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        
        // The stored values are 0 None, 1 Single-Click and 2 Double-Click, the same numbering the
        // numeric text field uses.
        addEnumProp("touchscreenMode", "Touchscreen Mode", "Controls when this input component responds if touchscreen mode is enabled.", 
                "Behavior", new int[] { 0, 1, 2 },
                new String[] { "None", "Single-Click", "Double-Click"}, 4);
        
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
        
        addDataQuality();
    }

    @Override
	protected String getIconPrefix() {
        // Returns an icon prefix to the base class rather than overriding getIcon as the other
        // bean infos here do.
        return "JPasswordField";
    }

    @Override
	protected void initDesc() {
        getBeanDescriptor().setName("Password Field");
        getBeanDescriptor().setDisplayName("Password Field");
        getBeanDescriptor().setShortDescription("A text field for passwords that doesn't display what has been typed.");
        
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("text"));
    }

    @Override
	protected void initEventSets() throws IntrospectionException {
        // The input event sets are added on top of those built by the superclass.
        super.initEventSets();
        addInputEventSets(this);
    }
}
