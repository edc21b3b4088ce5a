// Stand-in for the host platform: a project resource listener for one resource path, told when that
// resource is modified or deleted.
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.List;
import java.util.Objects;

public abstract class SingleProjectResourceListener implements ProjectResourceListener {
    private final ResourcePath path;

    protected SingleProjectResourceListener(ResourcePath path) {
        this.path = path;
    }

    protected abstract void onModified(ProjectResource newResource);

    protected abstract void onDeleted();

    public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
    }

    public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
        for (ChangeOperation.ModifyResourceOperation op : resources) {
            if (Objects.equals(op.getResourceId().getResourcePath(), path)) {
                onModified(op.getResource());
            }
        }
    }

    public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> resources) {
        for (ChangeOperation.DeleteResourceOperation op : resources) {
            if (Objects.equals(op.getResourceId().getResourcePath(), path)) {
                onDeleted();
            }
        }
    }
}
