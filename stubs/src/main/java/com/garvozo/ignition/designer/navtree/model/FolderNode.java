// Stand-in for the host platform: a project browser folder of the resources of one type: the
// type's root, or a folder resource. Its children are the resources in it, made by createChildNode;
// it follows the project's changes of its type. New folders are made with newFolderAction. It
// handles the edit actions on its children.
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class FolderNode extends AbstractResourceNavTreeNode {
    private final int applicationScope;

    protected final Action newFolderAction = new AbstractAction(BundleUtil.i18n("words.newfolder")) {
        public void actionPerformed(ActionEvent e) {
            String name = JOptionPane.showInputDialog(null, BundleUtil.i18n("words.newfolder"));
            if (name != null && !name.trim().isEmpty()) {
                createFolder(name.trim());
            }
        }
    };

    private final ProjectResourceListener projectListener = new ProjectResourceListener() {
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> ops) {
            changed(new ArrayList<>(ops));
        }

        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> ops) {
        }

        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> ops) {
            changed(new ArrayList<>(ops));
        }
    };
    private boolean listening;

    /** The root folder of the type. */
    public FolderNode(DesignerContext context, ResourceType type, int applicationScope) {
        super(context, type.rootPath(), true);
        this.applicationScope = applicationScope;
    }

    /** A folder resource. */
    public FolderNode(DesignerContext context, ProjectResource folder, int applicationScope) {
        super(context, folder.getResourcePath(), true);
        this.applicationScope = applicationScope;
        setName(folder.getResourceName());
        setText(folder.getResourceName());
    }

    public int getApplicationScope() {
        return applicationScope;
    }

    /** Whether this is the root folder of its type. */
    public boolean isTopLevelNode() {
        return resourcePath.getPath().getPathLength() == 0;
    }

    @Override
    public void install(AbstractNavTreeNode parent) {
        super.install(parent);
        if (!listening && context != null) {
            context.getProject().addProjectResourceListener(projectListener);
            listening = true;
        }
    }

    @Override
    protected void uninstall() {
        super.uninstall();
        if (listening) {
            context.getProject().removeProjectResourceListener(projectListener);
            listening = false;
        }
    }

    /** A change to a resource directly in this folder rebuilds the children. */
    private void changed(List<ChangeOperation> ops) {
        for (ChangeOperation op : ops) {
            com.garvozo.ignition.common.project.resource.ResourcePath p = op.getResourceId().getResourcePath();
            if (Objects.equals(p.getResourceType(), getResourceType())
                && Objects.equals(p.getPath().getParentPath(), resourcePath.getPath())) {
                recreate();
                return;
            }
        }
    }

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        List<AbstractNavTreeNode> nodes = new ArrayList<>();
        context.getProject().browse(resourcePath).ifPresent(resources -> {
            for (ProjectResource r : resources) {
                AbstractNavTreeNode node = createChildNode(r);
                if (node == null) {
                    node = createChildNode(DesignableProject.toResource(r));
                }
                if (node != null) {
                    nodes.add(node);
                }
            }
        });
        return nodes;
    }

    /** The node for a resource in the folder, or null for none. */
    protected AbstractNavTreeNode createChildNode(ProjectResource resource) {
        return null;
    }

    /** The node for a resource in the folder (in the newer form), or null for none. */
    protected AbstractNavTreeNode createChildNode(Resource resource) {
        return null;
    }

    /** Makes a folder resource of the given name in this folder; a name that is taken is refused (the user is told why). */
    protected void createFolder(String name) {
        com.garvozo.ignition.common.project.resource.ResourcePath path = resourcePath.getChild(name);
        if (context.getProject().getResource(path).isPresent()) {
            ErrorUtil.showWarning("A resource already exists at " + path, BundleUtil.i18n("words.newfolder"));
            return;
        }
        context.getProject().createResource(ProjectResource.newBuilder()
            .setProjectName(context.getProject().getName())
            .setResourcePath(path)
            .setApplicationScope(applicationScope)
            .setFolder(true)
            .build());
    }

    /** Selects the children standing for these resources. */
    public void selectChild(ResourcePath... paths) {
        recreate();
        boolean multi = false;
        for (ResourcePath p : paths) {
            for (AbstractNavTreeNode child : children) {
                if (child instanceof AbstractResourceNavTreeNode
                    && Objects.equals(((AbstractResourceNavTreeNode) child).getResourcePath(), p)) {
                    child.select(multi);
                    multi = true;
                }
            }
        }
    }

    @Override
    public boolean isEditActionHandler() {
        return true;
    }

    /** The folder's resources (not a type's root) may be copied unless one is restricted. */
    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        return !selectedChildren.isEmpty() && selectedChildren.stream().allMatch(n -> n instanceof AbstractResourceNavTreeNode r
            && r.getResourcePath().getPath().getPathLength() > 0 && !n.isRestricted());
    }

    /** The folder's resources may be deleted (or cut) unless one is restricted or inherited. */
    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        return canCopy(selectedChildren) && selectedChildren.stream()
            .noneMatch(n -> ((AbstractResourceNavTreeNode) n).isInherited());
    }

    /** A transfer holding copies of the resources (ProjectResource or Resource). */
    protected java.awt.datatransfer.Transferable createResourceCopy(List<?> resources) {
        List<ProjectResource> copies = new ArrayList<>();
        for (Object o : resources) {
            if (o instanceof ProjectResource) {
                copies.add((ProjectResource) o);
            } else if (o instanceof Resource) {
                Resource r = (Resource) o;
                context.getProject().getResource(r.getResourcePath()).ifPresent(copies::add);
            }
        }
        return com.garvozo.ignition.client.util.ResourceTransferUtil.toTransferable(copies);
    }
}
