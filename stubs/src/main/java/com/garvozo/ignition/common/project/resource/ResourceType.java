// Stand-in for the host platform: the older name of a resource type; it is one with the
// resourcecollection type, which it extends.
package com.garvozo.ignition.common.project.resource;

public class ResourceType extends com.garvozo.ignition.common.resourcecollection.ResourceType {
    private static final long serialVersionUID = 1L;

    public ResourceType(String moduleId, String typeId) {
        super(moduleId, typeId);
    }
}
