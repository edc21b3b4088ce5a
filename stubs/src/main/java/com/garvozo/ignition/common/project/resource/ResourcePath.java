// Stand-in for the host platform: the older name of a resource path; it is one with the
// resourcecollection path, which it extends.
package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

public class ResourcePath extends com.garvozo.ignition.common.resourcecollection.ResourcePath {
    private static final long serialVersionUID = 1L;

    public ResourcePath(ResourceType resourceType, StringPath path) {
        super(resourceType, path);
    }

    public ResourcePath(ResourceType resourceType, String path) {
        super(resourceType, path);
    }

    public ResourcePath getParent() {
        StringPath parent = getPath().getParentPath();
        return parent == null ? null : new ResourcePath(getResourceType(), parent);
    }

    public ResourcePath getChild(String name) {
        return new ResourcePath(getResourceType(), getPath().getChildPath(name));
    }
}
