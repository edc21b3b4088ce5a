// Stand-in for the host platform: resource filter (common.resourcecollection).
package com.garvozo.ignition.common.resourcecollection;

import java.util.ArrayList;
import java.util.List;

public class ResourceFilter {
    private final int applicationScope;
    private final List<ResourceType> resourceTypes;

    /**
     * @param applicationScope the scope bits a resource must share (0: any scope)
     * @param resourceTypes the types a resource must be of (empty: any type)
     */
    public ResourceFilter(int applicationScope, List<ResourceType> resourceTypes) {
        this.applicationScope = applicationScope;
        this.resourceTypes = List.copyOf(resourceTypes);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getApplicationScope() {
        return applicationScope;
    }

    public List<ResourceType> getResourceTypes() {
        return resourceTypes;
    }

    /** Whether the filter selects the resource. */
    public boolean apply(Resource resource) {
        boolean scopeOk = applicationScope == 0 || (applicationScope & resource.getApplicationScope()) > 0;
        return scopeOk && (resourceTypes.isEmpty() || resourceTypes.contains(resource.getResourceType()));
    }

    public static class Builder {
        private int applicationScope;
        private final List<ResourceType> resourceTypes = new ArrayList<>();

        public Builder setApplicationScope(int applicationScope) {
            this.applicationScope = applicationScope;
            return this;
        }

        public Builder addResourceType(ResourceType type) {
            resourceTypes.add(type);
            return this;
        }

        public ResourceFilter build() {
            return new ResourceFilter(applicationScope, resourceTypes);
        }
    }
}
