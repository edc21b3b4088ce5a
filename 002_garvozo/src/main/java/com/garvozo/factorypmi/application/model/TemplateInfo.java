package com.garvozo.factorypmi.application.model;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;

/**
 * This class contains all the information required to instantiate a specific template.
 *
 */
public class TemplateInfo extends TopLevelContainerInfoBase {
    /**
     * Data key under which the serialized drop-target property descriptor is stored in a project
     * resource.
     */
    public static final String DROP_TARGET_KEY = "droptarget.bin";
    /**
     * Data key holding the template's serialized bytes; getTemplateInstance treats missing or
     * empty bytes as not found.
     */
    public static final String TEMPLATE_BINARY_KEY = "template.bin";

    private byte[] serializedBytes;

    /**
     * Null means the template accepts no drop target and is left out of getDropTargetTemplates.
     */
    private DynamicPropertyDescriptor dropTargetProperty = null;

    public void setSerializedBytes(byte[] serializedBytes) {
        this.serializedBytes = serializedBytes;
    }

    /**
     * @return the byte[] for this template as stored in IA Object format.
     */
    public byte[] getSerializedBytes(){
        return serializedBytes;
    }

    public DynamicPropertyDescriptor getDropTargetProperty() {
        return dropTargetProperty;
    }

    public void setDropTargetProperty(DynamicPropertyDescriptor dropTargetProperty) {
        this.dropTargetProperty = dropTargetProperty;
    }
}
