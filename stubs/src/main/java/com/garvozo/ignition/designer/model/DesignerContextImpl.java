// Stand-in for the host platform: the designer's context: the open project, the designer modules
// (started, saved and shut down in the designer's order; the serializers and deserializers it
// makes carry their delegates and handlers), preferences, the project browser root, status bar,
// main frame, docking manager, edit actions, and what modules register (workspaces, search
// providers, project property pages), with the client-side managers a designer shares with a
// client (scripts, tags, execution, localization). Licence states read unlicensed (trial).
package com.garvozo.ignition.designer.model;

import com.garvozo.factorypmi.application.db.namedqueries.ClientNamedQueryManager;
import com.garvozo.ignition.client.expressions.ClientFunctionFactory;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.model.AbstractClientContext;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.script.ClientTagUtilities;
import com.garvozo.ignition.client.script.LegacyClientTagUtilities;
import com.garvozo.ignition.client.tags.impl.ClientTagManagerImpl;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.impl.BasicExecutionEngine;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.db.namedquery.workspace.NamedQueryWorkspace;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.jidesoft.docking.DockingManager;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;

public class DesignerContextImpl extends AbstractClientContext implements DesignerContext {
    private final Map<String, AbstractDesignerModuleHook> hooks = new LinkedHashMap<>();
    private final List<ModuleInfo> modules = new ArrayList<>();
    /** The trial of a module the designer doesn't know: one for the run. */
    private final LicenseState trial = new LicenseState();
    private final PersistentProperties prefs;
    private final MutableNavTreeNode projectBrowserRoot = new MutableNavTreeNode();
    private final StatusBar statusBar = new StatusBar();
    private final DockingManager dockingManager = new DockingManager();
    private final List<ResourceWorkspace> workspaces = new ArrayList<>();
    private final List<SearchProvider> searchProviders = new ArrayList<>();
    private final List<Class<?>> propertyEditors = new ArrayList<>();
    private final Map<String, String> clientPermissionBundleKeys = new LinkedHashMap<>();
    private final ScriptManager scriptManager;
    private final BasicExecutionEngine executionEngine = new BasicExecutionEngine(2, "designer", true);
    private final Action cut = new EditAction("Cut", "doCut", "ctrl X");
    private final Action copy = new EditAction("Copy", "doCopy", "ctrl C");
    private final Action paste = new EditAction("Paste", "doPasteImpl", "ctrl V");
    private final Action delete = new EditAction("Delete", "doDelete", "DELETE");
    private ClientTagManagerImpl tagManager;
    private ResourceWorkspace activeWorkspace;
    private JFrame frame;

    /** A context of the project (with its global props); its localization manager becomes the one client code asks for. */
    public DesignerContextImpl(LaunchContext launchContext, DesignableProject project, PersistentProperties prefs) {
        super(launchContext);
        this.prefs = prefs;
        initProject(project);
        updateGlobalProps();
        scriptManager = new ScriptManager(project.getName());
        scriptManager.addScriptModule("system.tag", new ClientTagUtilities(this, getTagManager()));
        scriptManager.addScriptModule("system.tag", new LegacyClientTagUtilities(this, getTagManager()));
        ClientLocalizationManager.set(DesignerLocalizationManager.get());
        // the named query workspace's folder: a node for each named query and folder (one converted from a binding too)
        projectBrowserRoot.addChild(new FolderNode(this, NamedQuery.RESOURCE_TYPE, NamedQueryWorkspace.GATEWAY_SCOPE) {
            {
                setName(NamedQueryWorkspace.NQ_DESCRIPTOR.getRootFolderText());
                setText(getName());
            }

            @Override
            protected AbstractNavTreeNode createChildNode(ProjectResource r) {
                return namedQueryNode(r);
            }
        });
    }

