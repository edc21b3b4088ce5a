// Stand-in for the host platform: an editor tab for one project resource of a tabbed workspace. It
// reads its resource into an object (deserialize), shows it (init), and writes what it shows back
// to the resource (commit).
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JPanel;

public abstract class ResourceEditor<T> extends JPanel {
    protected final AbstractDesignableWorkspace workspace;
    protected final DesignerContext context;
    protected final ResourcePath resourcePath;

    protected ResourceEditor(AbstractDesignableWorkspace workspace, ResourcePath resourcePath) {
        this.workspace = workspace;
        this.context = workspace.getDesignerContext();
        this.resourcePath = resourcePath;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public String getTabTitle() {
        return resourcePath.getName().isEmpty() ? resourcePath.getResourceType().getTypeId() : resourcePath.getName();
    }

    public Icon getTabIcon() {
        return null;
    }

    protected abstract T deserialize(Resource resource) throws Exception;

    protected abstract void serializeResource(ResourceBuilder builder, T object);

    /** The object that commit writes, from what the editor shows. */
    protected abstract T getObjectForSave();

    /** Shows the object. */
    protected abstract void init(T object);

    /** Reads the resource and shows it. */
    public void load() {
        Optional<ProjectResource> resource = context.getProject().getResource(resourcePath);
        if (resource.isEmpty()) {
            return;
        }
        try {
            init(deserialize(DesignableProject.toResource(resource.get())));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read " + resourcePath, e);
        }
    }

    /** Writes the shown object to the resource. */
    public void commit() {
        T object = getObjectForSave();
        try {
            context.getProject().modifyResource(resourcePath, b -> {
                b.clearData();
                serializeResource(b, object);
            });
        } catch (ResourceNotFoundException e) {
            context.getProject().createResourceSafe(resourcePath, b -> serializeResource(b, object));
        }
    }

    /** Lets go of what the editor holds; the tab was closed. */
    public void dispose() {
    }
}
