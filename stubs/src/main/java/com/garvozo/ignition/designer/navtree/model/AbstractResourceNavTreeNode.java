// Stand-in for the host platform: a project browser node that stands for one project resource (or
// resource folder): its path, the resource itself, whether it is inherited, and menu items about
// inheritance. Double-clicking opens it; renaming it renames the resource (a folder with the
// resources in it).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class AbstractResourceNavTreeNode extends AbstractNavTreeNode {
    protected ResourcePath resourcePath;
    protected ProjectResourceId resourceId;
    private final boolean folder;

    /** Makes an inherited resource local to the project (a copy to edit). */
    protected final Action overrideAction = new AbstractAction(BundleUtil.i18n("words.override")) {
        public void actionPerformed(ActionEvent e) {
            getProjectResource().ifPresent(r -> context.getProject().createOrModify(resourcePath, b -> {
            }));
        }
    };

    protected AbstractResourceNavTreeNode(DesignerContext context, com.garvozo.ignition.common.resourcecollection.ResourcePath path) {
        this(context, path, false);
    }

    protected AbstractResourceNavTreeNode(DesignerContext context, com.garvozo.ignition.common.resourcecollection.ResourcePath path, boolean folder) {
        super(context);
        this.resourcePath = path instanceof ResourcePath || path == null
            ? (ResourcePath) path
            : new ResourcePath(path.getResourceType(), path.getPath());
        this.folder = folder;
        this.resourceId = resourcePath == null || context == null ? null
            : new ProjectResourceId(context.getProject().getName(), resourcePath);
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public ProjectResourceId getResourceId() {
        return resourceId;
    }

    public ResourceType getResourceType() {
        return resourcePath == null ? null : resourcePath.getResourceType();
    }

    public boolean isFolder() {
        return folder;
    }

    /** The node's resource in the project, if it exists. */
    public Optional<ProjectResource> getProjectResource() {
        return context.getProject().getResource(resourcePath);
    }

    public boolean isInherited() {
        return context.getProject().isInherited(resourcePath);
    }

    /** Whether the resource has changes that are not saved yet; the project keeps none apart. */
    public boolean isChanged() {
        return false;
    }

    /** Drops unsaved changes of the resource: the node shows the project's resource again. */
    public void revert() {
        refresh();
    }

    /** A resource of the project (not the type's root, not inherited nor restricted) can be renamed. */
    @Override
    public boolean isEditable() {
        return resourcePath != null && resourcePath.getPath().getPathLength() > 0 && !isRestricted() && !isInherited();
    }

    /** Renaming the node renames its resource. */
    @Override
    public void onEdit(String newTextValue) {
        alterName(newTextValue);
    }

    /** Opens the resource for editing. */
    protected void open() {
    }

    /** Commits the resource's open editor, if the node has one (before the resource is renamed). */
    public void commitIfOpen() {
    }

    /** Commits the open editors of the node's resource and, for a folder, of the resources below it. */
    private void commitAllIfOpen() {
        commitIfOpen();
        for (int i = 0; folder && i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AbstractResourceNavTreeNode child) {
                child.commitAllIfOpen();
            }
        }
    }

    @Override
    public void onDoubleClick() {
        open();
    }

    /** The node's path and those of all resources below it. */
    public Collection<ResourcePath> gatherChildrenIds(DesignableProject project) {
        List<ResourcePath> ids = new ArrayList<>();
        gather(project, resourcePath, ids);
        return ids;
    }

    private static void gather(DesignableProject project, ResourcePath path, List<ResourcePath> into) {
        if (path.getPath().getPathLength() > 0) {
            into.add(path);
        }
        project.browse(path).ifPresent(children -> {
            for (ProjectResource r : children) {
                gather(project, r.getResourcePath(), into);
            }
        });
    }

    /**
     * Renames the resource: the open editors of it (and, a folder, of the resources below it) are
     * committed, then it moves, with its contents and the resources below it, to the new name in the
     * same folder. False (nothing committed; the user is told why) when the name is taken or the
     * resource is gone.
     */
    protected boolean alterName(String newName) {
        DesignableProject project = context.getProject();
        ResourcePath parent = resourcePath.getParent();
        ResourcePath target = parent == null ? resourcePath.getResourceType().subPath(newName) : parent.getChild(newName);
        Optional<ProjectResource> current = project.getResource(resourcePath);
        if (target.equals(resourcePath) && current.isPresent()) {
            return true;
        }
        if (current.isEmpty() || project.getResource(target).isPresent()) {
            ErrorUtil.showWarning(current.isEmpty() ? "No resource at " + resourcePath : "A resource already exists at " + target,
                BundleUtil.i18n("words.rename"));
            return false;
        }
        commitAllIfOpen();
        // the resource first, then those below it (their paths start with the resource's)
        List<ResourcePath> moved = new ArrayList<>(gatherChildrenIds(project));
        int depth = resourcePath.getPath().getPathLength();
        for (ResourcePath p : moved) {
            List<String> parts = new ArrayList<>(target.getPath().getParts());
            parts.addAll(p.getPath().getParts().subList(depth, p.getPath().getPathLength()));
            project.createResource(project.getResource(p).orElseThrow().toBuilder()
                .setResourcePath(new ResourcePath(p.getResourceType(), new StringPath(parts))).build());
        }
        try {
            for (int i = moved.size() - 1; i >= 0; i--) {
                project.deleteResource(moved.get(i));
            }
        } catch (ResourceNotFoundException e) {
            return false;
        }
        resourcePath = target;
        resourceId = new ProjectResourceId(project.getName(), target);
        setName(newName);
        setText(newName);
        return true;
    }

    protected void addOverrideEnabledMenuItem(JPopupMenu menu) {
        JMenuItem item = new JMenuItem(BundleUtil.i18n("words.overridable"));
        item.setEnabled(false);
        menu.add(item);
    }

    protected void addProtectMenuItem(JPopupMenu menu) {
        JMenuItem item = new JMenuItem(BundleUtil.i18n("words.protected"));
        item.setEnabled(false);
        menu.add(item);
    }

    protected void addOverrideOrDiscardOverridesMenuItem(JPopupMenu menu) {
        overrideAction.setEnabled(isInherited());
        menu.add(overrideAction);
    }

    protected void addExportMenuItem(JPopupMenu menu) {
        menu.add(new AbstractAction(BundleUtil.i18n("Actions.ExportResource")) {
            public void actionPerformed(ActionEvent e) {
                context.exportResources(new ArrayList<>(gatherChildrenIds(context.getProject())));
            }
        });
    }

    @Override
    public String getPathString() {
        return resourcePath == null ? super.getPathString() : resourcePath.getFolderPath();
    }
}