    /** The project browser node of a named query, or of a folder of them (with a node for each one in it). */
    private AbstractNavTreeNode namedQueryNode(ProjectResource r) {
        if (r.isFolder()) {
            return new FolderNode(this, r, NamedQueryWorkspace.GATEWAY_SCOPE) {
                @Override
                protected AbstractNavTreeNode createChildNode(ProjectResource child) {
                    return namedQueryNode(child);
                }
            };
        }
        return new AbstractResourceNavTreeNode(this, r.getResourcePath()) {{
            setName(r.getResourceName());
        }};
    }

    /** Adds a module; its hook starts with startModules. */
    public void addModule(ModuleInfo info, AbstractDesignerModuleHook hook) {
        modules.add(info);
        hooks.put(info.getId(), hook);
    }

    /** Starts the modules in the order they were added, each with its licence state. */
    public void startModules() throws Exception {
        for (ModuleInfo info : modules) {
            hooks.get(info.getId()).startup(this, info.getLicenseState());
        }
    }

    /** Shuts the modules down (last added first) and stops the designer's managers. */
    public void shutdown() {
        for (int i = modules.size() - 1; i >= 0; i--) {
            hooks.get(modules.get(i).getId()).shutdown();
        }
        if (tagManager != null) {
            tagManager.shutdown();
        }
        executionEngine.shutdown();
    }

    /** Writes the project somewhere (a folder, a gateway). */
    public interface ProjectWriter {
        void write(DesignableProject project) throws Exception;
    }

    /**
     * Saves the project: each module commits its editors into the project (notifyProjectSaveStart),
     * the writer writes it, then the modules are told the save is done. A module's abort stops the
     * save with its error, before anything is written.
     */
    public void save(ProjectWriter writer) throws Exception {
        Exception[] aborted = new Exception[1];
        SaveContext save = new SaveContext() {
            @Override
            public void setProgress(float progress) {
                statusBar.setSecondaryProgressBarValue(Math.round(progress * 100));
            }

            @Override
            public void abort(Exception cause) {
                aborted[0] = cause;
            }
        };
        try {
            for (AbstractDesignerModuleHook hook : hooks.values()) {
                hook.notifyProjectSaveStart(save);
            }
            if (aborted[0] != null) {
                throw aborted[0];
            }
            writer.write(getProject());
        } finally {
            for (AbstractDesignerModuleHook hook : hooks.values()) {
                hook.notifyProjectSaveDone();
            }
        }
    }

    public List<AbstractDesignerModuleHook> getModuleHooks() {
        return new ArrayList<>(hooks.values());
    }

    public List<ResourceWorkspace> getResourceWorkspaces() {
        return workspaces;
    }

    /** Shows the workspace: the one shown before is told it is left, this one that it is shown. */
    public void activateWorkspace(ResourceWorkspace workspace) {
        if (activeWorkspace != null) {
            activeWorkspace.onDeactivation();
        }
        activeWorkspace = workspace;
        workspace.onActivation();
    }

    public List<SearchProvider> getSearchProviders() {
        return searchProviders;
    }

    public List<Class<?>> getPropertyEditors() {
        return propertyEditors;
    }

    public void setFrame(JFrame frame) {
        this.frame = frame;
    }

    @Override
    public Object getModule(String moduleId) {
        return hooks.get(moduleId);
    }

    @Override
    public List<ModuleInfo> getModules() {
        return new ArrayList<>(modules);
    }

    @Override
    public LicenseState getLicenseState(String moduleId) {
        for (ModuleInfo info : modules) {
            if (info.getId().equals(moduleId)) {
                return info.getLicenseState();
            }
        }
        return trial;
    }

    @Override
    public DesignableProject getProject() {
        return (DesignableProject) project;
    }

    @Override
    public PersistentProperties getDesignerPrefs() {
        return prefs;
    }

    @Override
    public Frame getFrame() {
        return frame;
    }

    @Override
    public RootPaneContainer getRootPaneContainer() {
        return frame;
    }

    @Override
    public StatusBar getStatusBar() {
        return statusBar;
    }

    @Override
    public MutableNavTreeNode getProjectBrowserRoot() {
        return projectBrowserRoot;
    }

