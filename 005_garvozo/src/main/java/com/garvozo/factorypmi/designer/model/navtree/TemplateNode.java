/*
 * Represents one Vision template resource in the designer's navigation tree and keeps the tree
 * node and the open template in step. Names sync in both directions: renaming the node renames the
 * open VisionTemplate, and a "name" property change on the template renames the resource,
 * reverting if that fails. While the template is open, its direct components appear as child
 * nodes, which are rebuilt whenever a component is added or removed. Right-clicking builds a
 * context menu whose contents depend on the selection. That menu uses a cached ContextActions
 * object that is bound to the selected nodes before use. TemplateInstantiator lets the
 * instantiation tool drop this template into another container as a TemplateHolder.
 */
package com.garvozo.factorypmi.designer.model.navtree;

import com.garvozo.factorypmi.application.components.template.TemplateHolder;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.model.TemplateInfo;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.tools.templatebrowser.SendTemplate;
import com.garvozo.factorypmi.designer.tools.templatebrowser.TemplateBrowser;
import com.garvozo.factorypmi.designer.workspace.tools.InstantiationTool;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.designer.ComponentInstantiator;
import com.garvozo.vision.api.designer.VisionDesignerInterface;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * The container this node manages must be a VisionTemplate; most overrides below cast it without
 * checking.
 */
public class TemplateNode extends AbstractTopLevelContainerNode {

    /**
     * Triggers a child-node rebuild on any add or remove; it is created once per node so the same
     * instance can later be removed.
     */
    private ContainerListener containerListener;
    /**
     * Carries name edits made on the open template back to the resource name.
     */
    private PropertyChangeListener nameListener;
    /**
     * Cached menu actions, created lazily by getTemplateActions.
     */
    private ContextActions actions;

    public TemplateNode(VisionDesignerImpl fpmi, ProjectResource resource) {
        super(fpmi, resource);
        nameListener = evt -> {
            // container name has changed, alter resource name
            String oldName = (String) evt.getOldValue();
            String newName = (String) evt.getNewValue();
            // Reads the resource name fresh from the project; if the resource is absent this is
            // null, the comparison below fails and a rename is still attempted.
            String resourceName =
                context.getProject().getResource(resourceId).map(ProjectResource::getResourceName).orElse(null);
            if (!newName.equals(resourceName)) {
                debug("Container name altered via property");
                // A rejected rename puts the template's previous name back so the template and the
                // resource agree again.
                if (!alterName(newName)) {
                    // The revert is deferred to a later event-queue turn instead of running inside
                    // the property-change callback that is still executing.
                    EventQueue.invokeLater(() ->
                        ((VisionTemplate) container).setName(oldName)
                    );
                }
            }
        };
        containerListener = new ContainerListener() {
            @Override
            public void componentRemoved(ContainerEvent e) {
                debug("componentAdded");
                // Adds and removals are handled the same way, by rebuilding the child list.
                recreate(false);
            }

            @Override
            public void componentAdded(ContainerEvent e) {
                debug("componentAdded");
                recreate(false);
            }
        };
        // Runs after both listeners exist because init calls setName, which may touch the open
        // container.
        init(resource);
    }

    protected void init(ProjectResource resource) {
        setName(resource.getResourceName());
        setIcon(NavTreeIcon.createIcon("nav/templates.png"));
        // Thumbnails are keyed by the resource id's folder path, the same key getThumbnail uses.
        setThumbnail(tm().getTemplateThumbnail(resourceId.getFolderPath()));
    }

    @Override
    protected void setName(String name) {
        super.setName(name);
        // When the template is open, the node's new name is pushed onto the container as well.
        if (container != null) {
            debug("setName modifying open container");
            ((VisionTemplate) container).setName(name);
        }
    }

    @Override
    protected void setContainer(TopLevelContainer container, boolean notify) {
        super.setContainer(container, notify);
        // Applies the node's name to a newly attached template and skips the call when the names
        // already match.
        if (getName() != null && container != null) {
            VisionTemplate template = ((VisionTemplate) container);
            if (!getName().equals(template.getName())) {
                template.setName(getName());
            }
        }
    }

    /**
     * Opens the template in the workspace, or selects it if it is already open.
     */
    public void open() {
        if (!isOpen()) {
            workspace.openTemplate(resourcePath);
        } else {
            super.onSelected();
        }
    }

    @Override
    public void onSelected() {
        // Selection is forwarded only when this node's template is the one currently selected in
        // the workspace; otherwise selecting the node does nothing here.
        if (container != null && workspace.getSelectedContainer() == container) {
            super.onSelected();
        }
    }

