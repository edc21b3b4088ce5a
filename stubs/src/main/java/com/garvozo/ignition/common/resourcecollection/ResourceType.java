// Stand-in for the host platform: the type of a resource, a module id and a type id.
package com.garvozo.ignition.common.resourcecollection;

import java.io.Serializable;
import java.util.Objects;

public class ResourceType implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String moduleId;
    private final String typeId;

    public ResourceType(String moduleId, String typeId) {
        this.moduleId = Objects.requireNonNull(moduleId);
        this.typeId = Objects.requireNonNull(typeId);
    }

    public String moduleId() {
        return moduleId;
    }

    public String typeId() {
        return typeId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getTypeId() {
        return typeId;
    }

    /** The root folder of this type. */
    public com.garvozo.ignition.common.project.resource.ResourcePath rootPath() {
        return new com.garvozo.ignition.common.project.resource.ResourcePath(this, "");
    }

    /** The path "a/b/c" below this type's root. */
    public com.garvozo.ignition.common.project.resource.ResourcePath subPath(String path) {
        return new com.garvozo.ignition.common.project.resource.ResourcePath(this, path);
    }

    /** Types are equal when their module and type ids are, whatever their class. */
    /** Whether the change is to a resource of this type. */
    public boolean matches(ChangeOperation op) {
        ResourceId id = op == null ? null : ChangeOperation.getResourceIdFromChange(op);
        return id != null && equals(id.getResourceType());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceType other && moduleId.equals(other.moduleId) && typeId.equals(other.typeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(moduleId, typeId);
    }

    @Override
    public String toString() {
        return moduleId + "/" + typeId;
    }
}
