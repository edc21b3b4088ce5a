/*
 * Wraps a runtime project so that a launch context can write it, serialized as JSON, to whatever
 * stream the context supplies. updateProjectCache() builds such a wrapper and hands it to the
 * context's project cache update.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.RuntimeProjectJsonSerializer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An adapter class for {@link LaunchContext.WritableProject}.
 */
public class ProjectWriter implements LaunchContext.WritableProject {
    private final RuntimeProject project;

    public ProjectWriter(RuntimeProject project) {
        this.project = project;
    }

    @Override
    public void write(OutputStream stream) throws IOException {
        RuntimeProjectJsonSerializer.toJsonStream(project, stream);
    }

    public static void updateProjectCache(LaunchContext context, RuntimeProject project) throws IOException {
        context.updateProjectCache(new ProjectWriter(project));
    }
}
