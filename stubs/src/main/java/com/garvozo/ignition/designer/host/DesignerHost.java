// Stand-in for the host platform: a minimal designer host. It connects to the gateway and logs in
// (when the settings name one), opens a project from its folder (one of the example gateway's
// projects), builds the designer context and a main frame with the places designer modules fill
// (project browser tree, a tag browser of the gateway's tags, whose selected tags are dragged onto
// windows, components and property rows, workspace area, the workspace's dockable frames on their
// sides, menus, tool bars, status bar; Undo and Redo in the Edit menu), installs the Vision
// designer module and calls its startup (licence state: the gateway's trial; with no gateway, an
// expired state), the save steps (File > Save: the modules commit their editors into the project,
// then the changed resources are written back to the folder, where the gateway reads them, and the
// translations changed since start or the last save are sent to the gateway) and shutdown (when the
// frame closes or the process ends). Its own dialogs: Edit > Find/Replace and Project > Properties.
// It starts the stand-in cloud template service that the settings' cloudTemplates.* lines describe
// (see CloudTemplateService).
// Run: DesignerHost SETTINGS_FILE | PROJECT_FOLDER [GATEWAY_ADDRESS]  (see sample/designer.properties)
package com.garvozo.ignition.designer.host;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.gateway.DesignerGatewayConnection;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContextImpl;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.menu.JMenuMerge;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.jidesoft.action.CommandBar;
import com.jidesoft.docking.DockContext;
import com.jidesoft.docking.DockableFrame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public final class DesignerHost implements AutoCloseable {
    /** The Vision module as the designer knows it; its licence state reads unlicensed (trial). */
    public static final ModuleInfo VISION = new ModuleInfo(VisionDesignerImpl.MODULE_ID, "Vision", "Vision module", "11.0.0");

    static {
        // The client runtime's common strings, which the designer's client components read too.
        BundleUtil.get().addCommonBundle("runtime");
    }

    /** The key of the tag browser's frame in the docking manager. */
    public static final String TAG_BROWSER = "tag-browser";

    private final ProjectManager projects;
    private final DesignerContextImpl context;
    private final DesignerGatewayConnection connection;
    private final JFrame frame = new JFrame();
    private final JTree projectTree;
    /** The resources as last read or saved; a resource the project replaced since has changed. */
    private final Map<ResourcePath, ProjectResource> saved = new HashMap<>();
    private volatile boolean closed;

    private DesignerHost(ProjectManager projects, DesignerContextImpl context,
                         DesignerGatewayConnection connection) {
        this.projects = projects;
        this.context = context;
        this.connection = connection;
        this.projectTree = new JTree(context.getProjectBrowserRoot().getModel());
        remember();
    }

    /**
     * Connects to the launch context's gateway (if it names one), logs the user in (if given) and
     * loads the gateway's translations into the designer, as a launcher does (which also puts its
     * launchclient.jar in the cache folder, for Tools > Launch Project); opens the project of
     * the folder in a new designer frame and starts the Vision module in it (on the event thread,
     * as the designer does); the frame is not shown yet.
     */
    public static DesignerHost open(Path projectFolder, DesignerLaunchContext launchContext, String user, String password)
            throws Exception {
        launchContext.writeLaunchClientJar();
        DesignerGatewayConnection connection = new DesignerGatewayConnection(launchContext);
        GatewayConnectionManager.setConnection(connection);
        if (!launchContext.getGatewayAddresses().isEmpty()) {
            connection.connect(GatewayConnectionManager.toHttpURLList(launchContext.getGatewayAddresses()));
            if (user != null && connection.isConnectionUp()) {
                connection.login(launchContext.getProjectName(), new BasicAuthChallenge(user, password));
            }
            launchContext.downloadTranslations();
            DesignerLocalizationManager.get().loadTranslationDatabase(launchContext.getTranslationDBLocation());
        } else {
            // no gateway: its traffic is off (mode 1), which the module's queries wait out
            connection.setConnectionMode(DesignerGatewayConnection.MODE_DISCONNECTED);
        }
        ProjectManager projects = new ProjectManager(projectFolder.toAbsolutePath().getParent());
        String name = projectFolder.toAbsolutePath().getFileName().toString();
        RuntimeResourceCollection collection = projects.find(name)
            .orElseThrow(() -> new IllegalArgumentException("No project in " + projectFolder));
        DesignableProject project = new DesignableProject(name);
        project.setTitle(collection.getTitle());
        project.setDescription(collection.getDescription());
        for (Resource r : collection.getResources()) {
            project.createResource(r.getResourcePath(), b -> b.copyFrom(r));
        }
        ModuleInfo vision = vision(connection);
        return onEdt(() -> {
            DesignerContextImpl context = new DesignerContextImpl(launchContext, project, new PersistentProperties());
            context.addModule(vision, new VisionDesignerImpl());
            DesignerHost host = new DesignerHost(projects, context, connection);
            context.setFrame(host.frame);
            launchContext.setWindow(host.frame);
            IgnitionDesigner.setFrame(host.frame);
            context.startModules();
            host.buildFrame();
            return host;
        });
    }

    /** The Vision module with the licence state (the trial) of the gateway, as a client takes it; no trial (expired) where none is up. */
    private static ModuleInfo vision(DesignerGatewayConnection connection) throws GatewayException {
        ModuleInfo vision = new ModuleInfo(VISION.getId(), VISION.getName(), VISION.getDescription(), VISION.getVersion());
        vision.setLicenseState(new LicenseState(true));
        for (ModuleInfo m : connection.isConnectionUp() ? connection.getGatewayInterface().getModules() : List.<ModuleInfo>of()) {
            if (m.getId().equals(VISION.getId())) {
                vision.setLicenseState(m.getLicenseState());
            }
        }
        return vision;
    }

    public DesignerContextImpl getContext() {
        return context;
    }

    public JFrame getFrame() {
        return frame;
    }

    public JTree getProjectTree() {
        return projectTree;
    }

    private void remember() {
        saved.clear();
        context.getProject().getResources().forEach(r -> saved.put(r.getResourcePath(), r));
    }

    /**
     * Saves the project: the modules commit their open editors, then the resources changed since the
     * last save are written to the project's folder and those deleted are removed from it; the
     * translations changed since start or the last save that sent them go to the gateway (none without one).
     */
    public void save() throws Exception {
        context.save(project -> {
            List<Resource> changed = new ArrayList<>();
            for (ProjectResource r : project.getResources()) {
                if (saved.get(r.getResourcePath()) != r) {
                    changed.add(r.toResource());
                }
            }
            List<ResourcePath> deleted = saved.keySet().stream().filter(p -> project.getResource(p).isEmpty()).toList();
            projects.save(project.getName(), changed, deleted);
            GatewayConnection gateway = GatewayConnectionManager.getInstance();
            TranslationPackageDiff translations = gateway.isConnectionUp() ? DesignerLocalizationManager.get().getChanges() : null;
            if (translations != null && !translations.isEmpty()) {
                gateway.getGatewayInterface().invoke("Localization.storeDiff", translations);
                DesignerLocalizationManager.get().clearChanges();
            }
            remember();
            context.getStatusBar().setMessage("Saved " + changed.size() + " changed and " + deleted.size()
                + " deleted resources of project " + project.getName() + ".");
        });
    }

    /** Opens the resource at the project browser path (node names joined by "/", e.g. "Vision/windows/Main"). */
    public void openResource(String browserPath) {
        AbstractNavTreeNode node = context.getProjectBrowserRoot();
        for (String name : browserPath.split("/")) {
            node = node == null ? null : node.findChild(name);
        }
        if (node == null) {
            throw new IllegalArgumentException("Nothing at " + browserPath + " in the project browser");
        }
        projectTree.expandPath(node.getTreePath().getParentPath());
        node.onDoubleClick();
    }

    /** Shuts the modules down, disconnects from the gateway and closes the frame (once). */
    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }
        onEdt(() -> {
            if (!closed) {
                closed = true;
                context.shutdown();
                connection.disconnect();
                frame.dispose();
                IgnitionDesigner.setFrame(null);
            }
            return null;
        });
    }

    private void buildFrame() {
        frame.setTitle("Designer - " + context.getProject().getName());
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        projectTree.setRootVisible(false);
        projectTree.setShowsRootHandles(true);
        projectTree.setSelectionModel(context.getProjectBrowserRoot().getSelectionModel());
        projectTree.setDragEnabled(true);
        projectTree.setTransferHandler(new ProjectBrowserDragHandler());
        projectTree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                if (value instanceof AbstractNavTreeNode node) {
                    setText(node.getText());
                    setIcon(expanded && node.getExpandedIcon() != null ? node.getExpandedIcon() : node.getIcon());
                }
                return this;
            }
        });
        projectTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = projectTree.getPathForLocation(e.getX(), e.getY());
                if (path != null && e.getClickCount() == 2 && !e.isPopupTrigger()) {
                    ((AbstractNavTreeNode) path.getLastPathComponent()).onDoubleClick();
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            private void popup(MouseEvent e) {
                TreePath path = projectTree.getPathForLocation(e.getX(), e.getY());
                if (path == null || !e.isPopupTrigger()) {
                    return;
                }
                if (!projectTree.isPathSelected(path)) {
                    projectTree.setSelectionPath(path);
                }
                TreePath[] paths = projectTree.getSelectionPaths();
                ((AbstractNavTreeNode) path.getLastPathComponent())
                    .showPopupMenu(projectTree, e.getX(), e.getY(), e.getModifiersEx(), paths, AbstractNavTreeNode.nodesOf(paths));
            }
        });
        for (int i = 0; i < context.getProjectBrowserRoot().getChildCount(); i++) {
            projectTree.expandPath(context.getProjectBrowserRoot().getChildAt(i).getTreePath());
        }

        // the workspaces, the first one shown; their frames and those of the modules docked on their sides
        JPanel workspaces = new JPanel(new CardLayout());
        List<DockableFrame> frames = new ArrayList<>();
        List<CommandBar> toolbars = new ArrayList<>();
        JMenuBar menuBar = new JMenuBar();
        JMenuMerge file = new JMenuMerge("file");
        file.add(action("Save", KeyEvent.VK_S, this::saveOrShow));
        file.add(action("Exit", KeyEvent.VK_Q, () -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))));
        JMenuMerge edit = new JMenuMerge("edit");
        edit.add(action("Undo", KeyEvent.VK_Z, UndoManager.getInstance()::undo));
        edit.add(action("Redo", KeyEvent.VK_Y, UndoManager.getInstance()::redo));
        edit.addSeparator();
        edit.add(context.getCutAction());
        edit.add(context.getCopyAction());
        edit.add(context.getPasteAction());
        edit.add(context.getDeleteAction());
        edit.add(action("Find/Replace", KeyEvent.VK_F, () -> new FindReplaceDialog(context).setVisible(true)));
        JMenuMerge project = new JMenuMerge("project");
        project.add(1000, action("Properties", KeyEvent.VK_P, () -> new ProjectPropertiesDialog(context).setVisible(true)));
        menuBar.add(file);
        menuBar.add(edit);
        menuBar.add(project);
        for (AbstractDesignerModuleHook hook : context.getModuleHooks()) {
            merge(hook.getModuleMenu(), menuBar);
            merge(hook.getMenu(), menuBar);
            toolbars.addAll(hook.getModuleToolbars());
            frames.addAll(hook.getFrames());
        }
        for (ResourceWorkspace ws : context.getResourceWorkspaces()) {
            workspaces.add(ws.getWorkspace(), ws.getKey());
            merge(ws.getMenu(), menuBar);
            toolbars.addAll(ws.getToolbars());
            for (ResourceWorkspaceFrame f : ws.getFrames()) {
                frames.add((DockableFrame) f);
            }
        }
        if (!context.getResourceWorkspaces().isEmpty()) {
            context.activateWorkspace(context.getResourceWorkspaces().get(0));
        }
        frames.forEach(context.getDockingManager()::addFrame);
        frames.sort(Comparator.comparing((DockableFrame f) -> !(f instanceof ResourceWorkspaceFrame r) || !r.isInitiallyVisible())
            .thenComparingInt(f -> f.getContext().getInitIndex()));

        // the tool bars in as many rows as the frame's width needs
        JPanel bars = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0)) {
            @Override
            public Dimension getPreferredSize() {
                int width = getParent() == null ? frame.getWidth() : getParent().getWidth();
                int x = 0;
                int row = 0;
                int height = 0;
                for (Component c : getComponents()) {
                    Dimension d = c.getPreferredSize();
                    if (x > 0 && x + d.width + 2 > width) {
                        height += row;
                        x = 0;
                        row = 0;
                    }
                    x += d.width + 2;
                    row = Math.max(row, d.height);
                }
                return new Dimension(width, height + row);
            }
        };
        // each tool bar keeps the room it took: a bar that empties (the tool bar of the tool that
        // ends) leaves the others in their rows, and the workspace below in its place
        for (CommandBar bar : toolbars) {
            JPanel room = new JPanel(new BorderLayout()) {
                private Dimension taken = new Dimension();

                @Override
                public Dimension getPreferredSize() {
                    Dimension d = super.getPreferredSize();
                    taken = new Dimension(Math.max(taken.width, d.width), Math.max(taken.height, d.height));
                    return taken;
                }
            };
            room.add(bar);
            bars.add(room);
        }
        JPanel center = new JPanel(new BorderLayout());
        center.add(workspaces, BorderLayout.CENTER);
        dock(frames, DockContext.DOCK_SIDE_NORTH, center, BorderLayout.NORTH);
        dock(frames, DockContext.DOCK_SIDE_SOUTH, center, BorderLayout.SOUTH);
        JPanel east = new JPanel(new BorderLayout());
        dock(frames, DockContext.DOCK_SIDE_EAST, east, BorderLayout.CENTER);
        JPanel west = new JPanel(new BorderLayout());
        dock(frames, DockContext.DOCK_SIDE_WEST, west, BorderLayout.CENTER);

        // the tag browser, docked below the project browser
        TagSelectionTreePanel tags = TagSelectionTreePanel.fullBrowseTree(context);
        tags.getTree().setDragEnabled(true);
        tags.getTree().setTransferHandler(new TagBrowserDragHandler());
        DockableFrame tagBrowser = new DockableFrame(TAG_BROWSER);
        tagBrowser.setTitle("Tag Browser");
        tagBrowser.setContentPane(tags);
        context.getDockingManager().addFrame(tagBrowser);
        JTabbedPane tagTab = new JTabbedPane();
        tagTab.addTab(tagBrowser.getTabTitle(), tagBrowser);
        JSplitPane browsers = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(projectTree), tagTab);
        browsers.setResizeWeight(0.5);
        JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, browsers, west);
        left.setResizeWeight(0.4);
        JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, center, east);
        right.setResizeWeight(1);
        JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        frame.setJMenuBar(menuBar);
        frame.getContentPane().add(bars, BorderLayout.NORTH);
        frame.getContentPane().add(main, BorderLayout.CENTER);
        frame.getContentPane().add(context.getStatusBar(), BorderLayout.SOUTH);
        frame.setSize(1280, 900);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private static void merge(MenuBarMerge menus, JMenuBar bar) {
        if (menus != null) {
            menus.mergeInto(bar);
        }
    }

    /** Puts the frames docked on the side (as tabs) into the panel; nothing when there are none. */
    private static void dock(List<DockableFrame> frames, int side, JPanel panel, String where) {
        JTabbedPane tabs = new JTabbedPane();
        for (DockableFrame f : frames) {
            if (f.getContext().getInitSide() == side) {
                tabs.addTab(f.getTabTitle(), f.getFrameIcon(), f);
            }
        }
        if (tabs.getTabCount() > 0) {
            panel.add(tabs, where);
        }
    }

    private void saveOrShow() {
        try {
            save();
        } catch (Exception e) {
            context.getStatusBar().setMessage("Save failed: " + e.getMessage());
            javax.swing.JOptionPane.showMessageDialog(frame, String.valueOf(e), "Save failed", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    private static Action action(String name, int key, Runnable run) {
        Action a = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        };
        a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK));
        return a;
    }

    /** Runs the task on the event thread (or right away when on it) and gives its result. */
    public static <T> T onEdt(java.util.concurrent.Callable<T> task) throws Exception {
        if (EventQueue.isDispatchThread()) {
            return task.call();
        }
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    /**
     * Opens the project that the settings file names (or the project folder given) and shows the
     * designer; the settings' "open" resources (project browser paths, comma separated) are opened.
     * A GATEWAY_ADDRESS argument overrides the file's gateway.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: DesignerHost SETTINGS_FILE | PROJECT_FOLDER [GATEWAY_ADDRESS]");
            System.exit(2);
        }
        Properties settings = new Properties();
        if (Files.isDirectory(Path.of(args[0]))) {
            settings.setProperty("project", args[0]);
        } else {
            try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
                settings.load(in);
            }
        }
        if (args.length > 1) {
            settings.setProperty("gateway", args[1]);
        }
        ApplicationScope.init(ApplicationScope.DESIGNER);
        CloudTemplateService cloud = CloudTemplateService.startFromSettings(settings);
        if (cloud != null) {
            System.out.println("Cloud template service at " + cloud.getAddress());
        }
        Path folder = Path.of(settings.getProperty("project"));
        String gateway = settings.getProperty("gateway");
        DesignerLaunchContext launch = new DesignerLaunchContext(gateway == null ? null : GatewayAddress.parse(gateway),
            folder.toAbsolutePath().getFileName().toString(), Path.of(settings.getProperty("cache", "target/designer-cache")));
        DesignerHost host;
        try {
            host = open(folder, launch, settings.getProperty("user"), settings.getProperty("password"));
        } catch (Exception e) {
            // the cloud template service would keep the process up with nothing to show
            System.err.println("Designer not started: " + e);
            System.exit(1);
            return;
        }
        onEdt(() -> {
            for (String path : settings.getProperty("open", "").split(",")) {
                if (!path.isBlank()) {
                    host.openResource(path.trim());
                }
            }
            host.frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    System.exit(0);
                }
            });
            host.frame.setVisible(true);
            return null;
        });
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        LicenseState trial = host.context.getLicenseState(VISION.getId());
        System.out.println("Designer on project " + folder.toAbsolutePath().normalize()
            + (gateway == null ? "" : " (gateway " + gateway + ")")
            + (trial.isTrialExpired() ? ", no Vision trial (expired)" : ", Vision trial until " + trial.getTrialExpirationDate()));
    }
}