    @Override
    protected void initPopupMenu(
        JPopupMenu menu,
        TreePath[] paths,
        List<AbstractNavTreeNode> selection,
        int modifiers
    ) {
        setupEditActions(paths, selection);

        menu.setName("template-node-popup");

        // Holds every selected TemplateNode, local and inherited alike; this is the list the
        // actions act on.
        List<TemplateNode> tNodes = new ArrayList<>();
        for (AbstractNavTreeNode node : selection) {
            if (node instanceof TemplateNode) {
                tNodes.add((TemplateNode) node);
            }
        }

        List<TemplateNode> localTemplates =
            selection.stream()
                .filter(node -> node instanceof TemplateNode)
                .map(node -> (TemplateNode) node)
                .filter(node -> !node.isInherited())
                .collect(Collectors.toList());

        List<TemplateNode> inheritedTemplates =
            selection.stream()
                .filter(node -> node instanceof TemplateNode)
                .map(node -> (TemplateNode) node)
                .filter(AbstractResourceNavTreeNode::isInherited)
                .collect(Collectors.toList());

        // The full menu appears only when the selection has at least one local template and no
        // inherited ones. For example, two local templates plus one inherited template match
        // neither branch, leaving only the Shift items below.
        if (!localTemplates.isEmpty() && inheritedTemplates.isEmpty()) {
            ContextActions actions = getTemplateActions();
            actions.init(tNodes);
            menu.add(actions.use);
            menu.add(actions.notes);
            menu.addSeparator();
            menu.add(actions.duplicate);
            menu.add(renameAction);
            menu.add(cutAction);
            menu.add(copyAction);
            menu.add(copyPathAction);
            menu.add(pasteAction);
            menu.add(deleteAction);
            addOverrideEnabledMenuItem(menu);
            addProtectMenuItem(menu);
            menu.addSeparator();
            SendToMenu sendTo = sendToMenu.get();
            sendTo.setNodes(tNodes);
            try {
                List<String> allProjects = DTGatewayInterface.getInstance()
                    .getProjectList(menu);

                // The list size minus one must exceed 15 for the single SendToAction to be used.
                // With 17 projects this gives 16, so SendToAction is used; with 16 projects it
                // gives 15, so the submenu is kept.
                if (allProjects.size() - 1 > 15) {
                    menu.add(new SendToAction(menu, allProjects, tNodes));
                } else {
                    menu.add(sendTo);
                }
            } catch (GatewayException e) {
                menu.add(sendTo);
            }

            // Export is left out of the menu for restricted nodes.
            if (!isRestricted()) {
                menu.add(actions.export);
            }
            menu.add(actions.share);
        } else if (localTemplates.isEmpty() && inheritedTemplates.size() == 1) {
            menu.add(overrideAction);
            menu.add(copyPathAction);
        }

        // 0x40 is the Shift-down mask in the AWT extended modifiers. The actions are fetched here
        // and given the current selection, whichever branch above ran.
        if ((modifiers & 0x40) == 64) {
            // Because getTemplateActions caches its result, this is usually the same object as in
            // the branch above; it is re-bound to the same selection here.
            ContextActions xmlActions = getTemplateActions();
            xmlActions.init(tNodes);
            menu.addSeparator();
            menu.add(xmlActions.copyXmlToClipboard);
            menu.add(xmlActions.setXmlFromClipboard);
        }
    }

    @Override
    protected void addListeners(TopLevelContainer container) {
        // add edit listeners
        debug("Adding template listeners");
        // Only the template's "name" property is watched, which is the only property the name
        // listener reacts to.
        VisionTemplate template = (VisionTemplate) container;
        template.addContainerListener(containerListener);
        template.addPropertyChangeListener("name", nameListener);
    }

    @Override
    protected void removeListeners(TopLevelContainer container) {
        // remove edit listeners
        debug("Removing template listeners");
        VisionTemplate template = (VisionTemplate) container;
        // Removal works because these are the same listener instances added in addListeners.
        template.removeContainerListener(containerListener);
        template.removePropertyChangeListener("name", nameListener);
    }

    private TemplateManager tm() {
        return vision.getRoot().getTemplateManager();
    }

    @Override
    public boolean useThumbnailTooltip() { return true; }

    @Override
    public BufferedImage getThumbnail() {
        // The thumbnail is looked up from the template manager on every call, so it does not
        // depend on the value set in init.
        return tm().getTemplateThumbnail(resourceId.getFolderPath());
    }

    public VisionTemplate getTemplate() {
        return (VisionTemplate) container;
    }

