/*
 * Describes the template container component to the designer. The constructor registers the
 * public/private custom-property customizer. initProperties trims and extends the inherited
 * property set, initDesc names the component, and createTagDropHandler supplies a container drop
 * handler.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.designer.beaninfo.tags.ContainerDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.PublicPrivateCustomPropertyCustomizer;
import com.garvozo.factorypmi.designer.property.editors.ImagePathEditor;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.TagDropHandler;

import java.beans.IntrospectionException;

public class VisionTemplateBeanInfo extends CommonBeanInfo {
    public VisionTemplateBeanInfo() {
        super(VisionTemplate.class, PublicPrivateCustomPropertyCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Must run first, since the removeProp and setFlags calls below act on properties it
        // supplies.
        super.initProperties();

        removeProp("opaque");
        removeProp("visible");
        removeProp("enabled");
        removeProp("font");
        removeProp("foreground");

        // Changes the flags of the inherited name property rather than adding a new one.
        setFlags("name", 2097153);

        // width and height share flag 2097152 and describe the template's base size, not the size
        // of a placed instance.
        addProp("width",
            "Width", "The width of the template's base size, in pixels.", "Appearance", 2097152);
        addProp("height",
            "Height", "The height of the template's base size, in pixels.", "Appearance", 2097152);
        // Uses the overload that takes an explicit flag of 0 and ImagePathEditor as the property
        // editor class.
        addProp("texturePath",
            "Texture", "Background texture image for this container.", "Appearance", 0, ImagePathEditor.class);
        addProp("enableLayout",
            "Enable Layout", "Enables anchored and relative layout modes for the contents of this template.", "Behavior");
        addProp("combineRepaints",
            "Combine Repaints", "Set this to true for containers with many sub-components " +
            "that need to redraw frequently (flashing, rotating, animating).", "Behavior");

        addProp("instanceName",
            "Instance Name", "The name of the template instance when placed upon a window", "Common", 1048585);
        // These three, like the table's dynamicProps, have no category, an empty description and
        // flag 8.
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("childrenForSerialization", "Children", "", 8);
        addProp("interactionController", "Interaction Controller", "", 8);
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Template");
        getBeanDescriptor().setDisplayName("Template");
        getBeanDescriptor().setShortDescription("Master component template");
    }

    @Override
    protected TagDropHandler createTagDropHandler() {
        // Unlike the table's HistoryDropHandler, this handler is built without a reference to this
        // BeanInfo.
        return new ContainerDropHandler();
    }
}
