/*
 * Serves as a project-browser tree node for window folders, covering both the root "windows" node
 * and nested folders. It builds child nodes from window resources and offers popup actions to
 * create main, popup and docked windows, to create folders, and to import and export. Copy first
 * commits the open window designables so that the copied resource data matches the editor. Delete
 * closes those designables without committing. Cut is a copy, then a clipboard write, then a
 * delete with the Cut reason. Successful paste and delete actions are added to the UndoManager
 * under the WindowFolderNode.class context, and onSelected sets that same context.
 */
package com.garvozo.factorypmi.designer.model.navtree;

import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.script.ClientFileUtilities;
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
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceUndoAction;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction;
import com.garvozo.ignition.designer.navtree.model.ResourcePasteAction;

import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class WindowFolderNode extends FolderNode {

    /**
     * Only the top-level node reports this value from getSortOrder; nested folders report 0.
     */
    public static final int SORT_ORDER = 10;

    /**
     * Designer handle set by both constructors; actions use it to create windows, and copy and
     * delete use it to reach the window workspace.
     */
    private VisionDesignerImpl vision;

    // Actions
    protected Action newPopupWindow = new BaseAction("fpmi.Actions.NewWindow",
                                                     NavTreeIcon.createIcon("nav/window-popup.png")) {
        public void actionPerformed(ActionEvent e) {
            // Creates the window under this folder's resourcePath, and the callback selects the
            // new window's path as a child of this node.
            vision.newPopupWindow(resourcePath, p -> selectChild(new ResourcePath[] {p}));        }
    };

    protected Action newMainWindow = new BaseAction("fpmi.Actions.NewMainWindow",
                                                    NavTreeIcon.createIcon("nav/window.png")) {
        public void actionPerformed(ActionEvent e) {
            vision.newMainWindow(resourcePath, p -> selectChild(new ResourcePath[] {p}));
        }
    };

    protected Action newDockedWindow = new BaseAction("fpmi.Actions.NewDockedWindow",
                                                      NavTreeIcon.createIcon("nav/window-docked.png")) {
        public void actionPerformed(ActionEvent e) {
            vision.newDockedWindow(resourcePath, p -> selectChild(new ResourcePath[] {p}));
        }
    };

    /**
     * Imports only when the user approves the dialog and the chosen file name ends with the
     * project-backup extension; any other file, or a cancelled dialog, does nothing and shows no
     * message.
     */
    protected Action importWindows = new BaseAction("Actions.ImportResource", IconUtil.getIcon("import1")) {
        public void actionPerformed(ActionEvent ae) {

            final String projExt = BundleUtil.get()
                                             .getString("Extensions.ProjectBackup");
            JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.FILES_ONLY,
                                              BundleUtil.get().getString("Exporter.SaveAs.Desc"), new String[] {projExt});

            int ret = chooser.showOpenDialog(WindowFolderNode.this.context.getFrame());
            if (ret == JFileChooser.APPROVE_OPTION) {
                File theFile = chooser.getSelectedFile();
                // Both sides are lowercased, so a file name that differs from the extension only
                // in letter case still matches.
                if (theFile.getName()
                           .toLowerCase()
                           .endsWith(projExt.toLowerCase())) {

                    ProjectImporter.importProject(WindowFolderNode.this.context, theFile);
                }
            }
        }
    };

    @Override
    protected LoggerEx newLogger() {
        return VisionModule.getLogger("project-browser.window-folder-node");
    }

    @Override
    @SuppressWarnings("MethodDoesntCallSuperMethod")
    public String getWorkspaceName() {
        return "windows";
    }

    /**
     * Factory for the root node, because the root constructor is private.
     */
    public static WindowFolderNode createRootNode(VisionDesignerImpl fpmi) {
        return new WindowFolderNode(fpmi);
    }

    private WindowFolderNode(VisionDesignerImpl fpmi) {
        // The root is built from the window resource type rather than a folder resource, and it
        // gets a fixed name, a localized label and an icon.
        super(fpmi.getDesignerContext(), WindowInfo.RESOURCE_TYPE, 4);
        this.vision = fpmi;

        setName("windows");
        setText(BundleUtil.get().getString("fpmi.NavTree.WindowRoot.Name"));
        setIcon(NavTreeIcon.createIcon("nav/windows.png"));
    }

    /**
     * Constructor for nested folders, called from createChildNode for each window-type folder
     * resource.
     */
    public WindowFolderNode(VisionDesignerImpl fpmi, ProjectResource folder) {
        super(fpmi.getDesignerContext(), folder, 4);
        this.vision = fpmi;
    }

    @Override
    public int getSortOrder() {
        if (isTopLevelNode())
            return SORT_ORDER;

        return 0;
    }

    //
    // Editing
    //
    @Override
    @SuppressWarnings("unchecked")
    public Transferable doCopy(final List<? extends AbstractNavTreeNode> selectedChildren) {
        log.debugf("doCopy: %s", selectedChildren);

        /*
            ProjectResource tree must be in sync with the designable tree.  Since exporting gets data
            from the resource tree, we must commit the designables when copying.
        */
        for (AbstractNavTreeNode node : selectedChildren) {
            // close=false and commit=true, so open windows stay open but their edits are written
            // to the resource tree before the export reads it.
            closeAndCommit(node, false, true);
        }

        // The unchecked cast assumes every selected node is a resource node.
        List<ProjectResource> resources = AbstractResourceUndoAction.extractProjectResources(
                (List<AbstractResourceNavTreeNode>) selectedChildren
        );

        return createResourceCopy(resources);
    }

    /**
     * Walks a node's whole subtree. A WindowNode with no open window is skipped, a
     * WindowFolderNode recurses into each child, and any other node is ignored. When closing, the
     * commit flag is stored on the window as COMMIT_HINT before closeDesignable is called. When
     * not closing, commit=true commits by resource path instead.
     */
    private void closeAndCommit(AbstractNavTreeNode node, boolean close, boolean commit) {
        log.tracef("closeAndCommit: %s@%s. Close=%s, Commit=%s", node, node.hashCode(), close, commit);

        if (node instanceof WindowNode && ((WindowNode) node).getWindow() != null) {
            WindowNode wn = (WindowNode) node;
            if (wn.getWindow() != null) {
                if (close) {
                    wn.getWindow().putClientProperty(WindowWorkspace.COMMIT_HINT, commit);
                    vision.getWorkspace().closeDesignable(wn.getWindow());
                } else if (commit) {
                    vision.getWorkspace().commitDesignable(wn.getResourcePath());
                }
            }
        } else if (node instanceof WindowFolderNode) {
            for (int i = 0; i < node.getChildCount(); i++) {
                closeAndCommit(node.getChildAt(i), close, commit);
            }
        }
    }

    @Override
    public Transferable doCut(final List<? extends AbstractNavTreeNode> selectedChildren) {
        log.debugf("Cut: %s", selectedChildren);
        // Order matters: the copy commits the window data first, then the clipboard is filled,
        // then doDelete closes the windows without committing, because their data is already
        // captured.
        Transferable tx = doCopy(selectedChildren);
        getClipboard().setContents(tx, null);
        doDelete(selectedChildren, DeleteReason.Cut);
        return tx;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable clipboardContents,
                           boolean isDrop) {
        try {
            // Only the first selected node decides the paste target, which matches canPaste
            // allowing exactly one selected node. An empty list throws here, and the outer catch
            // shows that as an error.
            AbstractNavTreeNode node = selectedChildren.get(0);

            // Pasting a selection onto itself returns false without showing a message.
            if (pastingOnSelf(selectedChildren, clipboardContents)) {
                return false;
            }

            // Converts the clipboard contents into project resources
            List<ProjectResource> resources;
            try {
                // Only window-type resources are accepted. Any transfer failure becomes the
                // localized bad-content error.
                resources = ResourceTransferUtil.fromTransferable(clipboardContents,
                        new ResourceType[] {WindowInfo.RESOURCE_TYPE});
            }
            catch (ResourceTransferUtil.ResourceTransferException rte) {
                throw new LocalizedMessageException("fpmi.Window.Drop.BadContent");
            }

            if (resources.isEmpty()) {
                throw new LocalizedMessageException("fpmi.Window.Paste.NoWindows");
            }

            AbstractNavTreeNode parent;
            // For a WindowNode, the paste goes into its parent folder; for any other node, the
            // node itself is cast as the folder, so a node of another kind throws and is reported
            // by the catch.
            if (node instanceof WindowNode) {
                // This node is a resource, go to its parent so we can paste into the folder
                parent = (AbstractResourceNavTreeNode) node.getParent();
            } else {
                // Otherwise the node is a folder, paste into it
                parent = (FolderNode) node;
            }

            ResourcePasteAction action = new ResourcePasteAction(
                    context,
                    node,
                    (AbstractResourceNavTreeNode) parent,
                    resources,
                    "fpmi.words.window"
            );
            // A failed execute returns false and records nothing. Only a successful paste is added
            // to the undo history.
            if (!action.execute()) {
                return false;
            }
            UndoManager.getInstance().add(action, WindowFolderNode.class);
            return true;
        }
        catch (Exception ex) {
            // Every failure, including the localized messages thrown above, is shown to the user
            // and turned into a false result.
            ErrorUtil.showError(ex);
            return false;
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void doDelete(final List<? extends AbstractNavTreeNode> selectedChildren,
                         DeleteReason reason) {
        log.debugf("Deleting: %s", selectedChildren);

        for (AbstractNavTreeNode node : selectedChildren) {
            // close=true and commit=false, so open windows in the selection, including those
            // inside selected folders, are closed and their uncommitted edits are discarded before
            // removal.
            closeAndCommit(node, true, false);
        }

        ResourceDeleteAction delete = new ResourceDeleteAction(
                (DesignerContext) context,
                (List) selectedChildren,
                reason.getActionWordKey(),
                "fpmi.words.window"
        );
        // Only after a successful delete does the code reselect this undo context, record the
        // action, and queue the expand on the event thread.
        if (delete.execute()) {
            onSelected();
            UndoManager.getInstance().add(delete, WindowFolderNode.class);
            EventQueue.invokeLater(this::expand);
        }
    }

    @Override
    public boolean canPaste(final List<AbstractNavTreeNode> selectedChildren, final Transferable clipboard) {
        // Checks only for the edit handler, exactly one selected node and a clipboard offering the
        // resource flavor. Whether the content holds windows is checked later in doPaste.
        return isEditActionHandler() && selectedChildren != null && selectedChildren.size() == 1 && clipboard != null &&
               clipboard.isDataFlavorSupported(ResourceTransferUtil.DATA_FLAVOR);
    }

    public boolean canDrag(final List<AbstractNavTreeNode> draggedChildren) {
        // Dragging is allowed only when allowed() accepts every dragged node.
        return allowed(draggedChildren);
    }

    public boolean canDrop(final AbstractNavTreeNode dropTarget, final List<DataFlavor> flavors) {
        // Accepts any window or window-folder target and does not look at the offered flavors.
        return (dropTarget instanceof WindowFolderNode || dropTarget instanceof WindowNode);
    }

    @Override
    public void onSelected() {
        UndoManager.getInstance().setSelectedContext(WindowFolderNode.class);
    }

    /**
     * Returns true only for a non-empty list in which every node is an unrestricted WindowNode or
     * WindowFolderNode. For example, [unrestricted WindowNode, restricted WindowFolderNode]
     * returns false when the loop reaches the second node.
     */
    private boolean allowed(List<AbstractNavTreeNode> children) {
        if (isEditActionHandler() && children != null && !children.isEmpty()) {
            for (AbstractNavTreeNode node : children) {
                if (node instanceof WindowNode || node instanceof WindowFolderNode) {
                    if (!node.isRestricted()) {
                        continue;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public Icon getExpandedIcon() {
        // The top-level node keeps the same icon when expanded, while nested folders use the
        // inherited expanded icon.
        return isTopLevelNode() ? getIcon() : super.getExpandedIcon();
    }

    //
    // Abstract Method Implementation
    //
    @Override
    protected AbstractNavTreeNode createChildNode(ProjectResource resource) {
        // Resources of other types produce no child node, because null is returned.
        if (WindowInfo.RESOURCE_TYPE.equals(resource.getResourceType())) {
            if (resource.isFolder()) {
                return new WindowFolderNode(vision, resource);
            } else {
                return new WindowNode(vision, resource);
            }
        } else {
            return null;
        }
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int sel) {
        // Edit actions are set up for the current paths and selection before they are added to the
        // menu.
        setupEditActions(paths, selection);

        menu.setName("window-folder-popup");
        menu.add(newMainWindow);
        menu.add(newPopupWindow);
        menu.add(newDockedWindow);
        menu.add(newFolderAction);

        menu.addSeparator();
        // The top-level node offers only paste, while nested folders get the full edit set.
        if (!isTopLevelNode()) {
            addEditActions(menu);
        } else {
            menu.add(pasteAction);
        }

        menu.addSeparator();
        menu.add(importWindows);
        // The export action is created each time the menu is built, so it captures that menu's
        // selection. It collects resource paths from each resource node through gatherChildrenIds
        // and skips nodes that are not resource nodes.
        menu.add(new BaseAction("Actions.ExportResource", IconUtil.getIcon("export1")) {
            public void actionPerformed(ActionEvent ae) {
                List<ResourcePath> ids = new ArrayList<>();
                for (AbstractNavTreeNode node : selection) {
                    if (node instanceof AbstractResourceNavTreeNode) {
                        Collection<ResourcePath> c =
                                ((AbstractResourceNavTreeNode) node).gatherChildrenIds(vision.getProject());
                        ids.addAll(c);
                    }
                }

                vision.getDesignerContext().exportResources(ids);
            }
        });
    }

    /**
     * Formats a property-change event as its name, old value and new value for readable output.
     */
    static String toString(PropertyChangeEvent evt) {
        return "PropertyChangeEvent[" + "propertyName=" + evt.getPropertyName() + ", oldValue=" +
               evt.getOldValue() + ", newValue=" + evt.getNewValue() + "]";
    }
}
