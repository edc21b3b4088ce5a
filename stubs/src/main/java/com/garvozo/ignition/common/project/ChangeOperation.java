// Stand-in for the host platform: one change to a project (older API), carrying project
// resources; it is also a resourcecollection change.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.resourcecollection.Resource;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ChangeOperation extends com.garvozo.ignition.common.resourcecollection.ChangeOperation {
    private static final long serialVersionUID = 1L;

    /** The resource the change carries, or null for a deletion. */
    public static ProjectResource getResourceFromChange(ChangeOperation op) {
        if (op instanceof CreateResourceOperation c) {
            return c.getResource();
        }
        if (op instanceof ModifyResourceOperation m) {
            return m.getResource();
        }
        return null;
    }

    public static ProjectResourceId getResourceIdFromChange(ChangeOperation op) {
        return op == null ? null : op.getResourceId();
    }

    public abstract ProjectResourceId getResourceId();

    @Override
    protected ProjectResourceId resourceIdOf() {
        return getResourceId();
    }

    @Override
    protected Resource resourceOf() {
        ProjectResource r = getResourceFromChange(this);
        return r == null ? null : toResource(r);
    }

    static Resource toResource(ProjectResource r) {
        Map<String, String> attrs = new LinkedHashMap<>();
        r.getAttributes().forEach((k, v) -> attrs.put(k, v.toString()));
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String key : r.getDataKeys()) {
            files.put(key, r.getData(key));
        }
        return new Resource(r.getProjectName(), r.getResourcePath(), r.getApplicationScope(), r.getVersion(),
            r.isFolder(), attrs, files);
    }

    public static class CreateResourceOperation extends ChangeOperation {
        private static final long serialVersionUID = 1L;
        private final ProjectResource resource;

        public CreateResourceOperation(ProjectResource resource) {
            this.resource = resource;
        }

        public ProjectResource getResource() {
            return resource;
        }

        @Override
        public ProjectResourceId getResourceId() {
            return resource.getResourceId();
        }
    }

    public static class ModifyResourceOperation extends ChangeOperation {
        private static final long serialVersionUID = 1L;
        private final ProjectResource resource;

        public ModifyResourceOperation(ProjectResource resource) {
            this.resource = resource;
        }

        public ProjectResource getResource() {
            return resource;
        }

        @Override
        public ProjectResourceId getResourceId() {
            return resource.getResourceId();
        }
    }

    public static class DeleteResourceOperation extends ChangeOperation {
        private static final long serialVersionUID = 1L;
        private final ProjectResourceId resourceId;

        public DeleteResourceOperation(ProjectResourceId resourceId) {
            this.resourceId = resourceId;
        }

        @Override
        public ProjectResourceId getResourceId() {
            return resourceId;
        }
    }
}
