// Stand-in for the host platform: one change to a resource collection: a resource created,
// modified or deleted.
package com.garvozo.ignition.common.resourcecollection;

import java.io.Serializable;

public abstract class ChangeOperation implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The resource the change carries (null for a deletion), in the resourcecollection form. */
    protected abstract Resource resourceOf();

    /** The id of the changed resource. */
    protected abstract ResourceId resourceIdOf();

    public static Resource getResourceFromChange(ChangeOperation op) {
        return op == null ? null : op.resourceOf();
    }

    public static ResourceId getResourceIdFromChange(ChangeOperation op) {
        return op == null ? null : op.resourceIdOf();
    }

    public static class CreateResourceOperation extends ChangeOperation {
        private static final long serialVersionUID = 1L;
        private final Resource resource;

        public CreateResourceOperation(Resource resource) {
            this.resource = resource;
        }

        public Resource getResource() {
            return resource;
        }

        @Override
        protected Resource resourceOf() {
            return resource;
        }

        @Override
        protected ResourceId resourceIdOf() {
            return resource.getResourceId();
        }
    }

    public static class ModifyResourceOperation extends ChangeOperation {
        private static final long serialVersionUID = 1L;
        private final Resource resource;

        public ModifyResourceOperation(Resource resource) {
            this.resource = resource;
        }

        public Resource getResource() {
            return resource;
        }

        @Override
        protected Resource resourceOf() {
            return resource;
        }

        @Override
        protected ResourceId resourceIdOf() {
            return resource.getResourceId();
        }
    }

    public static class DeleteResourceOperation extends ChangeOperation {
        private static final long serialVersionUID = 1L;
        private final ResourceId resourceId;

        public DeleteResourceOperation(ResourceId resourceId) {
            this.resourceId = resourceId;
        }

        public ResourceId getResourceId() {
            return resourceId;
        }

        @Override
        protected Resource resourceOf() {
            return null;
        }

        @Override
        protected ResourceId resourceIdOf() {
            return resourceId;
        }
    }
}
