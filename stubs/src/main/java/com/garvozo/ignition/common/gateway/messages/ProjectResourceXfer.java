// Stand-in for the host platform: a project resource as it is sent to the gateway.
package com.garvozo.ignition.common.gateway.messages;

import com.garvozo.ignition.common.project.resource.ProjectResource;

import java.io.Serializable;

public class ProjectResourceXfer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ProjectResource resource;

    public ProjectResourceXfer(ProjectResource resource) {
        this.resource = resource;
    }

    public ProjectResource getResource() {
        return resource;
    }
}
