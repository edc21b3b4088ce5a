/*
 * Describes the template canvas to the designer. initDesc sets the names and registers the
 * initializeTemplate extension function, and initProperties reshapes the inherited property list
 * around the templates dataset and layout settings. The remaining overrides switch off the tag
 * drop handler, add two security restrictions, register only the propertyChange event set and pick
 * palette icons by size.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.TemplateCanvas;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.TemplateCanvasCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.model.security.ComponentPermissions;
import com.garvozo.vision.api.client.components.model.security.ComponentRestriction;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class TemplateCanvasBeanInfo extends CommonBeanInfo {

    public TemplateCanvasBeanInfo() {
        super(TemplateCanvas.class, TemplateCanvasCustomizer.VALUE_DESCRIPTOR, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initDesc() {

        VisionBeanDescriptor bean = getBeanDescriptor();
        bean.setDisplayName("Template Canvas");
        bean.setName("Template Canvas");
        bean.setShortDescription("A scrollable container that can dynamically create templates inside of it in any layout.");

        List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<ExtensionFunctionDescriptor>();
        // initializeTemplate returns Void and runs once per loaded template, receiving it as
        // template; the name given in that template's dataset row is reachable as
        // template.instanceName. Unlike the tag browse tree, the list is attached here in
        // initDesc.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("initializeTemplate").returns(Void.class)
                .description("This will be called once per template that is loaded. This is a good chance to do " +
                        "any custom initialization or setting parameters on the template.")
                .arg("template", "The template. The name you've given the template in the dataset will be " +
                        "available as template.instanceName")
                .defaultImpl("# Put your code here")
                .build());
        bean.setValue("vision-extension-functions", extensionFunctionList);
    }

    @Override
    protected void installTagDropHandler() {
        // Overridden to nop so we don't get a drop handler
    }

    @Override
    protected void initComponentRestrictions(List<ComponentRestriction> restrictions) {
        // Both restrictions are appended to the list passed in; nothing already in it is removed.
        restrictions.add(ComponentPermissions.DISABLE_SCRIPTS);
        restrictions.add(ComponentPermissions.HIDE);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();
        // border is kept but its flags are set to 16; the four removals that follow act on
        // properties registered by super.initProperties().
        setFlags("border", 16);
        removeProp("foreground");
        removeProp("font");
        removeProp("opaque");
        removeProp("toolTipText");


        addProp("templates", "Templates", "A dataset containing a row per template to instantiate.", "Data", 17);
        // The choices come from the TemplateCanvas.ScrollBehavior enum class rather than from
        // parallel int and label arrays as elsewhere here.
        addEnumProp("scrollBehavior", "Scroll Behavior", "Controls which direction(s) the canvas will scroll in", "Behavior", TemplateCanvas.ScrollBehavior.class);
        addProp("layoutConstraints", "Layout Constraints", "The overall layout constraints for the canvas", "Behavior", 32);

        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addDataQuality();
    }

    @Override
    protected void initEventSets() throws IntrospectionException {
        // super.initEventSets() is not called, so propertyChange is the only event set added here.
        addEventSet(JComponent.class, "propertyChange", PropertyChangeListener.class, "propertyChange");
    }

    @Override
    public Image getIcon(final int kind) {
        switch (kind) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16: {
                return IconUtil.getRootIcon(getClass(), "components/templatecanvas16.png").getImage();
            }
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32: {
                return IconUtil.getRootIcon(getClass(), "components/templatecanvas32.png").getImage();
            }
        }
        return null;
    }
}
