/*
 * Represents one top-level container resource as a node in the designer's navigation tree. It
 * keeps the tree selection and the workspace's container and item selection in step, shows a notes
 * badge when the resource has documentation, and hands clipboard work to the workspace's edit
 * action handler. The constructor registers with the workspace and the project, and uninstall
 * removes both registrations. Open and close events arrive through matches and setContainer, which
 * move subclass listeners to the new container and rebuild the children. Nested menu and action
 * classes send the selected resources to other projects through a gateway call.
 */
package com.garvozo.factorypmi.designer.model.navtree;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.client.util.gui.tree.BadgeFetcher;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.messages.ProjectResourceXfer;
import com.garvozo.ignition.common.gateway.messages.ResourceInsertionResponse;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceListener;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.ignition.designer.project.SingleProjectResourceListener;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.jidesoft.dialog.JideOptionPane;
import com.jidesoft.swing.JideMenu;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractTopLevelContainerNode extends AbstractResourceNavTreeNode implements DesignableWorkspaceListener {
    /**
     * One badge instance is shared by every node; addBadges draws it only while hasNotes is true.
     */
    static Badge NOTES = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.NOTES);

    static {
        Logger logger = Logger.getLogger("Vision.ProjectBrowser");
    }

    /**
     * The container is null while the resource is not open in the workspace; setContainer is the
     * only place shown that changes it.
     */
    protected VisionDesignerImpl vision;
    protected WindowWorkspace workspace;
    protected TopLevelContainer container;

    /**
     * Cached so that onModified can refresh the node only when documentation goes from blank to
     * non-blank or back.
     */
    private boolean hasNotes;

    /**
     * When we're selecting items, we skip trying to select tree nodes.
     * Otherwise, the two selection systems can trigger each other in an infinite loop.
     * selectingNodes is the converse guard, set while tree nodes are being selected from items.
     */
    private boolean selectingItems = false;
    private boolean selectingNodes = false;

    /**
     * Memoized, so the submenu is built on the first get and the same instance is reused for this
     * node afterwards.
     */
    protected Supplier<SendToMenu> sendToMenu = Suppliers.memoize(SendToMenu::new);

    /**
     * Kept in a field so that uninstall can remove the same listener instance it registered.
     */
    private ProjectResourceListener resourceListener;

    protected AbstractTopLevelContainerNode(VisionDesignerImpl vision, ProjectResource resource) {
        super(vision.getDesignerContext(), resource.getResourcePath());
        this.vision = vision;
        workspace = vision.getWorkspace();
        // isBlank counts null, empty and whitespace-only documentation as no notes.
        hasNotes = !StringUtils.isBlank(resource.getDocumentation());

        resourceListener = new SingleProjectResourceListener(resource.getResourcePath()) {
            @Override
            protected void onModified(ProjectResource newResource) {
                // Reads the documentation from the project's current copy of the resource, not
                // from newResource; a missing resource maps to null and counts as no notes. For
                // example, changing "" to "Pump" flips hasNotes and refreshes, while editing
                // "Pump" to "Pump 2" does nothing.
                boolean notes = !StringUtils.isBlank(AbstractTopLevelContainerNode.this.getProjectResource().map(ProjectResource::getDocumentation).orElse(null));
                if (notes != hasNotes) {
                    hasNotes = notes;
                    AbstractTopLevelContainerNode.this.refresh();
                }
            }

            @Override
            protected void onDeleted() {}
        };
        // These two registrations are undone in uninstall; if either is skipped there, the removed
        // node keeps receiving events.
        vision.getWorkspace().addDesignableWorkspaceListener(this);
        context.getProject().addProjectResourceListener(resourceListener);

        setName(resource.getResourceName());
        setText(resource.getResourceName());
        // The italic style reflects isChanged() as it stands when the node is constructed.
        setItalic(isChanged());
    }

    public VisionDesignerInterface getVision() {
        return vision;
    }

    @Override
    public void install(AbstractNavTreeNode parent) {
        super.install(parent);
        // If the resource was already open before the node was installed, no containerOpened event
        // will come, so the container is bound here directly without rebuilding.
        if (workspace.isOpen(resourcePath)) {
            setContainer(workspace.findDesignableContainer(resourcePath), false);
        }
    }

    @Override
    public void uninstall() {
        super.uninstall();
        // Detaches the subclass listeners before the node leaves the tree; notify is false, so no
        // rebuild happens.
        if (container != null) {
            setContainer(null, false);
        }
        vision.getWorkspace().removeDesignableWorkspaceListener(this);
        context.getProject().removeProjectResourceListener(resourceListener);
    }

    @Override
    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        if (hasNotes) {
            renderer.addBadge(NOTES, selected);
        }
    }

    protected abstract void removeListeners(TopLevelContainer tlc);
    protected abstract void addListeners(TopLevelContainer tlc);

    /**
     * Requires both the TopLevelContainer type and an equal resource path; Objects.equals also
     * treats two null paths as equal.
     */
    protected boolean matches(DesignableContainer container) {
        return container instanceof TopLevelContainer &&
               Objects.equals(container.getResourcePath(), resourcePath);
    }

    @Override
    public void containerClosed(DesignableContainer container) {
        if(matches(container)) {
            log.trace(this + " rebuilding due to: containerClosed(" + container + ")");
            // Passing true makes setContainer call recreate, so the children are rebuilt for the
            // closed state.
            setContainer(null, true);
        }
    }

    @Override
    public void containerOpened(DesignableContainer container) {
        if(matches(container)) {
            log.trace(this + " rebuilding due to: containerOpened(" + container + ")");
            setContainer((TopLevelContainer)container, true);
        }
    }

    @Override
    public void containerSelected(DesignableContainer container) {
        // selectingItems is true while onChildrenSelected sets the selected container, so the
        // workspace's echo of that change does not select this node again.
        if (matches(container) && !selectingItems) {
            select();
        }
    }

    @Override
    public void itemSelectionChanged(List<JComponent> newSelection) {
        // Only the node whose container is the workspace's selected container reacts, and not
        // while it is pushing its own selection into the workspace.
        if (container != null && vision.getWorkspace().getSelectedContainer() == container && !selectingItems) {
            handleSelectedItemsChanged(newSelection);
        }
    }

    @Override
    public void onSelected() {
        if (container != null) {
            if (log.isTraceEnabled()) {
                log.trace("TLC node \"" + this + "\" selected, altering model selection");
            }

            vision.getWorkspace().setSelectedContainer(container);
            // Selecting the node itself makes the container the only selected item.
            vision.getWorkspace().setSelectedItems((JComponent)container);
        }
    }

    @Override
    public void onChildrenSelected(List<TreePath> paths) {
        // selectingNodes is true while handleSelectedItemsChanged selects child nodes, so the tree
        // events it causes are not sent back to the workspace as a new item selection.
        if (container != null && !selectingNodes) {
            try {
                selectingItems = true;

                /*
                 * Just in case, select ourself.
                 */
                if (vision.getWorkspace().getSelectedContainer() != container) {
                    vision.getWorkspace().setSelectedContainer(container);
                }

                java.util.List<JComponent> components = new ArrayList<JComponent>(paths.size());

                for (TreePath path : paths) {
                    // Every selected path must end in a ComponentNode; any other node type throws
                    // a ClassCastException here.
                    ComponentNode node = (ComponentNode) path.getLastPathComponent();

                    if (log.isTraceEnabled()) {
                        log.trace("Selecting item from tree node selection: " + node);
                    }

                    components.add(node.getComponent());
                }

                // The whole list is passed in one call, so the workspace sees one selection change
                // rather than one per path.
                vision.getWorkspace().setSelectedItems(components);
            } finally {
                // The guard is reset in finally, so a failed cast cannot leave workspace events
                // blocked for good.
                selectingItems = false;
            }
        }
    }

    private void handleSelectedItemsChanged(List<JComponent> components) {
        try {
            selectingNodes = true;
            // A selection made of just the container selects this node; for example [container]
            // selects the node, while [button, label] selects the matching child nodes.
            if (components.size() == 1 && components.get(0) == container) {
                select();
            }
            else {
                checkChildren();

                // The first matched node is selected with false and every later match with true;
                // for items a, b, c where b has no node, a gets false, b is logged, and c gets
                // true.
                boolean multi = false;
                for (JComponent c : components) {
                    AbstractNavTreeNode node = findChild(c);
                    if (node != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Selecting tree node from item selection: " + node);
                        }

                        node.select(multi);
                        multi = true;
                    }
                    else {
                        log.warn("Item selected [" + c + "] not under hierarchy of " + this);
                    }
                }
            }
        } finally {
            selectingNodes = false;
        }
    }

    /**
     * Returns null when the component has no node under this one; the caller then logs a warning
     * and goes on.
     */
    protected abstract AbstractNavTreeNode findChild(Component c);

    /**
     * Listeners come off the old container before the field is replaced, so every container
     * receives addListeners and removeListeners in pairs; passing null only detaches.
     */
    protected void setContainer(TopLevelContainer tlc, boolean notify) {
        debug("setContainer: " + tlc);

        if (this.container != null) {
            removeListeners(container);
        }
        container = tlc;
        if (container != null) {
            addListeners(container);
        }
        if (notify) {
            recreate();
        }
    }

    @Override
    public boolean getAllowsChildren() {
        return isContainerOpen();
    }

    public boolean isContainerOpen() {
        return isOpen();
    }

    protected boolean isOpen() {
        return workspace.isOpen(resourcePath);
    }

    public void commitIfOpen() {
        workspace.commitDesignable(resourcePath);
    }

    /**
     * The copy, cut, delete and paste methods ignore the tree arguments and act on the workspace's
     * current item selection through its edit action handler.
     */
    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        return vision.getWorkspace().getEditActionHandler().canCopy();
    }

    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        return vision.getWorkspace().getEditActionHandler().canDelete();
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable data) {
        return vision.getWorkspace().getEditActionHandler().canPaste(data);
    }

    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> targets) {
        return vision.getWorkspace().getEditActionHandler().doCopy();
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> targets) {
        return vision.getWorkspace().getEditActionHandler().doCut();
    }

    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> targets, DeleteReason reason) {
        vision.getWorkspace().getEditActionHandler().doDelete();
    }

    @Override
    public boolean confirmDelete(List<? extends AbstractNavTreeNode> targets) {
        // No extra confirmation is asked at the node level.
        return true;
    }

    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> targets, Transferable data, boolean fromDrop) {
        return vision.getWorkspace().getEditActionHandler().doPasteImpl(data);
    }

    @Override
    public boolean isEditActionHandler() {
        return true;
    }

    /**
     * The "Send To" submenu
     */
    protected class SendToMenu extends JideMenu implements JideMenu.PopupMenuCustomizer {
        final static int MAX_ITEMS = 15;

        Action toAll;
        /**
         * Rebuilt in customize each time the popup is prepared; toAll sends to whatever list was
         * built last.
         */
        List<String> allProjects;
        ResourceSender resourceSender;

        SendToMenu() {
            super(BundleUtil.get().getString("fpmi.SendToMenu.Name"));
            // Registering itself as customizer means customize fills the popup when the submenu
            // opens, so the project list is fetched fresh each time.
            setPopupMenuCustomizer(this);
            toAll = new BaseAction("fpmi.SendToMenu.ToAll") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Relies on setNodes having been called first, because resourceSender is null
                    // until then.
                    resourceSender.sendTo(allProjects);
                }
            };
        }

        public void setNodes(List<? extends AbstractTopLevelContainerNode> tlc) {
            resourceSender = new ResourceSender(SendToMenu.this, tlc);
            // Disabled when no nodes are given or when any of them is restricted.
            setEnabled(!tlc.isEmpty() && tlc.stream().noneMatch(AbstractResourceNavTreeNode::isRestricted));
        }

        private class SendToProjectAction extends AbstractAction {
            String project;

            public SendToProjectAction(String project) {
                super(project);
                this.project = project;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                java.util.List<String> projectNames = Collections.singletonList(project);
                resourceSender.sendTo(projectNames);
            }
        }

        @Override
        public void customize(JPopupMenu menu) {
            // Clears the entries from the previous opening so that projects are not listed twice.
            menu.removeAll();
            allProjects = new ArrayList<String>();
            int count = 0;
            String thisProject = context.getProject().getName();
            try {
                List<String> projects = DTGatewayInterface.getInstance().getProjectList(menu);
                for (String project : projects) {
                    // The current project is never offered as a target.
                    if (project.equals(thisProject)) {
                        continue;
                    }

                    menu.add(new SendToProjectAction(project));
                    allProjects.add(project);
                    count++;
                }
            }
            catch (GatewayException ge) {
                ErrorUtil.showError(ge);
            }

            // The separator appears only if at least one project entry was added; toAll is added
            // even with zero projects, in which case it sends to an empty list.
            if (count > 0) {
                menu.addSeparator();
            }
            menu.add(toAll);
        }
    }

    /**
     * Action that lets the user choose a target project from a dialog.
     */
    protected class SendToAction extends BaseAction {
        Component parent;
        java.util.List<String> projects;
        ResourceSender resourceSender;

        public SendToAction(
            Component parent,
            List<String> projects,
            List<? extends AbstractTopLevelContainerNode> tlc) {

            super("fpmi.SendToDialog.Action");
            this.parent = parent;
            this.projects = projects;
            resourceSender = new ResourceSender(parent, tlc);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // As in the menu, the current project is removed from the targets.
            String thisProject = context.getProject().getName();
            List<String> projectNames = Lists.newArrayList();
            for (String projectName : projects) {
                if (projectName.equals(thisProject)) {
                    continue;
                }
                projectNames.add(projectName);
            }

            // The "all" entry is appended last, so the dialog's initial choice is the first other
            // project, or the "all" entry when there are no other projects.
            List<String> choices = Lists.newArrayList(projectNames);
            String chooseAll = BundleUtil.i18n("fpmi.SendToMenu.ToAll.Name");
            choices.add(chooseAll);

            String chosenOne = (String) JideOptionPane.showInputDialog(
                parent,
                BundleUtil.i18n("fpmi.SendToDialog.Title"),
                BundleUtil.i18n("fpmi.SendToDialog.Action.Name"),
                JOptionPane.PLAIN_MESSAGE,
                null,
                choices.toArray(),
                choices.get(0));

            // A null result means the dialog was cancelled, and nothing is sent.
            if (chosenOne != null) {
                if (chosenOne.equals(chooseAll)) {
                    resourceSender.sendTo(projectNames);
                } else {
                    resourceSender.sendTo(Lists.newArrayList(chosenOne));
                }
            }

        }
    }

    private class ResourceSender {
        private Component parent;
        private List<? extends AbstractTopLevelContainerNode> nodes;


        ResourceSender(Component parent, List<? extends AbstractTopLevelContainerNode> node) {
            this.parent = parent;
            this.nodes = node;
        }

        /**
         * Asks the user to confirm, commits each node's open designable, collects the project
         * resources, and sends them all to all named projects in one gateway call.
         */
        void sendTo(List<String> projectNames) {
            // Only an explicit TRUE continues; false or null aborts before anything is committed.
            if (!Boolean.TRUE.equals(ErrorUtil.showConfirm(
                parent,
                BundleUtil.i18n("fpmi.SendToMenu.Confirm"),
                BundleUtil.i18n("words.confirm")))) {
                return;
            }
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();

            List<ProjectResourceXfer> resources = new ArrayList<ProjectResourceXfer>(nodes.size());
            Project project = context.getProject();
            for (AbstractTopLevelContainerNode node : nodes) {
                ResourcePath id = node.getResourcePath();

                // The commit runs before getResource, so the resource read below includes what the
                // workspace commits.
                workspace.commitDesignable(id);

                // A path that has no resource in the project is skipped without a message.
                project.getResource(id)
                    .ifPresent(r -> {
                        resources.add(new ProjectResourceXfer(r));
                    });
            }
            try {
                // Both lists are ArrayList or singletonList instances, which are Serializable, so
                // the casts hold for every caller shown.
                ResourceInsertionResponse response =
                    (ResourceInsertionResponse) gi.invoke(
                        "Projects.insertResources",
                        (Serializable) projectNames,
                        (Serializable) resources);

                // If the insertion is not finished and the error message is blank, the user is
                // shown nothing.
                if (response.isFinished()) {
                    ErrorUtil.showInfo(
                        parent,
                        BundleUtil.get().getString("fpmi.SendToMenu.Success"),
                        BundleUtil.get().getString("words.success"));
                }
                else if (!StringUtils.isBlank(response.getErrorMessage())) {
                    ErrorUtil.showError(response.getErrorMessage());
                }
            }
            catch (GatewayException ex) {
                ErrorUtil.showError(ex);
            }
        }
    }
}
