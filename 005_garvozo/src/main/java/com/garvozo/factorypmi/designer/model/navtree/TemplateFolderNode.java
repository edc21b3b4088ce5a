/*
 * Represents a folder of template resources in the designer's navigation tree, either the
 * top-level templates root or a nested subfolder, and handles clipboard, drag, delete and
 * context-menu operations for the templates beneath it. Copy commits any open template editors,
 * then packs the selected resources into a Transferable. Cut is copy, then clipboard, then delete.
 * Paste parses template resources back out and runs a ResourcePasteAction. Delete closes open
 * editors and runs a ResourceDeleteAction. Successful paste and delete actions are registered with
 * the UndoManager under the TemplateFolderNode class, which onSelected makes the active undo
 * context.
 */
package com.garvozo.factorypmi.designer.model.navtree;

import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.tools.TemplateTransferObject;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.MultiplexedTransferable;
import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.import_export.ProjectImporter;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceUndoAction;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction;
import com.garvozo.ignition.designer.navtree.model.ResourcePasteAction;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * The Folder Node for the Navigation Tree
 */
public class TemplateFolderNode extends FolderNode {

    private static final UUID TEMPLATE_FOLDER_ROOT = UUID.fromString("f4b6692c-a312-4278-8ec4-cf20b161beb3");

    /**
     * Shared by both constructors; supplies the workspace, handler and project, and is passed on
     * to every child node this folder creates.
     */
    private final VisionDesignerImpl vision;

    @Override
    protected LoggerEx newLogger() {
        return VisionModule.getLogger("project-browser.template-folder-node");
    }

    @Override
    public String getWorkspaceName() {
        return "windows";
    }

    /**
     * The only way to reach the private root constructor; subfolders are built through the public
     * constructor instead.
     */
    public static TemplateFolderNode createRootNode(VisionDesignerImpl vision) {
        return new TemplateFolderNode(vision);
    }

    /**
     * Root form, which has no backing ProjectResource; it passes the template resource type to the
     * superclass and sets a fixed name, localized text and icon.
     */
    private TemplateFolderNode(VisionDesignerImpl vision) {
        super(vision.getDesignerContext(), TemplateManager.RESOURCE_TYPE, 4);
        this.vision = vision;
        setName("templates");
        String text = BundleUtil.get().getString("fpmi.NavTree.TemplateRoot.Name");
        setText(text);
        setIcon(NavTreeIcon.createIcon("nav/templates.png"));
    }

    /**
     * Subfolder form wrapping an existing folder resource and reusing that resource's application
     * scope; createChildNode builds folders this way.
     */
    public TemplateFolderNode(VisionDesignerImpl fpmi, ProjectResource folder) {
        super(fpmi.getDesignerContext(), folder, folder.getApplicationScope());
        vision = fpmi;
    }

    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        // Before we can copy to the clipboard, we need to make sure the things we are copying are not being edited.
        // Easiest way to do this is to commit before we copy it.
        for (AbstractNavTreeNode node : selectedChildren) {
            // Called with close false and commit true, so open template editors are committed but
            // stay open, and the copied resources include unsaved edits.
            closeAndCommit(node, false, true);
        }