    @Override
    protected AbstractNavTreeNode findChild(Component c) {
        if (isContainerOpen()) {
            if (c == container) {
                return this;
            } else {
                if (children != null) {
                    for (AbstractNavTreeNode node : children) {
                        if (((ComponentNode) node).getComponent() == c) {
                            return node;
                        }
                    }
                    AbstractNavTreeNode parent = findChild(c.getParent());
                    if (parent != null)
                        return parent.findChild(c.getName());
                }
            }
        }
        return null;
    }

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        // Builds one node per direct component of the open template: ContainerNode for
        // VisionContainer components and ComponentNode for everything else. The list is sorted
        // alphabetically, and null is returned while the template is closed.
        if (container != null) {

            // populate child nodes
            VisionTemplate template = (VisionTemplate) container;
            List<AbstractNavTreeNode> list = new ArrayList<AbstractNavTreeNode>();
            for (int i = 0; i < template.getComponentCount(); i++) {
                JComponent c = (JComponent) template.getComponent(i);
                if (c instanceof VisionContainer) {
                    list.add(new ContainerNode(c));
                } else {
                    list.add(new ComponentNode(c));
                }
            }
            list.sort(ContainerNode.SORT_ALPHABETICAL);
            return list;
        }
        return null;
    }

    /**
     * Adds the badges of the open template's component before the default badges.
     *
     * @param renderer the renderer to add the badges to.
     * @param selected whether the node is selected.
     */
    @Override
    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        if (container != null) {
            ComponentNode.addBadges((JComponent) container, renderer, selected);
        }
        super.addBadges(renderer, selected);
    }

    private ContextActions getTemplateActions() {
        // A new action set is created when none exists or the designer instance has changed, so
        // the actions never act on a stale context.
        if (actions == null || actions.context != vision) {
            actions = new ContextActions(vision);
        }
        return actions;
    }

    /**
     * Menu actions bound to a designer context. The actions read the nodes field when they run, so
     * init must be called with the selection before any of them fire. Notes, share and the XML
     * actions act only on the first node, while export and duplicate act on every node.
     */
    private class ContextActions {
        VisionDesignerImpl context;
        Action use;
        Action notes;
        Action export;
        Action share;
        Action copyXmlToClipboard;
        Action setXmlFromClipboard;
        Action duplicate;
        List<TemplateNode> nodes;

        ContextActions(VisionDesignerImpl visionDesigner) {
            context = visionDesigner;
            use = new BaseAction("fpmi.Actions.TemplateNode.Use", IconUtil.getRootIcon(TemplateNode.class, "target.png")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Arms the instantiation tool with this outer node's template, not the first
                    // node in the list; init enables this action only when exactly one node is
                    // selected.
                    context.getWorkspace().setCurrentTool(new InstantiationTool(vision, new TemplateInstantiator()));
                }
            };
            notes = new BaseAction("fpmi.Actions.TemplateNotes", IconUtil.getIcon("document")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!nodes.isEmpty()) {
                        TemplateNode node = nodes.get(0);
                        // Only a local resource is opened for documentation; if none is found,
                        // nothing happens.
                        context.getProject()
                            .getLocalResource(node.getResourceId())
                            .ifPresent(context.getDesignerContext()::editResourceDocs);
                    }
                }
            };

            export = new BaseAction("Actions.ExportResource", VectorIcons.get("export")) {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    List<ResourcePath> selected = new ArrayList<>();
                    for (TemplateNode node : nodes) {
                        selected.add(node.getResourcePath());
                    }
                    context.getDesignerContext().exportResources(selected);
                }
            };
            // Opens the module's upload dialog on the first selected template; it signs in first.
            share = new BaseAction("fpmi.CloudTemplates.SendTo.Name", IconUtil.getIcon("cloud")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!nodes.isEmpty()) {
                        // committed first, so that the resource handed on holds the edits
                        context.getWorkspace().commitDesignable(nodes.get(0).getResourcePath());
                        // The result of the login-server check is handed to the upload dialog.
                        context.getProject().getLocalResource(nodes.get(0).getResourceId()).ifPresent(r ->
                            new SendTemplate(context, TemplateBrowser.checkGlobalLoginServer(), r).open());
                    }
                }
            };
            duplicate = new BaseAction("fpmi.Window.Menu.DuplicateWindow", VectorIcons.get("duplicate")) {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    for (TemplateNode node : nodes) {
                        // The parent is captured before duplicating so the copy can be found under
                        // the same tree parent afterwards.
                        AbstractNavTreeNode parent = node.getParent();
                        context.getWorkspace()
                            .duplicateDesignable(node.getResourcePath())
                            .ifPresent(path -> EventQueue.invokeLater(() ->
                                parent.findChild(path.getName()).expandAndSelect()));
                    }
                }
            };
            copyXmlToClipboard = new BaseAction("fpmi.Window.Menu.CopyXML") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!nodes.isEmpty()) {
                        TemplateManager mgr = context.getRoot().getTemplateManager();
                        try {
                            TemplateInfo info = mgr.getTemplateInfo(nodes.get(0).getResourceId().getFolderPath());
                            XMLDeserializer deser = context.getDesignerContext().createDeserializer();
                            XMLSerializer ser = context.getDesignerContext().createSerializer();
                            // The template's stored serialized bytes are transcoded to XML text
                            // with a freshly created deserializer and serializer, and the text is
                            // placed on the system clipboard; any failure is shown in an error
                            // dialog.
                            String xml = deser.transcodeToXML(new ByteArrayInputStream(info.getSerializedBytes()), ser);
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(xml), null);
                        } catch (Exception ex) {
                            ErrorUtil.showError(ex);
                        }
                    }
                }
            };
            setXmlFromClipboard = new BaseAction("fpmi.Window.Menu.PasteXML") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!nodes.isEmpty()) {
                        ProjectResourceId id = nodes.get(0).getResourceId();
                        try {
                            Transferable tx = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
                            // The clipboard must offer plain text; any other content throws, and
                            // the error is shown in the dialog below.
                            String xml = (String) tx.getTransferData(DataFlavor.stringFlavor);
                            // gzip the clipboard contents
                            byte[] uncompressed = xml.getBytes(StandardCharsets.UTF_8);
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            GZIPOutputStream gz = new GZIPOutputStream(out);
                            gz.write(uncompressed);
                            // The stream is closed before toByteArray is read so the gzip trailer
                            // is written; without this the compressed bytes would be incomplete.
                            gz.close();

                            // now set the data in the TemplateInfo object
                            TemplateManager mgr = context.getRoot().getTemplateManager();
                            TemplateInfo info = mgr.getTemplateInfo(id.getFolderPath());
                            // The template info now holds the gzip-compressed XML, and the whole
                            // info object is re-serialized before storing.
                            info.setSerializedBytes(out.toByteArray());
                            // serialize the template info and store it as the resource data
                            XMLSerializer serializer = context.getDesignerContext().createSerializer();
                            byte[] wiSerialized = serializer.serializeBinary(info, true);
                            // The binary form is written as the resource data at the template's
                            // resource path.
                            context.getDesignerContext()
                                .getProject()
                                .createOrModify(id.getResourcePath(), builder -> builder.putData(wiSerialized));
                        } catch (Exception ex) {
                            ErrorUtil.showError(ex);
                        }
                    }
                }
            };
        }

        void init(List<TemplateNode> nodes) {
            this.nodes = nodes;
            // Example: selecting one template enables Use; selecting two disables it.
            use.setEnabled(nodes.size() == 1);
        }
    }

    /**
     * Turns this node's template into a TemplateHolder when the instantiation tool drops it into a
     * container.
     */
    private class TemplateInstantiator implements ComponentInstantiator
    {
        @Override
        public String getDisplayName() {
            return TemplateNode.this.getText();
        }

        @Override
        public JComponent createComponent(VisionDesignerInterface c, JComponent dropContainer) throws Exception {
            VisionDesignerImpl context = (VisionDesignerImpl) c;
            // Walks up from the drop container through all its ancestors. If any ancestor is a
            // VisionTemplate with this node's resource path, the drop is refused with a NoNesting
            // error, so a template cannot be placed inside itself.
            for (Component parent = dropContainer; parent != null; parent = parent.getParent()) {
                if (parent instanceof VisionTemplate) {
                    if (((VisionTemplate) parent).getResourcePath().equals(TemplateNode.this.getResourcePath())) {
                        throw new LocalizedMessageException("fpmi.Template.NoNesting");
                    }
                }
            }

            JComponent comp;
            // The size is taken from the open template when there is one, otherwise from a fresh
            // instance supplied by the template manager.
            if (container != null) {
                comp = (JComponent) container;
            } else {
                // if we have no tab open, create a comp from the template manager
                comp = context.getRoot().getTemplateManager().getTemplateInstance(getResourceId().getFolderPath());
            }
            // The layout bounds, which may be fractional, are rounded with DrawingUtilities.round
            // to give the holder's preferred size.
            Rectangle2D bounds = FPMILayout.getBounds(comp);
            Dimension pref = new Dimension(DrawingUtilities.round(bounds.getWidth()),
                DrawingUtilities.round(bounds.getHeight()));
            // The holder refers to the template by folder path rather than embedding the measured
            // component.
            TemplateHolder templateHolder = new TemplateHolder();
            templateHolder.setName(getText());
            templateHolder.setTemplatePath(getResourceId().getFolderPath());
            templateHolder.setPreferredSize(pref);
            return templateHolder;
        }
    }
}
