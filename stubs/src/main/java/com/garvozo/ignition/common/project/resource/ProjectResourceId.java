// Stand-in for the host platform: the older name of a resource id: the project name and the
// resource's path.
package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.resourcecollection.ResourceId;

public class ProjectResourceId extends ResourceId {
    private static final long serialVersionUID = 1L;

    public ProjectResourceId(String projectName, ResourcePath resourcePath) {
        super(projectName, resourcePath);
    }

    public String getProjectName() {
        return getCollectionName();
    }

    @Override
    public ResourcePath getResourcePath() {
        return (ResourcePath) super.getResourcePath();
    }

    /** The resource's type (in the older form, like the path). */
    @Override
    public ResourceType getResourceType() {
        com.garvozo.ignition.common.resourcecollection.ResourceType t = super.getResourceType();
        return t instanceof ResourceType p ? p : new ResourceType(t.getModuleId(), t.getTypeId());
    }
}