        @SuppressWarnings("unchecked")
        List<AbstractResourceNavTreeNode> navTreeChildren = (List<AbstractResourceNavTreeNode>) selectedChildren;
        List<ProjectResource> resources = AbstractResourceUndoAction.extractProjectResources(navTreeChildren);
        // A single selected template is offered in two forms at once: the serialized resources and
        // a TemplateTransferObject holding that template's resource path.
        if (selectedChildren.size() == 1 && selectedChildren.get(0) instanceof TemplateNode) {
            TemplateNode tNode = (TemplateNode) selectedChildren.get(0);
            Transferable direct = new LocalObjectTransferable(new TemplateTransferObject(tNode.getResourcePath()));
            return new MultiplexedTransferable(ResourceTransferUtil.toTransferable(resources), direct);
        } else {
            return ResourceTransferUtil.toTransferable(resources);
        }
    }

    /**
     * Recursive helper. A template node is acted on only when its template is open (non-null). A
     * folder passes the same flags to each child, and any other node type is ignored. When close
     * is true, commit is not applied directly; it is stored as the COMMIT_HINT client property
     * before the workspace closes the designable.
     */
    private void closeAndCommit(AbstractNavTreeNode node, boolean close, boolean commit) {
        if (node instanceof TemplateNode && ((TemplateNode) node).getTemplate() != null) {
            TemplateNode templateNode = (TemplateNode) node;

            if (templateNode.getTemplate() != null) {
                if (close) {
                    templateNode.getTemplate().putClientProperty(WindowWorkspace.COMMIT_HINT, commit);
                    vision.getWorkspace().closeDesignable(templateNode.getTemplate());
                } else if (commit) {
                    vision.getWorkspace().commitDesignable(templateNode.getResourcePath());
                }
            }
        } else if (node instanceof TemplateFolderNode) {
            for (int i = 0; i < node.getChildCount(); i++) {
                closeAndCommit(node.getChildAt(i), close, commit);
            }
        }
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        // The copy runs first so edits are committed and the clipboard holds the content before
        // the originals are deleted with reason Cut.
        Transferable tx = doCopy(selectedChildren);
        getClipboard().setContents(tx, null);

        doDelete(selectedChildren, AbstractNavTreeNode.DeleteReason.Cut);
        return tx;
    }

    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren,
        Transferable clipboardContents, boolean isDrop) {
        try {
            AbstractNavTreeNode node = selectedChildren.get(0);

            // Pasting onto the source itself is abandoned quietly with false, without an error
            // dialog.
            if (pastingOnSelf(selectedChildren, clipboardContents)) {
                return false;
            }


            List<ProjectResource> resources;
            try {
                // Only resources of the template type are accepted; unreadable content becomes a
                // localized error that the outer catch shows.
                resources = ResourceTransferUtil.fromTransferable(
                    clipboardContents,
                    TemplateManager.RESOURCE_TYPE);
            } catch (ResourceTransferUtil.ResourceTransferException rte) {
                throw new LocalizedMessageException("fpmi.Template.Drop.BadContent", rte);
            }


            // For example, clipboard data holding only non-template resources yields an empty list
            // and this message.
            if (resources.isEmpty()) {
                throw new LocalizedMessageException("fpmi.Template.Paste.NoTemplates");
            }

            // Only the first selected node is used, which canPaste guarantees is the sole one. A
            // template target pastes into its parent folder. Any other node is cast to FolderNode,
            // and if that cast fails the outer catch reports it.
            AbstractNavTreeNode parent;
            if (node instanceof TemplateNode) {
                TemplateNode tNode = (TemplateNode) node;
                parent = (AbstractResourceNavTreeNode) tNode.getParent();
            } else {
                parent = (FolderNode) node;
            }

            ResourcePasteAction action = new ResourcePasteAction(context,
                    node,
                    (AbstractResourceNavTreeNode) parent, resources,
                    "fpmi.Template.Noun");

            // Undo is registered only when the paste actually executed.
            if (!action.execute()) {
                return false;
            }
            UndoManager.getInstance().add(action, TemplateFolderNode.class);

            return true;
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
            return false;
        }
    }

    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
        // The guard avoids building the list string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Deleting: " + selectedChildren);
        }

        // Close everything being deleted, without committing it.
        for (AbstractNavTreeNode node : selectedChildren) {
            // Called with close true and commit false: each open editor is closed with COMMIT_HINT
            // false before its resource is removed.
            closeAndCommit(node, true, false);
        }

        @SuppressWarnings("unchecked")
        List<AbstractResourceNavTreeNode> rChildren = (List<AbstractResourceNavTreeNode>) selectedChildren;
        // The action word comes from the reason, so a cut and a plain delete are worded
        // differently.
        ResourceDeleteAction delete = new ResourceDeleteAction(context, rChildren,
                reason.getActionWordKey(),
                "fpmi.words.window");
        if (delete.execute()) {
            UndoManager.getInstance().add(delete, TemplateFolderNode.class);
        }
    }

    @Override
    public int getSortOrder() {
        // The root sorts with value 11, while every nested folder uses 0.
        if (isTopLevelNode()) {
            return 11;
        }
        return 0;
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable clipboard) {
        // Requires exactly one selected node because doPaste reads only the first one, and
        // clipboard data in the resource flavor.
        return isEditActionHandler() &&
                selectedChildren != null &&
                selectedChildren.size() == 1 &&
                clipboard != null &&
                clipboard.isDataFlavorSupported(ResourceTransferUtil.DATA_FLAVOR);
    }

    public boolean canDrag(List<AbstractNavTreeNode> draggedChildren) {
        // A drag is allowed only when the whole selection passes the checks in allowed.
        return allowed(draggedChildren);
    }

    @Override
    public boolean canDrop(AbstractNavTreeNode dropTarget, List<DataFlavor> flavors) {
        // Only the target's type is checked; the offered flavors are not examined.
        return dropTarget instanceof TemplateFolderNode || dropTarget instanceof WindowNode;
    }

    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        // Any template node in the selection enables copy; otherwise the superclass decides.
        return selectedChildren.stream().anyMatch( c -> c instanceof TemplateNode) || super.canCopy(selectedChildren);
    }

    @Override
    public void onSelected() {
        UndoManager.getInstance().setSelectedContext(TemplateFolderNode.class);
    }

    /**
     * One disallowed element rejects the whole list. For example, [TemplateNode, WindowNode]
     * returns false at the WindowNode, and a restricted TemplateFolderNode also returns false.
     */
    private boolean allowed(List<AbstractNavTreeNode> children) {
        if (!isEditActionHandler() || children == null || children.isEmpty()) {
            return false;
        }

        for (Object child : children) {
            if (child instanceof TemplateNode || child instanceof TemplateFolderNode) {
                if (((AbstractNavTreeNode) child).isRestricted()) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public Icon getExpandedIcon() {
        // The root keeps its templates icon when expanded; subfolders use the default expanded
        // folder icon.
        return isTopLevelNode() ? getIcon() : super.getExpandedIcon();
    }


    @Override
    protected AbstractNavTreeNode createChildNode(ProjectResource r) {
        // Resources of any other type get no child node (null).
        if (TemplateManager.RESOURCE_TYPE.equals(r.getResourceType())) {
            if (r.isFolder()) {
                return new TemplateFolderNode(vision, r);
            } else {
                return new TemplateNode(vision, r);
            }
        }
        return null;
    }

    /**
     * New templates are created 200 by 200 inside this folder's resourcePath, and the callback
     * selects the created child by its path.
     */
    protected Action newTemplateAction = new BaseAction("fpmi.NavTree.Templates.NewTemplate", IconUtil.getRootIconScaled("nav/templates.png", 16)) {
        public void actionPerformed(ActionEvent e) {
            TemplateFolderNode.this.vision.addNewTemplate(resourcePath, 200, 200, p -> selectChild(p));
        }
    };

    // Imports project resources from the template folder menu.
    protected Action importTemplates = new BaseAction("Actions.ImportResource", IconUtil.getIcon("import1")) {
        @Override
        public void actionPerformed(ActionEvent ae) {
            // Opens the general project importer for the whole designer context, not just this
            // folder.
            ProjectImporter.importProject(context);
        }
    };


    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        // Edit actions are set up from the current selection before any of them are added to the
        // menu.
        setupEditActions(paths, selection);

        menu.add(newTemplateAction);
        menu.add(newFolderAction);

        menu.setName("template-folder-popup");

        // The root offers only the template browser and paste, while subfolders get the full set
        // of edit actions.
        if (isTopLevelNode()) {
            menu.add(vision.getHandler().getTemplateBrowserAction());

            menu.addSeparator();
            menu.add(pasteAction);
        } else {
            menu.addSeparator();
            addEditActions(menu);
        }

        menu.addSeparator();

        menu.add(importTemplates);
        menu.add(new BaseAction("Actions.ExportResource", IconUtil.getIcon("export1")) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The ids come from gatherChildrenIds on each selected resource node; nodes that
                // are not resource nodes are skipped.
                List<ResourcePath> ids = new ArrayList<>();
                for (AbstractNavTreeNode node : selection) {
                    if (node instanceof AbstractResourceNavTreeNode) {
                        Collection<ResourcePath> c = ((AbstractResourceNavTreeNode) node).gatherChildrenIds(vision.getProject());
                        ids.addAll(c);
                    }
                }
                vision.getDesignerContext().exportResources(ids);
            }
        });
    }

    /**
     * Leaves out the event source. For example, name "text" changing from "a" to "b" gives
     * PropertyChangeEvent[propertyName=text, oldValue=a, newValue=b].
     */
    static String toString(PropertyChangeEvent evt) {
        // don't include source
        return "PropertyChangeEvent[propertyName=" + evt.getPropertyName()
            + ", oldValue=" + evt.getOldValue()
            + ", newValue=" + evt.getNewValue()
            + "]";
    }
}
