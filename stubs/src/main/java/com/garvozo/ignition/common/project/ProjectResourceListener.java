// Stand-in for the host platform: told of the resources created, modified and deleted in a project.
package com.garvozo.ignition.common.project;

import java.util.List;

public interface ProjectResourceListener {
    void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources);

    void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources);

    void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> resources);

    /** Which resources the listener is told of; null (the default) for all of them. */
    default com.garvozo.ignition.gateway.project.ResourceFilter getResourceFilter() {
        return null;
    }
}