    @Override
    public XMLSerializer createSerializer() {
        XMLSerializer s = new XMLSerializer();
        hooks.values().forEach(h -> h.configureSerializer(s));
        return s;
    }

    @Override
    public XMLDeserializer createDeserializer() {
        XMLDeserializer d = new XMLDeserializer();
        hooks.values().forEach(h -> h.configureDeserializer(d));
        d.getClassNameMap().addDefaults();
        return d;
    }

    @Override
    public Object deserialize(byte[] data, Logger log) throws SerializationException {
        return XMLDeserializer.deserialize(createDeserializer(), data, log);
    }

    @Override
    public void addPropertyEditor(Class<?> editorClass) {
        propertyEditors.add(editorClass);
    }

    @Override
    public void registerResourceWorkspace(ResourceWorkspace workspace) {
        workspaces.add(workspace);
    }

    @Override
    public void registerSearchProvider(SearchProvider provider) {
        searchProviders.add(provider);
    }

    @Override
    public void exportResources(List<? extends ResourcePath> resourcePaths) {
        statusBar.setMessage("Export is not part of this designer (" + resourcePaths.size() + " resources).");
    }

    @Override
    public void editResourceDocs(ProjectResource resource) {
        statusBar.setMessage("Resource notes are not part of this designer (" + resource.getResourcePath() + ").");
    }

    @Override
    public DockingManager getDockingManager() {
        return dockingManager;
    }

    @Override
    public Map<String, String> getClientPermissionBundleKeys() {
        return clientPermissionBundleKeys;
    }

    @Override
    public DesignerLocalizationManager getLocalizationManager() {
        return DesignerLocalizationManager.get();
    }

    @Override
    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return executionEngine;
    }

    @Override
    protected FunctionFactory createExpressionFunctionFactory() {
        return new ClientFunctionFactory(DefaultFunctionFactory.getSharedInstance());
    }

    @Override
    public NamedQueryManager getNamedQueryManager() {
        // the designer's named queries run on the gateway, as a client's do
        return new ClientNamedQueryManager();
    }

    @Override
    public synchronized ClientTagManager getTagManager() {
        if (tagManager == null) {
            tagManager = new ClientTagManagerImpl(this);
        }
        return tagManager;
    }

    @Override
    public Action getCutAction() {
        return cut;
    }

    @Override
    public Action getCopyAction() {
        return copy;
    }

    @Override
    public Action getPasteAction() {
        return paste;
    }

    @Override
    public Action getDeleteAction() {
        return delete;
    }

    /**
     * An edit action of the active workspace's edit handler: copy and cut put what the handler
     * gives on the clipboard, paste hands the clipboard to it. While the project browser has the
     * focus, it works on the project browser's selection instead.
     */
    private final class EditAction extends AbstractAction {
        private final String method;

        EditAction(String name, String method, String accelerator) {
            super(name);
            this.method = method;
            putValue(ACCELERATOR_KEY, javax.swing.KeyStroke.getKeyStroke(accelerator));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            java.awt.Component focus = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            List<AbstractNavTreeNode> selection = AbstractNavTreeNode.nodesOf(projectBrowserRoot.getSelectionModel().getSelectionPaths());
            if (focus instanceof javax.swing.JTree tree && tree.getModel() == projectBrowserRoot.getModel() && !selection.isEmpty()) {
                selection.get(0).doEditAction(method.equals("doPasteImpl") ? "paste" : method.substring(2).toLowerCase(), selection);
                return;
            }
            Object handler = activeWorkspace instanceof com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace w
                ? w.getEditActionHandler() : null;
            if (handler == null) {
                return;
            }
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            try {
                Object result = method.equals("doPasteImpl")
                    ? handler.getClass().getMethod(method, Transferable.class).invoke(handler, clipboard.getContents(null))
                    : handler.getClass().getMethod(method).invoke(handler);
                if (result instanceof Transferable t) {
                    clipboard.setContents(t, null);
                }
            } catch (ReflectiveOperationException ex) {
                statusBar.setMessage(getValue(NAME) + " failed: " + ex);
            }
        }
    }
}
