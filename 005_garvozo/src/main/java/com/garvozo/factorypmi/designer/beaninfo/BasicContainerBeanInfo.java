/*
 * Describes the container component to the designer. The constructor registers the
 * dynamic-property and style customizer descriptors. initProperties rebuilds the foreground and
 * background properties under new display names and flags, and then names them as the component's
 * color properties. The container also declares the script-disable and hide restrictions, routes
 * tag drops to a ContainerDropHandler, and uses the "JPanel" icon prefix.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.designer.beaninfo.tags.ContainerDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.ImagePathEditor;
import com.garvozo.vision.api.client.components.model.security.ComponentPermissions;
import com.garvozo.vision.api.client.components.model.security.ComponentRestriction;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.TagDropHandler;

import java.beans.IntrospectionException;
import java.util.List;

public class BasicContainerBeanInfo extends CommonBeanInfo {
    public BasicContainerBeanInfo() {
        super(BasicContainer.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setDisplayName("Container");
        getBeanDescriptor().setName("Container");
        getBeanDescriptor().setShortDescription("A component that can be used to group and organize other components");
    }

    @Override
    protected void initComponentRestrictions(List<ComponentRestriction> restrictions) {
        // Adds the two restrictions this container supports to the list supplied by
        // CommonBeanInfo.
        restrictions.add(ComponentPermissions.DISABLE_SCRIPTS);
        restrictions.add(ComponentPermissions.HIDE);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // border is kept and only its flags are changed to 16, unlike foreground and background,
        // which are removed and added again.
        setFlags("border", 16);

        // Removed so they can be registered again below with container-specific display names, the
        // "Appearance" category and flags 8 and 17.
        removeProp("foreground");
        removeProp("background");

        addCursorCode();

        addProp("foreground", "Foreground Color", "Set the color of foreground.", "Appearance", 8);
        addProp("background", "Background Color", "Set the color of the background", "Appearance", 17);

        // Links by name to the properties added just above, so these strings must match the
        // addProp names.
        setForegroundProperty("foreground");
        setBackgroundProperty("background");


        // The texture path uses ImagePathEditor with flag 32, and styles is added with flag 5.
        addProp("texturePath", "Texture", "Background texture image for this container.", "Appearance", 32, ImagePathEditor.class);
        addProp("combineRepaints", "Combine Repaints", "Set this to true for containers with many sub-components that need to redraw frequently (flashing, rotating, animating).", "Behavior");
        addProp("optimizedDrawingEnabled", "Tile Optimized", "If true, this container's children should never overlap, and you'll get better painting performance.", "Behavior", 4);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);

        addDataQuality();
    }

    @Override
    protected TagDropHandler createTagDropHandler() {
        // Returns a new handler on each call.
        return new ContainerDropHandler();
    }

    @Override
    protected String getIconPrefix() {
        return "JPanel";
    }

}
