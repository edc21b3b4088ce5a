// Stand-in for the host platform: which resources (scope, types) a project resource listener is
// told of (gateway.project).
package com.garvozo.ignition.gateway.project;

import java.util.ArrayList;
import java.util.List;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

public class ResourceFilter extends com.garvozo.ignition.common.resourcecollection.ResourceFilter {

    /**
     * @param applicationScope the scope bits a resource must share (0: any scope)
     * @param resourceTypes the types a resource must be of (empty: any type)
     */
    public ResourceFilter(int applicationScope, List<ResourceType> resourceTypes) {
        super(applicationScope, resourceTypes);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Whether resources of the type may pass. */
    public boolean acceptsType(ResourceType type) {
        return getResourceTypes().isEmpty() || getResourceTypes().contains(type);
    }

    /** Whether the filter selects the project resource. */
    public boolean apply(ProjectResource resource) {
        boolean scopeOk = getApplicationScope() == 0 || (getApplicationScope() & resource.getApplicationScope()) > 0;
        return scopeOk && acceptsType(resource.getResourceType());
    }

    public static class Builder extends com.garvozo.ignition.common.resourcecollection.ResourceFilter.Builder {
        private int applicationScope;
        private final List<ResourceType> resourceTypes = new ArrayList<>();

        @Override
        public Builder setApplicationScope(int applicationScope) {
            this.applicationScope = applicationScope;
            return this;
        }

        @Override
        public Builder addResourceType(ResourceType type) {
            resourceTypes.add(type);
            return this;
        }

        @Override
        public ResourceFilter build() {
            return new ResourceFilter(applicationScope, resourceTypes);
        }
    }
}
