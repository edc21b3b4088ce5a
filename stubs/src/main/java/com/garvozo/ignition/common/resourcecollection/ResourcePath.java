// Stand-in for the host platform: the path of a resource: its type and a folder path ("a/b/c")
// below the type's root.
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.StringPath;

import java.io.Serializable;
import java.util.Objects;

public class ResourcePath implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ResourceType resourceType;
    private final StringPath path;

    public ResourcePath(ResourceType resourceType, StringPath path) {
        this.resourceType = resourceType;
        this.path = path == null ? StringPath.ROOT : path;
    }

    public ResourcePath(ResourceType resourceType, String path) {
        this(resourceType, StringPath.parse(path));
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public StringPath getPath() {
        return path;
    }

    /** The path below the type's root, "a/b/c". */
    public String getFolderPath() {
        return path.toString();
    }

    /** The last path part; the type id for the type's root. */
    public String getName() {
        String last = path.getLastPathComponent();
        return last != null ? last : (resourceType == null ? "" : resourceType.getTypeId());
    }

    /** True for the folder of a whole module (no type id). */
    public boolean isModuleFolder() {
        return resourceType == null || resourceType.getTypeId().isEmpty();
    }

    /** True for the root folder of a resource type. */
    public boolean isResourceTypeFolder() {
        return !isModuleFolder() && path.getPathLength() == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourcePath p && Objects.equals(resourceType, p.resourceType) && path.equals(p.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceType, path);
    }

    @Override
    public String toString() {
        return resourceType + ":" + path;
    }
}
