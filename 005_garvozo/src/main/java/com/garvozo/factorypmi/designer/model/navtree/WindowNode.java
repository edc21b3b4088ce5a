/*
 * Represents one Vision window resource as a node in the designer's project browser tree. A
 * right-click builds a menu from one ContextActions object shared by every window node; its init
 * method reads the selection and sets which items are enabled and checked before the menu is
 * shown. Badges come from the window cache's WindowInfo, plus component badges while the window is
 * open. While the window is open, property changes from its container trigger a refresh, and the
 * node shows the root container as its only child.
 */
package com.garvozo.factorypmi.designer.model.navtree;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.model.WindowCache;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.client.util.gui.tree.BadgeFetcher;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceListener;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * Tree node for a window resource; it also listens to property changes on the opened window
 * container.
 */
public class WindowNode extends AbstractTopLevelContainerNode implements PropertyChangeListener,
        DesignableWorkspaceListener {
    /**
     * Badge icons are fetched once when the class loads and shared by every window node.
     */
    static Badge STARTUP = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.STARTUP);
    static Badge ABOUT = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.ABOUT);

    /**
     * Only these property names from the open container cause propertyChange to refresh the node;
     * other property events are ignored.
     */
    private static Set<String> WINDOW_PROPS =
            new HashSet(Arrays.asList(new String[]{"name", "actionConfiguration", "securitySettings"}));

    /**
     * The super constructor runs first, then init sets the label, icon and thumbnail from the same
     * resource.
     */
    public WindowNode(VisionDesignerImpl fpmi, ProjectResource resource) {
        super(fpmi, resource);
        init(resource);
    }

    protected void init(ProjectResource resource) {
        setName(resource.getResourceName());
        setIcon(NavTreeIcon.createIcon("nav/window.png"));

        // The thumbnail is looked up by resource path here, while getThumbnail later reads it from
        // the WindowInfo found by folder path.
        setThumbnail(wc().getWindowThumbnail(resource.getResourcePath()));
    }

    @Override
    public void onSelected() {
        // The undo manager's selected context is switched to window nodes before the base class
        // handles selection.
        UndoManager.getInstance().setSelectedContext(WindowNode.class);
        super.onSelected();
    }

    @Override
    protected LoggerEx newLogger() {
        return VisionModule.getLogger("project-browser.window-node");
    }

    /**
     * Reads the window cache from the designer root on every call, so it always reflects the
     * current root.
     */
    WindowCache wc() {
        return vision.getRoot().getWindowCache();
    }

    /* POPUP MENU */

    private static ContextActions popup = null;

    /**
     * A single static instance serves every WindowNode; it is rebuilt only when the designer
     * context differs by identity. Because it is shared, init must be called with the current
     * selection each time before its actions are used.
     */
    protected ContextActions getWindowActions() {
        if (popup == null || popup.context != vision) {
            popup = new ContextActions(vision);
        }

        return popup;
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection,
                                 int modifiers) {
        // Edit actions are set up first so that rename, cut, copy, paste and delete reflect this
        // selection before they are added below.
        setupEditActions(paths, selection);

        menu.setName("windownode-popupmenu");
        // Splits the selection into local and inherited window nodes; selected nodes that are not
        // windows fall into neither list.
        List<WindowNode> localWindows = selection.stream()
                                                 .filter(node -> node instanceof WindowNode)
                                                 .map(node -> (WindowNode) node)
                                                 .filter(node -> !node.isInherited())
                                                 .collect(Collectors.toList());

        List<WindowNode> inheritedWindows = selection.stream()
                                                     .filter(node -> node instanceof WindowNode)
                                                     .map(node -> (WindowNode) node)
                                                     .filter(AbstractResourceNavTreeNode::isInherited)
                                                     .collect(Collectors.toList());

        // The full menu appears only when at least one local window and no inherited window are
        // selected. If the selection is exactly one inherited window and nothing local, only
        // override and copy path appear. Any other mix, such as two inherited windows or local
        // plus inherited, adds nothing here.
        if (!localWindows.isEmpty() && inheritedWindows.isEmpty()) {
            ContextActions popup = getWindowActions();
            if (popup != null) {
                // init must run before the items are added, so their enabled and checked states
                // match these windows.
                popup.init(localWindows);

                menu.add(popup.openWindow);
                menu.add(popup.closeAndCommit);
                menu.add(popup.closeAndRevert);
                menu.addSeparator();
                menu.add(popup.openOnStart);
                menu.add(popup.aboutWindow);
                menu.add(popup.editDocs);
                menu.add(popup.events);
                menu.add(popup.security);
                menu.addSeparator();
                menu.add(renameAction);
                menu.add(popup.duplicateWindow);
                menu.add(cutAction);
                menu.add(copyAction);
                menu.add(copyPathAction);
                menu.add(pasteAction);
                menu.add(deleteAction);
                menu.addSeparator();
                SendToMenu sendTo = sendToMenu.get();
                // The send-to menu is given only the local windows, so inherited ones are never
                // sent.
                sendTo.setNodes(localWindows);

                try {
                    // The count excludes one entry before it is compared. With 17 projects, 16 >
                    // 15, so a dialog action replaces the submenu. With 16 projects, 15 is not >
                    // 15, so the submenu is used. If the gateway call fails, the submenu is added
                    // as a fallback.
                    List<String> allProjects = DTGatewayInterface.getInstance().getProjectList(menu);
                    if ((allProjects.size() - 1) > 15) {
                        menu.add(new SendToAction(menu, allProjects, localWindows));
                    } else {
                        menu.add(sendTo);
                    }
                } catch (GatewayException e) {
                    menu.add(sendTo);
                }

                // Export is left out entirely for restricted nodes rather than shown disabled.
                if (!isRestricted()) {
                    menu.add(popup.exportWindow);
                }
                // The debug items appear only when Shift was held as the menu was opened; the mask
                // test checks that exact bit.
                if ((modifiers & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {
                    menu.addSeparator();
                    menu.add(popup.windowInfo);
                    menu.add(popup.copyXMLToClipboard);
                    menu.add(popup.setXmlFromClipboard);
                }
            }

            // These two items are added for any local selection, after and outside the popup
            // block.
            addOverrideEnabledMenuItem(menu);
            addProtectMenuItem(menu);
        } else if (localWindows.isEmpty() && inheritedWindows.size() == 1) {
            menu.add(overrideAction);
            menu.add(copyPathAction);
        }
    }

    /**
     * Holds the window menu actions for one designer context. Every action works on the nodes list
     * that init last stored.
     */
    protected static class ContextActions {
        VisionDesignerImpl context;

        Action closeAndCommit, closeAndRevert, openWindow, exportWindow;
        JCheckBoxMenuItem aboutWindow, openOnStart;
        Action windowInfo, duplicateWindow;
        Action events, security, editDocs;
        Action copyXMLToClipboard, setXmlFromClipboard;

        List<WindowNode> nodes;

        public ContextActions(VisionDesignerImpl ctx) {
            this.context = ctx;

            openWindow = new BaseAction("fpmi.Window.Menu.OpenWindow", IconUtil.getIcon("window_edit")) {
                public void actionPerformed(ActionEvent e) {
                    // Opens each selected window the same way a double-click on its node would.
                    for (WindowNode node : nodes) {
                        node.onDoubleClick();
                    }
                }
            };

            events = new BaseAction("fpmi.Actions.ConfigureEvents", IconUtil.getIcon("gears_scroll")) {
                public void actionPerformed(ActionEvent e) {
                    // Works only on a single open window; init already disables it otherwise, and
                    // this check repeats that rule when the action runs.
                    if (nodes.size() == 1 && nodes.get(0).isContainerOpen()) {
                        context.getWorkspace().getHandler().configureEventHandlers(nodes.get(0).getWindow());
                    }
                }
            };

            security = new BaseAction("fpmi.Actions.ConfigureSecurity", IconUtil.getIcon("lock_preferences")) {
                public void actionPerformed(ActionEvent e) {
                    if (nodes.size() == 1 && nodes.get(0).isContainerOpen()) {
                        context.getWorkspace().getHandler().configureSecurity(nodes.get(0).getWindow());
                    }
                }
            };

            editDocs = new BaseAction("fpmi.Window.Menu.EditDoc", IconUtil.getIcon("document_edit")) {
                public void actionPerformed(ActionEvent ae) {
                    if (nodes.size() == 1) {
                        WindowNode node = nodes.get(0);
                        // Looks up the local project resource; if there is none, the Optional is
                        // empty and nothing happens.
                        context.getProject().getLocalResource(node.getResourceId())
                               .ifPresent(context.getDesignerContext()::editResourceDocs);
                    }
                }
            };

            closeAndCommit = new BaseAction("fpmi.Window.Menu.CloseAndCommitWindow",
                    IconUtil.getIcon("window_ok")) {
                public void actionPerformed(ActionEvent ae) {
                    for (WindowNode node : nodes) {
                        // Closed windows have a null window and are skipped.
                        if (node.getWindow() != null) {
                            // The commit hint is set on the window before closeDesignable, so it
                            // is already present while the workspace closes the window.
                            node.getWindow().putClientProperty(WindowWorkspace.COMMIT_HINT, Boolean.TRUE);
                            context.getWorkspace().closeDesignable(node.getWindow());
                        }
                    }
                }
            };

            closeAndRevert = new BaseAction("fpmi.Window.Menu.CloseAndRevertWindow",
                    IconUtil.getIcon("window_reset")) {
                public void actionPerformed(ActionEvent ae) {
                    // An empty selection shows no dialog. Boolean.TRUE.equals treats any non-TRUE
                    // result from the confirm dialog, including null, as a refusal.
                    if (!nodes.isEmpty() &&
                            Boolean.TRUE.equals(ErrorUtil.showConfirm(BundleUtil.get().getString("fpmi.Window.Menu" +
                                            ".CloseAndRevertWindow" +
                                            ".ConfirmMessage"),
                                    BundleUtil.get().getString("fpmi.Window" +
                                            ".Menu.CloseAndRevertWindow" +
                                            ".ConfirmTitle")))) {
                        for (WindowNode node : nodes) {
                            if (node.getWindow() != null) {
                                node.getWindow().putClientProperty(WindowWorkspace.COMMIT_HINT, Boolean.FALSE);
                                context.getWorkspace().closeDesignable(node.getWindow());
                            }
                        }
                    }
                }
            };

            duplicateWindow = new BaseAction("fpmi.Window.Menu.DuplicateWindow", VectorIcons.get("duplicate")) {
                public void actionPerformed(ActionEvent ae) {
                    for (WindowNode node : nodes) {
                        // The parent is captured before duplicating. Selecting the copy is
                        // deferred with invokeLater, so the lookup by the new path's name runs
                        // after the current event finishes.
                        AbstractNavTreeNode parent = (AbstractNavTreeNode) node.getParent();
                        context.getWorkspace().duplicateDesignable(node.getResourcePath())
                               .ifPresent(path -> EventQueue.invokeLater(() -> {
                                   parent.findChild(path.getName()).expandAndSelect();
                               }));
                    }
                }
            };

            exportWindow = new BaseAction("Actions.ExportResource", IconUtil.getIcon("export1")) {
                public void actionPerformed(ActionEvent ae) {
                    exportWindow();
                }
            };

            windowInfo = new BaseAction("fpmi.Window.Menu.WindowStats", IconUtil.getIcon("information")) {
                public void actionPerformed(ActionEvent e) {
                    if (!nodes.isEmpty()) {
                        WindowCache controller = context.getRoot().getWindowCache();
                        // The size is read for the first selected window only. Integer division
                        // floors it: 1500 bytes shows "1kb" and 800 bytes shows "0kb". A size of
                        // zero or less shows the not-committed message.
                        int bytes = controller.getWindowCompressedSize(nodes.get(0).getResourceId());
                        if (bytes > 0) {
                            ErrorUtil.showInfo("Compressed Size: " + (bytes / 1024) + "kb",
                                    "Window Info");
                        } else {
                            ErrorUtil.showInfo(BundleUtil.i18n("fpmi.Window.Error.NotCommitted"),
                                    BundleUtil.i18n("fpmi.Window.Error.NotCommitted.Title"));
                        }
                    }
                }
            };

            copyXMLToClipboard = new BaseAction("fpmi.Window.Menu.CopyXML") {
                public void actionPerformed(ActionEvent e) {
                    if (!nodes.isEmpty()) {
                        WindowCache controller = context.getRoot().getWindowCache();
                        // The cached window's serialized bytes are transcoded to XML by a
                        // deserializer paired with a fresh serializer. Any failure is shown to the
                        // user and nothing is put on the clipboard.
                        WindowInfo info = controller.getWindowInfo(nodes.get(0).getResourceId().getFolderPath());
                        byte[] compressed = info.getSerializedCode();
                        try {
                            XMLDeserializer deser = context.getDesignerContext().createDeserializer();
                            XMLSerializer ser = context.getDesignerContext().createSerializer();
                            String xml = deser.transcodeToXML(new ByteArrayInputStream(compressed), ser);
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(xml),
                                    null);
                        } catch (Exception ex) {
                            ErrorUtil.showError(ex);
                        }
                    }
                }
            };

            setXmlFromClipboard = new BaseAction("fpmi.Window.Menu.PasteXML") {
                public void actionPerformed(ActionEvent e) {
                    if (!nodes.isEmpty()) {
                        WindowCache controller = context.getRoot().getWindowCache();
                        ProjectResourceId id = nodes.get(0).getResourceId();
                        WindowInfo info = controller.getWindowInfo(id.getFolderPath());
                        // Reads the system clipboard, passing the action as requestor; the content
                        // is applied to the first selected window.
                        Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);

                        try {
                            // Content that is not text makes getTransferData throw, and the catch
                            // below reports it.
                            String xml = (String) t.getTransferData(DataFlavor.stringFlavor);
                            byte[] uncompressed = xml.getBytes(StandardCharsets.UTF_8);
                            // XML carrying both java.beans XMLDecoder markers is tagged version
                            // -1; any other XML is tagged version 1.
                            int version = xml.contains("<java version=\"") && xml.contains("class=\"java.beans.XMLDecoder\">")
                                    ? -1
                                    : 1;

                            // The UTF-8 bytes are gzipped. gz.close() must come before toByteArray
                            // so the compressed data and the gzip trailer are flushed into the
                            // buffer.
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            GZIPOutputStream gz = new GZIPOutputStream(out);
                            gz.write(uncompressed);
                            gz.close();

                            // The cached WindowInfo is changed in place, then serialized and
                            // written as the resource's data.
                            info.setSerializedCode(out.toByteArray());
                            info.setXmlFormatVersion(version);
                            XMLSerializer serializer = context.getDesignerContext().createSerializer();
                            byte[] wiSerialized = serializer.serializeBinary(info, true);

                            // scope 4 is the client scope
                            context.getDesignerContext().getProject()
                                   .createOrModify(id.getResourcePath(), (builder) -> {
                                       builder.setApplicationScope(4)
                                              .putData(wiSerialized);
                                   });
                        } catch (Exception ex) {
                            ErrorUtil.showError(ex);
                        }
                    }
                }
            };

            openOnStart = new JCheckBoxMenuItem(BundleUtil.get().getString("fpmi.Window.Menu.OpenOnStartup.Name"),
                    IconUtil.getIcon("window_play"), false);
            openOnStart.setToolTipText(BundleUtil.get().getString("fpmi.Window.Menu.OpenOnStartup.Desc"));
            // init sets nodes to an empty list before calling setSelected, so item events fired
            // during init reach this listener with no nodes and change nothing.
            openOnStart.addItemListener(e -> {
                if (!nodes.isEmpty()) {
                    boolean set = (e.getStateChange() == ItemEvent.SELECTED);
                    // If any selected window is restricted, an error is shown and no window's
                    // startup flag changes.
                    if (someRestricted(nodes)) {
                        ErrorUtil.showError(BundleUtil.get().getString("Permissions" +
                                ".ResourceCommitWarning"));
                    } else {
                        for (WindowNode node : nodes) {
                            // Each selected window gets the same state from the checkbox, and each
                            // node refreshes so its badge updates.
                            context.getWorkspace().setOpenOnStart(node.getResourcePath(), set);
                            node.refresh();
                        }
                    }
                }
            });

            aboutWindow = new JCheckBoxMenuItem(BundleUtil.get().getString("fpmi.Window.Menu.SetAsAbout.Name"),
                    IconUtil.getIcon("about"), false);
            aboutWindow.setToolTipText(BundleUtil.get().getString("fpmi.Window.Menu.SetAsAbout.Desc"));
            // Toggles the about setting without reading the checkbox state, and only for a single
            // selected window.
            aboutWindow.addItemListener(e -> {
                if (nodes.size() == 1) {
                    WindowNode node = nodes.get(0);
                    context.getWorkspace().toggleAboutWindow(node.getResourcePath());
                    node.refresh();
                }
            });
        }

        private static boolean allClosed(List<WindowNode> nodes) {
            // On an empty list, allMatch is true, so allClosed and allOpen are both true.
            return nodes.stream().map(WindowNode::getWindow).allMatch(Objects::isNull);
        }

        private static boolean allOpen(List<WindowNode> nodes) {
            return nodes.stream().map(WindowNode::getWindow).allMatch(Objects::nonNull);
        }

        /**
         * A node without a project resource counts as not restricted.
         */
        private static boolean someRestricted(List<WindowNode> nodes) {
            return nodes.stream()
                        .map(AbstractResourceNavTreeNode::getProjectResource)
                        .anyMatch(r -> r.map(ProjectResource::isRestricted).orElse(false));
        }

        void init(List<WindowNode> nodes) {
            // Clearing nodes first stops the checkbox listeners from acting while setSelected runs
            // below.
            this.nodes = Collections.emptyList();

            boolean some = !nodes.isEmpty();
            boolean allOpen = allOpen(nodes);
            boolean someOpen = !allClosed(nodes);
            boolean noneRestricted = !someRestricted(nodes);
            // True only when every selected window has a WindowInfo in the cache; a missing one
            // disables most actions.
            boolean noneNull = nodes.stream()
                                    .map(AbstractResourceNavTreeNode::getResourceId)
                                    .map(ProjectResourceId::getFolderPath)
                                    .map(context.getRoot().getWindowCache()::getWindowInfo)
                                    .allMatch(Objects::nonNull);

            // Open needs at least one closed window. Close needs at least one open window. For
            // example, one open and one closed window enables open, close and commit, and close
            // and revert together.
            openWindow.setEnabled(some && !allOpen && noneNull);
            closeAndCommit.setEnabled(some && someOpen && noneNull);
            closeAndRevert.setEnabled(some && someOpen && noneNull);
            duplicateWindow.setEnabled(some && noneRestricted && noneNull);
            events.setEnabled(nodes.size() == 1 && allOpen && noneRestricted && noneNull);
            security.setEnabled(nodes.size() == 1 && allOpen && noneRestricted && noneNull);
            // Export depends on the cache holding any window at all, not on the selection, plus
            // the restriction check.
            exportWindow.setEnabled(context.getRoot().getWindowCache().getWindowCount() > 0 && noneRestricted);
            editDocs.setEnabled(nodes.size() == 1 && noneRestricted);
            aboutWindow.setEnabled(nodes.size() == 1 && noneRestricted && noneNull);
            if (nodes.size() == 1) {
                WindowNode node = nodes.get(0);
                WindowInfo nodeWindowInfo = context.getRoot()
                                                   .getWindowCache()
                                                   .getWindowInfo(node.getResourceId().getFolderPath());
                // The about checkbox shows the state of the single selected window, and shows
                // false when it has no cached info. With more than one window selected, its
                // checked state stays as it was.
                aboutWindow.setSelected(nodeWindowInfo != null && nodeWindowInfo.isAboutWindow());
            }

            // Startup is enabled for multiple windows, but its check mark reflects only the first
            // one. For example, if the first is not a startup window and the second is, the box
            // shows unchecked, and ticking it sets both to open on start.
            openOnStart.setEnabled(noneRestricted && noneNull);
            openOnStart.setSelected(false);
            if (some) {
                WindowNode node = nodes.get(0);
                WindowInfo nodeWindowInfo = context.getRoot()
                                                   .getWindowCache()
                                                   .getWindowInfo(node.getResourceId().getFolderPath());
                if (nodeWindowInfo != null && nodeWindowInfo.isOpenOnStart()) {
                    openOnStart.setSelected(true);
                }
            }

            windowInfo.setEnabled(nodes.size() == 1 && noneRestricted);

            // The real selection is stored last, so the listeners act only on user clicks made
            // after init.
            this.nodes = nodes;
        }

        /**
         * Exports the resource paths of all selected windows in one call.
         */
        protected void exportWindow() {
            List<ResourcePath> ids = new ArrayList();

            for (WindowNode node : nodes) {
                ids.add(node.getResourcePath());
            }

            context.getDesignerContext().exportResources(ids);
        }
    }
    /* END POPUP MENU */

    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        // Component badges are added only while the window is open and its container is loaded.
        if (container != null) {
            ComponentNode.addBadges((JComponent) container, renderer, selected);
        }

        WindowInfo info = wc().getWindowInfo(resourceId.getFolderPath());
        if (info != null) {
            // The security badge shows when permissions are set and do not inherit; null
            // permissions add no badge.
            if (info.getPermissions() != null && !info.getPermissions().isInheritPermissions()) {
                renderer.addBadge(ComponentNode.SECURITY, selected);
            }

            if (info.isOpenOnStart()) {
                renderer.addBadge(STARTUP, selected);
            }

            if (info.isAboutWindow()) {
                renderer.addBadge(ABOUT, selected);
            }
        }

        // Window-specific badges are added before the base class adds its own.
        super.addBadges(renderer, selected);
    }

    /* PROPERTY CHANGE */
    public void propertyChange(PropertyChangeEvent evt) {
        String propName = evt.getPropertyName();
        // Events from any source other than the current container, or for unlisted properties, are
        // ignored.
        if (evt.getSource() == container && WINDOW_PROPS.contains(propName)) {
            refresh();
        }
    }

    public boolean useThumbnailTooltip() {
        return true;
    }

    public BufferedImage getThumbnail() {
        WindowInfo info = vision.getRoot().getWindowCache().getWindowInfo(resourceId.getFolderPath());
        // Returns null when the cache has no info for this window's folder path.
        return info != null ? info.getWindowThumbnail() : null;
    }

    @Override
    protected ComponentNode findChild(Component c) {
        // Walks up the component's parents until it reaches the window's root container, which
        // maps to the first child node, then moves back down by component name at each level. For
        // example, a button inside the root container resolves to
        // children[0].findChild(buttonName). A component outside this window runs up to a null
        // parent and returns null.
        if (c == null) {
            return null;
        } else if (c == ((FPMIWindow) container).getRootContainer()) {
            return (ComponentNode) children.get(0);
        }

        ComponentNode parent = findChild(c.getParent());
        if (parent != null) {
            return (ComponentNode) parent.findChild(c.getName());
        }
        return null;
    }

    protected void addListeners(TopLevelContainer container) {
        // Registers this node for the container's property events; removeListeners must get the
        // same container to detach it.
        container.addPropertyChangeListener(this);
    }

    protected void removeListeners(TopLevelContainer container) {
        container.removePropertyChangeListener(this);
    }
    /* END PROPERTY CHANGE */

    /* TREE NODE FUNCTIONS */
    protected List<AbstractNavTreeNode> loadChildren() {
        // An open window has exactly one child, a ContainerNode for its root container. A closed
        // window returns null.
        if (container != null) {
            List<AbstractNavTreeNode> list = new ArrayList(1);
            list.add(new ContainerNode(((FPMIWindow) container).getRootContainer()));
            return list;
        }

        return null;
    }

    public FPMIWindow getWindow() {
        // Returns null when the window is not open.
        return (FPMIWindow) container;
    }

    public void open() {
        // Opens the window by folder path only if it is not already open; otherwise it does
        // nothing.
        if (!isContainerOpen()) {
            vision.getWorkspace().openWindow(resourceId.getFolderPath());
        }
    }
    /* END TREE NODE FUNCTIONS */
}
