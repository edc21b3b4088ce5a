// Stand-in for the host platform: the search object of one event script resource. A replacement
// is written to the resource at once (saveResource); locating it opens its editor.
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

public abstract class AbstractScriptSearchObject implements SearchObject {
    protected final ResourceWorkspace workspace;
    protected final DesignerContext context;
    protected final Resource resource;

    protected AbstractScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        this.workspace = workspace;
        this.context = context;
        this.resource = resource;
    }

    /** Writes the object's current script into the resource builder. */
    protected abstract void serializeResource(ResourceBuilder builder);

    /** Opens the editor of the resource. */
    protected abstract void openEditor();

    /** Writes the script back to the project. */
    protected void saveResource() {
        try {
            context.getProject().modifyResource(resource.getResourcePath(), b -> {
                b.clearData();
                serializeResource(b);
            });
        } catch (ResourceNotFoundException e) {
            throw new IllegalArgumentException("The script resource no longer exists: " + resource.getResourcePath(), e);
        }
    }

    public String getOwnerName() {
        return resource.getResourcePath().getFolderPath();
    }

    public String getName() {
        return resource.getResourceName();
    }

    public void locate() {
        openEditor();
    }
}
