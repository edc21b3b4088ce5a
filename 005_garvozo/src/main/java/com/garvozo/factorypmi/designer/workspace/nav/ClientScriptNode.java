/*
 * Builds the nav-tree node for a single client script resource and ties the tree entry to its
 * editor tab in WindowWorkspace. The constructor derives the node's name, text, icon and styling
 * from the resource path and project resource. It also registers a tab listener that selects this
 * node whenever its editor is selected, and builds the close-and-commit and close-and-revert
 * actions. Opening the node creates a missing resource with defaults and then opens the editor,
 * and uninstall removes the listener. The static deleteClientScriptResources closes the editors of
 * selected scripts before running an undoable delete, and ClientScriptFolderNode uses it as well.
 */
package com.garvozo.factorypmi.designer.workspace.nav;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptNode;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener;

import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;

import org.apache.commons.text.WordUtils;
import org.jetbrains.annotations.Nullable;

public class ClientScriptNode extends AbstractResourceNavTreeNode {
    protected final WindowWorkspace workspace;

    private final Supplier<Consumer<ResourceBuilder>> defaultResourceBuilder;
    private final Action closeAndCommit;
    private final Action closeAndRevert;

    public ClientScriptNode(
        WindowWorkspace workspace,
        ResourcePath resourcePath,
        Icon icon,
        Supplier<Consumer<ResourceBuilder>> defaultResourceBuilder
    ) {
        super(workspace.getDesignerContext(), resourcePath, false);

        this.workspace = workspace;
        this.defaultResourceBuilder = defaultResourceBuilder;

        String resourceName = resourcePath.getName();
        // Only resource-type folder paths are capitalized, so a name such as "gateway" shows as
        // "Gateway"; all other names are shown unchanged.
        String displayedName = resourcePath.isResourceTypeFolder() ? WordUtils.capitalize(resourceName) : resourceName;

        setName(resourceName);
        setText(displayedName);
        setIcon(icon);
        // The italic style reflects isChanged() at the time of construction.
        setItalic(isChanged());
        // The node is bold only when its project resource exists and is a singleton; a missing
        // resource leaves the text plain.
        getProjectResource().map(r -> r.toResource()).filter(Resource::isSingletonResource).ifPresent(r -> setBold(true));

        // Registered here and removed in uninstall, so the workspace stops notifying a node once
        // it has been removed from the tree.
        workspace.addTabbedWorkspaceListener(workspaceListener);

        closeAndCommit = BaseAction.create(
            "Actions.CloseAndCommit",
            VectorIcons.get("close-commit"),
            () -> workspace.closeScript(resourcePath, true)
        );

        // Closes the editor without committing, then calls revert() on this node.
        closeAndRevert = BaseAction.create(
            "Actions.CloseAndRevert",
            VectorIcons.get("close-revert"),
            () -> {
                workspace.closeScript(resourcePath, false);
                revert();
            }
        );
    }



    @Override
    public void onSelected() {
        // Editable nodes, such as those created by ClientScriptFolderNode, leave the undo context
        // unchanged.
        if (!isEditable()) {
            UndoManager.getInstance().setSelectedContext(resourcePath.getResourceType());
        }

        // if the tab is open, select the tab when the node is selected
        if (workspace.isEditorOpen(resourcePath)) {
            workspace.openScript(resourcePath);
        }
    }

    @Override
    protected void addEditActions(JPopupMenu menu) {
        // The close actions appear only while an editor is open and the resource is not inherited.
        if (isOpen() && !isInherited()) {
            menu.add(closeAndCommit);
            menu.add(closeAndRevert);
        }
        super.addEditActions(menu);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        return true;
    }

    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
        deleteClientScriptResources(context, selectedChildren, reason, resourcePath.getResourceType());
    }

    /**
     * Copy and paste are refused on the script node itself; ClientScriptFolderNode implements both
     * operations.
     */
    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        return false;
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, @Nullable Transferable data) {
        return false;
    }

    @Override
    protected void open() {
        // A resource that does not yet exist in the project is first created from a fresh default
        // builder, so the editor always opens on an existing resource.
        if (getProjectResource().isEmpty()) {
            context.getProject().createResourceSafe(resourcePath, defaultResourceBuilder.get());
        }

        workspace.openScript(getResourcePath());
    }


    @Override
    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        super.addBadges(renderer, selected);

        getProjectResource()
            .filter(resource -> !ResourceUtil.isEnabled(resource))
            .ifPresent(resource -> renderer.addBadge(EventScriptNode.DISABLED_BADGE, selected));
    }

    protected boolean isOpen() {
        return workspace.isEditorOpen(getResourcePath());
    }

    @Override
    protected void uninstall() {
        super.uninstall();

        workspace.removeTabbedWorkspaceListener(workspaceListener);
    }

    /**
     * Commits the editor's content but leaves its tab open; nothing happens if no editor is open.
     */
    public void commitIfOpen() {
        if (workspace.isEditorOpen(resourcePath)) {
            workspace.commitScript(resourcePath);
        }
    }

    public void closeAndCommit() {
        // Closes the editor through the single-argument closeScript, and only if an editor is
        // open.
        if (workspace.isEditorOpen(resourcePath)) {
            workspace.closeScript(resourcePath);
        }
    }

    static void deleteClientScriptResources(DesignerContext context, List<? extends AbstractNavTreeNode> children, DeleteReason reason, Object undoContext) {

        // Closes the open editors of the selected script nodes before the delete runs; other node
        // types are passed through untouched.
        for (AbstractNavTreeNode node : children) {
            if (node instanceof ClientScriptNode clientScriptNode) {
                clientScriptNode.closeAndCommit();
            }
        }

        // The raw List cast lets a list of any nav-tree node subtype be passed to the delete
        // action; "words.script" supplies the noun for the confirmation text.
        ResourceDeleteAction delete = new ResourceDeleteAction(
            context,
            (List) children,
            reason.getActionWordKey(),
            "words.script"
        );

        // Only a delete that actually executes is added to undo, under the caller's context.
        if (delete.execute()) {
            UndoManager.getInstance().add(delete, undoContext);
        }
    }

    /**
     * The field initializer runs before the constructor body, so the listener already exists when
     * the constructor registers it.
     */
    private final TabbedWorkspaceListener workspaceListener = new TabbedWorkspaceListener() {
        // Records whether this node's editor was the most recently selected one; it is set and
        // cleared only inside editorSelected.
        boolean selected = false;

        @Override
        public void editorSelected(ResourceEditor editor) {
            // we select the node if the new editor is selected
            if (editor != null && editor.getResourcePath().equals(resourcePath)) {
                this.selected = true;
                select();
            }
            // clear the flag if this node's editor was previously selected
            else if (selected) {
                this.selected = false;
            }
        }
    };
}
