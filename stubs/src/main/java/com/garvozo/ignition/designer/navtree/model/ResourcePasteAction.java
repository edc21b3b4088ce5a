// Stand-in for the host platform: pastes copied resources into a folder of the project browser,
// undoably. Each resource keeps its name, with a number added when the name is taken; resources
// that were in copied folders keep their place below the copied folder.
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourcePasteAction extends AbstractResourceUndoAction {
    private final AbstractResourceNavTreeNode parent;
    private final List<?> resources;
    private final List<ResourcePath> created = new ArrayList<>();

    /**
     * @param target    the node pasted on
     * @param parent    the folder node the resources go into
     * @param resources the resources (ProjectResource or Resource)
     */
    public ResourcePasteAction(DesignerContext context, AbstractNavTreeNode target, AbstractResourceNavTreeNode parent,
                               List<?> resources, String nounKey) {
        super(context, "words.paste", nounKey);
        this.parent = parent;
        this.resources = new ArrayList<>(resources);
    }

    public boolean execute() {
        created.clear();
        Map<String, ResourcePath> moved = new HashMap<>();
        List<ProjectResource> list = new ArrayList<>();
        for (Object o : resources) {
            if (o instanceof ProjectResource) {
                list.add((ProjectResource) o);
            } else if (o instanceof Resource) {
                context.getProject().getResource(((Resource) o).getResourcePath()).ifPresent(list::add);
            }
        }
        for (ProjectResource r : list) {
            ResourcePath source = r.getResourcePath();
            ResourcePath sourceParent = source.getParent();
            ResourcePath folder = sourceParent != null && moved.containsKey(sourceParent.getFolderPath())
                ? moved.get(sourceParent.getFolderPath())
                : parent.getResourcePath();
            ResourcePath target = freeName(folder, source.getName());
            context.getProject().createResource(r.toBuilder()
                .setProjectName(context.getProject().getName())
                .setResourcePath(target)
                .build());
            moved.put(source.getFolderPath(), target);
            created.add(target);
        }
        return !created.isEmpty();
    }

    private ResourcePath freeName(ResourcePath folder, String name) {
        ResourcePath p = folder.getChild(name);
        int n = 1;
        while (context.getProject().getResource(p).isPresent()) {
            p = folder.getChild(name + "_" + n++);
        }
        return p;
    }

    public boolean undo() {
        for (int i = created.size() - 1; i >= 0; i--) {
            try {
                context.getProject().deleteResource(created.get(i));
            } catch (ResourceNotFoundException e) {
                // gone already
            }
        }
        return true;
    }
}
