// Stand-in for the host platform: the resources read from a project export (common.project).
package com.garvozo.ignition.common.project;

import java.util.List;

import com.garvozo.ignition.common.project.resource.ProjectResource;

public class ProjectImport {
    private final String projectName;
    private final List<ProjectResource> resources;

    public ProjectImport(String projectName, List<ProjectResource> resources) {
        this.projectName = projectName;
        this.resources = List.copyOf(resources);
    }

    public String getProjectName() {
        return projectName;
    }

    /** The resources read, in document order. */
    public List<ProjectResource> getResources() {
        return resources;
    }
}
