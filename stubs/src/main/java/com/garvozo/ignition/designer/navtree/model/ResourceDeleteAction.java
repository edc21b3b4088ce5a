// Stand-in for the host platform: deletes the resources of project browser nodes (with everything
// below them), undoably.
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class ResourceDeleteAction extends AbstractResourceUndoAction {
    private final List<AbstractResourceNavTreeNode> nodes;
    private List<ProjectResource> deleted = new ArrayList<>();

    public ResourceDeleteAction(DesignerContext context, List<AbstractResourceNavTreeNode> nodes, String actionWordKey, String nounKey) {
        super(context, actionWordKey, nounKey);
        this.nodes = new ArrayList<>(nodes);
    }

    /** Deletes the resources, the deepest first; false when there was nothing to delete. */
    public boolean execute() {
        List<ProjectResource> resources = extractProjectResources(nodes);
        deleted = copies(resources);
        for (int i = resources.size() - 1; i >= 0; i--) {
            try {
                context.getProject().deleteResource(resources.get(i).getResourcePath());
            } catch (ResourceNotFoundException e) {
                // gone already
            }
        }
        return !deleted.isEmpty();
    }

    /** Creates the deleted resources again, folders first. */
    public boolean undo() {
        for (ProjectResource r : deleted) {
            if (context.getProject().getResource(r.getResourcePath()).isEmpty()) {
                context.getProject().createResource(r);
            }
        }
        return true;
    }
}
