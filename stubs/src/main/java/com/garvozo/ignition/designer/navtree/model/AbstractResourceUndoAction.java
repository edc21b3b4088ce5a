// Stand-in for the host platform: an undoable change to project resources. It keeps copies of the
// resources it takes away, so undo can put them back.
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractResourceUndoAction implements UndoManager.UndoAction {
    protected final DesignerContext context;
    private final String actionWordKey;
    private final String nounKey;

    protected AbstractResourceUndoAction(DesignerContext context, String actionWordKey, String nounKey) {
        this.context = context;
        this.actionWordKey = actionWordKey;
        this.nounKey = nounKey;
    }

    /**
     * The resources of the nodes and of everything below them, as they are in the project. The
     * element type is the caller's; the elements are the project's resources.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> extractProjectResources(List<? extends AbstractResourceNavTreeNode> nodes) {
        List<Object> resources = new ArrayList<>();
        for (AbstractResourceNavTreeNode node : nodes) {
            for (com.garvozo.ignition.common.project.resource.ResourcePath p
                : node.gatherChildrenIds(node.context.getProject())) {
                node.context.getProject().getResource(p).ifPresent(resources::add);
            }
        }
        return (List<T>) resources;
    }

    public String getDescription() {
        return BundleUtil.i18n(actionWordKey) + " " + BundleUtil.i18n(nounKey);
    }

    public boolean isGroupSequenceIndependent() {
        return false;
    }

    /** Copies of the resources, for putting them back later. */
    protected static List<ProjectResource> copies(List<ProjectResource> resources) {
        return new ArrayList<>(resources);
    }
}
