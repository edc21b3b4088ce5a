/*
 * Builds a folder node for one client script resource type, whose children are nested folders or
 * script nodes that share its workspace, title key and default-builder supplier. Copy gathers the
 * selected resource nodes into a transferable, and delete delegates to ClientScriptNode's shared
 * helper. Paste reads resources of this type from the clipboard and runs an undoable paste action
 * under this folder. The context menu offers a new-script action that opens a creation dialog; at
 * top level it also adds paste, override and export items.
 */
package com.garvozo.factorypmi.designer.workspace.nav;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceUndoAction;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.ResourcePasteAction;
import com.garvozo.ignition.designer.project.CreateResourceDialog;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Nullable;

public class ClientScriptFolderNode extends FolderNode {

    private final WindowWorkspace workspace;
    /**
     * Prefix for bundle keys; ".Name", ".Desc", ".Actions" and ".Actions.Name" are appended to it
     * for the node and menu text.
     */
    private final String titleKey;
    /**
     * Called each time a resource is created, to obtain a consumer that fills in the new
     * resource's defaults; it is handed down unchanged to child folders and script nodes.
     */
    private final Supplier<Consumer<ResourceBuilder>> defaultResourceBuilder;

    /**
     * Serves as the icon of both the new-script menu action and every child script node; nothing
     * in this class assigns it.
     */
    protected Icon newResourceIcon;

    public ClientScriptFolderNode(
        WindowWorkspace workspace,
        ResourceType resourceType,
        String titleKey,
        Supplier<Consumer<ResourceBuilder>> defaultResourceBuilder
    ) {
        super(workspace.getDesignerContext(), resourceType, 4);

        this.workspace = workspace;
        this.titleKey = titleKey;
        this.defaultResourceBuilder = defaultResourceBuilder;

        setName(BundleUtil.i18n(titleKey + ".Name"));
        setTooltip(BundleUtil.i18n(titleKey + ".Desc"));


    }

    @Nullable
    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {

        // Keeps only resource-backed nodes: a selection of two script nodes and one plain node
        // yields two resources to copy.
        List<AbstractResourceNavTreeNode> navTreeChildren = new ArrayList<>();

        for (AbstractNavTreeNode node : selectedChildren) {
            if (node instanceof AbstractResourceNavTreeNode eventNode) {
                navTreeChildren.add(eventNode);
            }
        }

        List<Resource> resources = AbstractResourceUndoAction.extractProjectResources(navTreeChildren);
        return createResourceCopy(resources);
    }

    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {

        // Uses this folder's resource type as the undo context, so the delete is undone within
        // that type's undo history.
        ClientScriptNode.deleteClientScriptResources(context, selectedChildren, reason, resourcePath.getResourceType());
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, @Nullable Transferable data) {

        // Only a single selected target with clipboard data in the resource transfer flavor
        // qualifies; doPaste still validates the actual content.
        return (
            selectedChildren != null &&
            selectedChildren.size() == 1 &&
            data != null &&
            data.isDataFlavorSupported(ResourceTransferUtil.DATA_FLAVOR)
        );
    }

    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable clipboardContents, boolean isDrop) {

        // Only the first selected node is used as the target; a null or empty selection returns
        // false without any message.
        if (selectedChildren != null && !selectedChildren.isEmpty()) {
            AbstractNavTreeNode node = selectedChildren.get(0);

            List<Resource> resources;

            try {
                // Extracts only resources of this folder's type; data in an unreadable format
                // produces an error dialog and cancels the paste.
                resources = ResourceTransferUtil.fromTransferable(clipboardContents, getResourceType());
            } catch (ResourceTransferUtil.ResourceTransferException rte) {
                ErrorUtil.showError(new LocalizedMessageException("NavTree.PasteWrongFormat", rte));
                return false;
            }

            // A clipboard that holds only resources of other types yields an empty list and a
            // "nothing relevant" error.
            if (resources.isEmpty()) {
                ErrorUtil.showError(new LocalizedMessageException("NavTree.PasteNothingRelevant"));
                return false;
            }


            // Pasting onto a script places the resources in that script's parent folder; any other
            // target is cast to ClientScriptFolderNode and used directly.
            AbstractResourceNavTreeNode pasteParent = (node instanceof ClientScriptNode)
                ? (AbstractResourceNavTreeNode) ((ClientScriptNode) node).getParent()
                : (ClientScriptFolderNode) node;

            try {
                ResourcePasteAction action = new ResourcePasteAction(
                    context,
                    node,
                    pasteParent,
                    resources,
                    getWorkspaceName()
                );

                // Only a paste that executes successfully is registered with the undo manager
                // under this resource type.
                if (!action.execute()) {
                    return false;
                } else {
                    UndoManager.getInstance().add(action, getResourceType());
                    return true;
                }
            } catch (Exception ex) {
                // Any exception from building or running the action is shown to the user, and the
                // method falls through to return false.
                ErrorUtil.showError(ex);
            }
        }

        return false;
    }

    @Override
    protected AbstractNavTreeNode createChildNode(Resource resource) {

        // Resources of other types yield null, so no child is created for them. Folders become
        // nested folder nodes with the same settings.
        if (getResourceType().equals(resource.getResourceType())) {
            if (resource.isFolder()) {
                return new ClientScriptFolderNode(workspace, resource.getResourceType(), titleKey, defaultResourceBuilder);
            } else {
                // The anonymous subclass reports itself as editable, which makes
                // ClientScriptNode.onSelected skip setting the undo context.
                return new ClientScriptNode(workspace, resource.getResourcePath(), newResourceIcon, defaultResourceBuilder) {
                    @Override
                    public boolean isEditable() {
                        return true;
                    }
                };
            }
        } else {
            return null;
        }
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        // Prepares the edit actions for the current paths and selection before any menu items are
        // added.
        setupEditActions(paths, selection);

        addNewScriptAction(menu);
        // A top-level folder gets paste, override or discard, and export items, while nested
        // folders get the standard edit actions instead.
        if (isTopLevelNode()) {
            menu.add(pasteAction);
            addOverrideOrDiscardOverridesMenuItem(menu);
            menu.addSeparator();
            addExportMenuItem(menu);
        } else {
            addEditActions(menu);
        }
    }

    @Override
    public void onSelected() {
        // Selecting the folder routes undo and redo to this resource type.
        UndoManager.getInstance().setSelectedContext(getResourceType());
    }

    private void addNewScriptAction(JPopupMenu menu) {


        // The dialog is built afresh each time the action runs. New resources go into this folder,
        // or into the type's root path when this node has no resource path. Each run takes a fresh
        // default builder.
        menu.add(BaseAction.create(titleKey + ".Actions",
                                   newResourceIcon,
                                   () -> CreateResourceDialog.newBuilder()
                                                             .setContext(workspace.getDesignerContext())
                                                             .setFolder(Objects.requireNonNullElseGet(resourcePath, getResourceType()::rootPath))
                                                             .setNoun(BundleUtil.i18n(titleKey + ".Name"))
                                                             .setTitle(BundleUtil.i18n(titleKey + ".Actions.Name"))
                                                             .setResourceBuilder(defaultResourceBuilder.get())
                                                             .setOnAfterCreated(path -> {
                                                                 // After creation the script opens in the workspace,
                                                                 // and the folder expands to select the new child.
                                                                 workspace.openScript(path);
                                                                 expand();
                                                                 selectChild(path);
                                                             })
                                                             .buildAndDisplay()));

    }

}
