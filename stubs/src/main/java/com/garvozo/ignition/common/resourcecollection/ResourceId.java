// Stand-in for the host platform: identifies a resource: the collection (project) it belongs to
// and its path.
package com.garvozo.ignition.common.resourcecollection;

import java.io.Serializable;
import java.util.Objects;

public class ResourceId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String collectionName;
    private final ResourcePath resourcePath;

    public ResourceId(String collectionName, ResourcePath resourcePath) {
        this.collectionName = collectionName;
        this.resourcePath = resourcePath;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public ResourceType getResourceType() {
        return resourcePath.getResourceType();
    }

    public String getFolderPath() {
        return resourcePath.getFolderPath();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceId r && Objects.equals(collectionName, r.collectionName)
            && Objects.equals(resourcePath, r.resourcePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(collectionName, resourcePath);
    }

    @Override
    public String toString() {
        return collectionName + "/" + resourcePath;
    }
}
