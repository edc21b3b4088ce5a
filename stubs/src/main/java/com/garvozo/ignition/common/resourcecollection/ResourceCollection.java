// Stand-in for the host platform: a named collection of resources, such as a project.
package com.garvozo.ignition.common.resourcecollection;

import java.util.Collection;
import java.util.Optional;

public interface ResourceCollection {
    String getName();

    Collection<Resource> getResources();

    /** The resources of the type. */
    default Collection<Resource> getResourcesOfType(ResourceType type) {
        return getResources().stream().filter(r -> type.equals(r.getResourceType())).toList();
    }

    /** The one resource of a singleton type, if the collection holds it. */
    default Optional<Resource> getSingletonResource(ResourceType type) {
        return getResourcesOfType(type).stream().findFirst();
    }

    /** The resources directly in a folder, or empty when the folder does not exist. */
    default Optional<java.util.List<Resource>> browse(ResourcePath folder) {
        boolean exists = folder.getPath().getPathLength() == 0 || getResources().stream()
            .anyMatch(r -> r.isFolder() && folder.equals(r.getResourcePath()));
        if (!exists) {
            return Optional.empty();
        }
        return Optional.of(getResources().stream()
            .filter(r -> java.util.Objects.equals(folder.getResourceType(), r.getResourceType())
                && r.getResourcePath().getPath().getPathLength() > 0
                && folder.getPath().equals(r.getResourcePath().getPath().getParentPath()))
            .toList());
    }
}
