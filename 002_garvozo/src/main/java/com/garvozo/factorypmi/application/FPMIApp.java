/*
 * Builds and runs the main Vision client desktop for one project. createApp reads the project's
 * general, UI and polling property resources, creates the QueryManager singleton, constructs the
 * app, which registers the system.* script modules, and then stores the script configuration
 * without installing it. It also loads client tags and registers the Client system tags. startup()
 * later installs the timer, tag-change, message-handler and keystroke scripts, runs the startup
 * script, starts activity tracking, opens windows and registers gateway push listeners.
 * updateResources applies later project edits one resource type at a time, and
 * shutdown/shutdownDesigner undo the startup work. The script managers, scriptConfig and
 * messageReceiver are shared state that install, uninstall and setScriptConfig must keep in step,
 * so createApp must come before startup.
 */
package com.garvozo.factorypmi.application;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.BlinkTimer;
import com.garvozo.factorypmi.application.gateway.QueryManager;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.application.model.properties.GeneralProps;
import com.garvozo.factorypmi.application.model.properties.PollingProps;
import com.garvozo.factorypmi.application.model.properties.UIProps;
import com.garvozo.factorypmi.application.runtime.ClientPanel;
import com.garvozo.factorypmi.application.runtime.PopupParentInternalFrame;
import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.application.script.KeystrokeKey;
import com.garvozo.factorypmi.application.script.KeystrokeScriptAction;
import com.garvozo.factorypmi.application.script.ScriptMessageReceiver;
import com.garvozo.factorypmi.application.script.builtin.ClientAlarmUtilities;
import com.garvozo.factorypmi.application.script.builtin.ClientAlertUtilities;
import com.garvozo.factorypmi.application.script.builtin.ClientDatasetUtilities;
import com.garvozo.factorypmi.application.script.builtin.ClientPrintUtilities;
import com.garvozo.factorypmi.application.script.builtin.ClientSystemUtilities;
import com.garvozo.factorypmi.application.script.builtin.FPMIDBUtilities;
import com.garvozo.factorypmi.application.script.builtin.FPMIFileUtilities;
import com.garvozo.factorypmi.application.script.builtin.FPMITagUtilities;
import com.garvozo.factorypmi.application.script.builtin.NavUtilities;
import com.garvozo.factorypmi.application.script.builtin.NavUtilitiesDispatcher;
import com.garvozo.factorypmi.application.script.builtin.SecurityUtilities;
import com.garvozo.factorypmi.application.script.builtin.VisionNetUtilities;
import com.garvozo.factorypmi.application.script.builtin.VisionUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowStateCollection;
import com.garvozo.factorypmi.application.script.builtin.WindowToNavAdapter;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilitiesForDesktop;
import com.garvozo.factorypmi.application.script.builtin.ialabs.IALabsOPCFunctions;
import com.garvozo.factorypmi.application.sqltags.ClientTag;
import com.garvozo.factorypmi.application.sqltags.project.ProjectTagManager;
import com.garvozo.factorypmi.application.sqltags.system.ClientSystemTags;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.util.ClientRepaintManager;
import com.garvozo.ignition.client.util.ClientTagImportUtils;
import com.garvozo.ignition.client.util.gui.DefaultPopupWindowParent;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.PopupWindowParent;
import com.garvozo.ignition.client.util.gui.diagnostics.DiagnosticsDialog;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gui.progress.DummyTaskProgressListener;
import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.GlobalMapScriptAccess;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.common.script.TagChangeScriptManager;
import com.garvozo.ignition.common.script.TimerKey;
import com.garvozo.ignition.common.script.TimerScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.hints.ScriptFunctionDocProvider;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.common.script.message.MessageHandlerManager;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.vision.client.touchscreen.KeyboardLayoutManager;
import com.garvozo.webbrowser.BrowserComponent;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.python.core.PyException;
import org.python.core.PyJavaType;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

public class FPMIApp extends VisionDesktop {

    /**
     * Sentinel IDs, not real zone IDs: parseTimeZone maps this one and any null or empty ID to the
     * gateway's zone, and maps TIMEZONE_CLIENT to the zone captured at launch.
     */
    public static final String TIMEZONE_GATEWAY = "Gateway Timezone";
    public static final String TIMEZONE_CLIENT = "Client Timezone";
    /**
     * Captured once at class load, before updateDefaultTimeZone can call TimeZone.setDefault, so
     * TIMEZONE_CLIENT still resolves to the launch-time zone after the JVM default has been
     * switched to the gateway's.
     */
    private static final TimeZone _originalClientTimeZone = TimeZone.getDefault();

    private final TemplateManager templateManager;

    /**
     * Legacy script settings, used as the fallback whenever the project holds no modern
     * per-resource scripts of a kind; null until createApp calls setScriptConfig.
     */
    private ClientScriptConfig scriptConfig;

    /**
     * All three managers are null while scripts are uninstalled: installScriptConfig creates them
     * and uninstallScriptConfig stops and nulls them, and install uses that null check to decide
     * whether to tear down first.
     */
    private TimerScriptManager timerScriptManager;
    private TagChangeScriptManager tagChangeScriptManager;
    private MessageHandlerManager messageHandlerManager;

    /**
     * Served to the rest of the client through AppContextImpl.getUpdateBase and changed only by
     * setUpdateBase.
     */
    private int updateBase = 5000;

    /**
     * Assigned in the constructor, so it holds the most recently constructed app unless
     * setInstance overrides it.
     */
    private static FPMIApp instance = null;

    private boolean touchscreenMode = false;
    private Font menuFont = new Font("Dialog", Font.BOLD, 12);
    private boolean hideWindowsMenu = false;

    /**
     * Holds either one of the two sentinel IDs or a java.util.TimeZone ID; parseTimeZone turns it
     * into the zone that is applied.
     */
    private String defaultTimeZone = TIMEZONE_GATEWAY;

    private ActivityListener activityListener;
    /**
     * Written by ActivityListener on every input event and reset in startup; getLastActivity
     * ignores it while no listener is attached.
     */
    private long lastActivity = System.currentTimeMillis();

    /**
     * Null until startup stores it; at runtime updateResources and the deferred menu rebuild
     * dereference it, so at runtime they rely on startup having run first.
     */
    private @Nullable ClientPanel clientPanel;

    private ProjectTagManager projectTags;

    /**
     * Rebuilt whenever the message handler manager is replaced, because each receiver is bound to
     * the manager instance that existed when it was created.
     */
    private ScriptMessageReceiver messageReceiver;

    private final SecondaryDesktops desktops = new SecondaryDesktops(this);

    private static final Logger log = Logger.getLogger("vision.App");

    private final ClientPrintUtilities printUtil;
    private final ClientDatasetUtilities datasetUtil;
    private final FPMIFileUtilities fileUtil;
    private final SecurityUtilities securityUtil;
    private final ClientSystemUtilities systemUtil;
    private final VisionUtilities visionUtil;

    @Override
    protected VisionClientContext initContext(ClientContext context) {
        // The returned context's getters read the outer fields when they are called, not when the
        // context is built, so they see fields such as projectTags and updateBase that are
        // assigned after construction.
        return new AppContextImpl(context);
    }

    /**
     * Registers every script module before createApp installs scripts, so scripts run later can
     * reach system.*. Two providers each are registered under system.db and system.gui, and
     * systemUtil serves both system.util and system.system.
     */
    private FPMIApp(ClientContext context) {
        super(context);
        instance = this;
        templateManager = new TemplateManager(context);

        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();
        ScriptManager scripts = context.getScriptManager();

        fileUtil = new FPMIFileUtilities(this);
        scripts.addScriptModule("system.file", fileUtil, docProvider);

        datasetUtil = new ClientDatasetUtilities(this);
        scripts.addScriptModule("system.dataset", datasetUtil, docProvider);

        // The system.db module is not loaded in Edge
        if (!PlatformEdition.isEdge()) {
            scripts.addScriptModule("system.db", datasetUtil, docProvider);
            scripts.addScriptModule("system.db", FPMIDBUtilities.class, docProvider);
        }

        systemUtil = new ClientSystemUtilities(this);
        securityUtil = new SecurityUtilities(this);
        printUtil = new ClientPrintUtilities(this);
        visionUtil = new VisionUtilities(this);

        scripts.addScriptModule("system.net", VisionNetUtilities.class, docProvider);
        scripts.addScriptModule("system.tag", new FPMITagUtilities(this), docProvider);
        scripts.addScriptModule("system.print", printUtil, docProvider);
        scripts.addScriptModule("system.nav", new NavUtilitiesDispatcher(this), docProvider);
        scripts.addScriptModule("system.gui", new WindowUtilities(this), docProvider);
        scripts.addScriptModule("system.gui", new WindowToNavAdapter(this), docProvider);
        scripts.addScriptModule("system.security", securityUtil, docProvider);
        scripts.addScriptModule("system.util", systemUtil, docProvider);
        scripts.addScriptModule("system.system", systemUtil, docProvider);
        scripts.addScriptModule("system.alert", new ClientAlertUtilities(), ScriptFunctionDocProvider.NO_DOC_PROVIDER);
        scripts.addScriptModule("system.alarm", new ClientAlarmUtilities(), docProvider);

        scripts.addScriptModule("system.opc", new IALabsOPCFunctions(), docProvider);
        scripts.addScriptModule("system.vision", visionUtil, docProvider);
    }


    // Decodes the singleton properties resource named by the class's RESOURCE_TYPE field, or creates a default one.
    private static <T> T getPropResource(ResourceCollection project, ClientContext context, Class<T> propClass) throws Exception {
        // getField only finds public fields, and f.get(null) only works on a static one, so every
        // props class passed in needs a public static RESOURCE_TYPE; otherwise this throws and
        // createApp fails.
        Field f = propClass.getField("RESOURCE_TYPE");
        ResourceType type = (ResourceType) f.get(null);
        return ProjectUtil.decodeOrCreate(type, context.createDeserializer(), propClass, project, null);
    }

    /**
     * Creates and initializes an app from a Vision Client Project.
     *
     * @param context the client context
     * @param listener the listener for progress updates
     * @return the constructed app instance
     * @throws Exception if the project resources can't be decoded
     */
    public static FPMIApp createApp(ClientContext context, ProgressListener listener) throws Exception {

        // The repaint manager is installed only for a running client, not in preview or design
        // mode.
        if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME) {
            ClientRepaintManager.install();
        }

        final ResourceCollection project = context.getProject().asResourceCollection();

        // The three props decode in a fixed order; generalProps is null-checked below before use,
        // while uiProps and pollingProps are used directly.
        GeneralProps generalProps = getPropResource(project, context, GeneralProps.class);
        UIProps uiProps = getPropResource(project, context, UIProps.class);
        PollingProps pollingProps = getPropResource(project, context, PollingProps.class);

        int threadCount = pollingProps.getFetchThreadCount();
        int updateThreadCount = pollingProps.getUpdateThreadCount();
        // The query manager singleton must exist before the app works, since setPaused and
        // shutdown reach it through QueryManager.getInstance().
        QueryManager.createInstance(threadCount, updateThreadCount);

        FPMIApp app = new FPMIApp(context);

        // Client Script Configuration
        Resource scriptConfig = project.getSingletonResource(ClientScriptConfig.RESOURCE_TYPE).orElse(null);
        // A missing script-config resource and one whose data is empty, for which
        // decodeProjectResource returns null, both end up as a fresh default ClientScriptConfig,
        // so scriptConfig is never null after creation.
        ClientScriptConfig cnfg;
        if (scriptConfig != null) {
            cnfg = decodeProjectResource(scriptConfig, context);
            if (cnfg == null) {
                cnfg = new ClientScriptConfig();
            }
        } else {
            cnfg = new ClientScriptConfig();
        }
        // install=false only stores the config; the managers and keystroke bindings are started
        // later by installScriptConfig in startup, so no client script runs before startup.
        app.setScriptConfig(cnfg, false);

        if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME) {
            if (generalProps != null && generalProps.isTouchscreenEnabled()) {
                // The wider scrollbar from the touchscreen settings is put into UIManager only at
                // runtime and only when touchscreen mode is enabled.
                UIManager.put("ScrollBar.width", generalProps.getScrollbarWidth());
            }

            // Set for every runtime client, so all scrollbars created afterwards use the sizable
            // UI class, whether or not a custom width was set above.
            UIManager.put("ScrollBarUI", SizableSynthScrollBarUI.class.getName());
        }

        // Each props object pushes its settings into this app, in the order UI, general, polling.
        uiProps.apply(app);
        if (generalProps != null) {
            generalProps.apply(app);
        }
        pollingProps.apply(app);

        // This name is what toString reports and what createTimerScriptManager passes to the timer
        // manager as the project name.
        app.setName(project.getName());

        // Load the project's client tags
        Resource tagConfig = project.getSingletonResource(ProjectTagManager.CLIENT_TAG_RESOURCE_TYPE).orElse(null);
        // The tag manager is created and attached even when the project has no client-tag
        // resource, so getProjectTags never returns null after createApp.
        ProjectTagManager projectTags = new ProjectTagManager(app.getAdapterContext());
        app.setProjectTags(projectTags);
        if (tagConfig != null) {
            // Startup is delayed for the initial load; the update path in updateResources passes
            // false instead.
            loadClientTags(tagConfig, context, projectTags, true /* delayStartup */ );
        }

        // Exposes client-side system tags under the "Client" sub-manager, built on the same
        // adapter context as the project tags.
        context.getTagManager()
               .getSystemTagManager()
               .addSystemSubManager("Client", new ClientSystemTags(app.getAdapterContext()));

        // Paired with INSTANCE_MANAGER.shutdown() in shutdown.
        BrowserComponent.INSTANCE_MANAGER.startup(context);

        return app;
    }

    /**
     * Gives each context instance its own nav and window utilities, with this app passed as both
     * the app and the desktop for the window utilities; every other getter returns the outer app's
     * shared objects.
     */
    private class AppContextImpl extends VisionClientContextDelegateAdapter {
        private final NavUtilities navUtil = new NavUtilities(FPMIApp.this);
        private final WindowUtilities guiUtil = new WindowUtilitiesForDesktop(FPMIApp.this, FPMIApp.this);

        public AppContextImpl(ClientContext context) {
            super(context);
        }

        @Override
        public int getUpdateBase() {
            return updateBase;
        }

        @Override
        public TemplateManager getTemplateManager() {
            return templateManager;
        }

        @Override
        public ClientSystemUtilities getSystemUtil() {
            return systemUtil;
        }

        @Override
        public VisionDesktop getPrimaryDesktop() {
            return FPMIApp.this;
        }

        @Override
        public ProjectTagManager getProjectTags() {
            return projectTags;
        }

        @Override
        public WindowUtilities getGuiUtil() {
            return guiUtil;
        }

        @Override
        public NavUtilities getNavUtil() {
            return navUtil;
        }

        @Override
        public ClientDatasetUtilities getDatasetUtil() {
            return datasetUtil;
        }

        @Override
        public VisionUtilities getVisionUtil() {
            return visionUtil;
        }
    }

    /**
     * Represent a script that triggers on a client wide event.
     */
    @FunctionalInterface
    private interface EventScriptRunner {
        /**
         * Run the script.
         *
         * @param description description of the script to use for reporting
         * @throws JythonExecException if the script has errors
         * @throws ScriptManager.UndefinedFunctionException if the script should have a function that does not have one
         * @throws PyException if an unexpected error is thrown
         */
        void run(String description) throws JythonExecException, ScriptManager.UndefinedFunctionException, PyException;
    }


    /**
     * Returns the same object as getDesktops.
     */
    public SecondaryDesktops getSecondaryDesktops() {
        return desktops;
    }

    /**
     * Walks the change list once, picks out the resources that belong to the Vision module and
     * re-applies each by type, collecting a single rebuildMenu flag so the menu is rebuilt at most
     * once per batch. Window caches and templates then receive the whole unfiltered list.
     */
    public void updateResources(List<? extends com.garvozo.ignition.common.project.ChangeOperation> changes, ProgressListener listener) throws Exception {
        boolean rebuildMenu = false;
        final boolean isRuntime = FPMISystem.getMode() == FPMISystem.Mode.RUNTIME;
        for (ChangeOperation op : changes) {
            Resource r = ChangeOperation.getResourceFromChange(op);
            // Changes that yield no resource, or a resource owned by another module, are skipped
            // here but still reach the window caches and template manager below.
            if (r == null || !"com.garvozo.vision".equals(r.getResourceType().moduleId())) {
                continue;
            }

            final ResourceType type = r.getResourceType();
            if (GeneralProps.RESOURCE_TYPE.equals(type)) {
                GeneralProps p = decodeProjectResource(r, context);
                p.apply(this);
            } else if (UIProps.RESOURCE_TYPE.equals(type)) {
                // The menu state is read only at runtime, where clientPanel has been set; outside
                // runtime it stays false. The comparison with the new hide-menu-bar flag is OR-ed
                // in, so once any change sets rebuildMenu it stays true.
                boolean hiddenState = false;
                if (isRuntime) {
                    hiddenState = clientPanel.isMenuVisible();
                }
                UIProps p = decodeProjectResource(r, context);
                p.apply(this);
                rebuildMenu |= hiddenState != p.isHideMenuBar();
            } else if (PollingProps.RESOURCE_TYPE.equals(type)) {
                PollingProps p = decodeProjectResource(r, context);
                p.apply(this);
            } else if (ClientScriptConfig.RESOURCE_TYPE.equals(type)) {
                if (listener != null) {
                    listener.setNote("Updating script configuration...");
                    listener.setIndeterminate(true);
                }
                // A new script config uninstalls the old managers and reinstalls them only when
                // running; in preview or design the new config is stored but not started.
                ClientScriptConfig cnfg = decodeProjectResource(r, context);
                setScriptConfig(cnfg, isRuntime);
                rebuildMenu = true;
            } else if (ClientScriptConfig.MESSAGE_RESOURCE_TYPE.equals(type)
                    || ClientScriptConfig.TAG_CHANGE_RESOURCE_TYPE.equals(type)
                    || ClientScriptConfig.TIMER_RESOURCE_TYPE.equals(type)) {
                // One of the collections of supported Client Resource Scripts have changed.
                // Use the existing call that installs all of them.
                setScriptConfig(scriptConfig, isRuntime);
            } else if (ClientScriptConfig.MenubarScript.RESOURCE_TYPE.equals(type)) {
                // Menubar script edits need no decoding here; they only force the menu to be
                // rebuilt.
                rebuildMenu = true;
            } else if (ProjectTagManager.CLIENT_TAG_RESOURCE_TYPE.equals(type)) {
                if (listener != null) {
                    listener.setNote("Updating Client tags...");
                }
                // Reloads into the existing tag manager with delayStartup false.
                loadClientTags(r, context, projectTags, false);
            }
        }

        // The rebuild is queued on the Swing event thread and happens once, after every change in
        // the batch has been applied.
        if (rebuildMenu && isRuntime) {
            EventQueue.invokeLater(() -> clientPanel.rebuildMenu());
        }

        // Each desktop's window cache diffs the full change list itself, including changes the
        // loop above ignored.
        for (VisionDesktop desktop : desktops.getAllDesktops()) {
            desktop.getWindowCache().applyDiff(changes, listener);
        }

        // Templates are updated last, after the windows, again from the full list.
        templateManager.apply(changes);
    }

    /**
     * Deserialize a resource's data.
     *
     * @param res the <i>project resource</i> we're loading from!
     * @param context the client context
     * @return the first deserialized root object, or null if the resource has no data
     * @throws Exception if deserialization fails
     */
    private static <T> T decodeProjectResource(Resource res, ClientContext context) throws Exception {

        // An absent data entry and one with zero bytes are treated alike and yield null, so
        // callers that may see empty resources must handle a null result.
        Optional<ImmutableBytes> data = res.getData().filter(ImmutableBytes::hasBytes);
        if (data.isEmpty()) {
            return null;
        }

        XMLDeserializer deser = context.createDeserializer();
        DeserializationContext ctx = deser.deserialize(data.get().getBytesAsStream());

        // Deserialization warnings are only logged, each with the resource, and the decode still
        // goes on.
        List<SerializationException> warnings = ctx.getWarnings();
        if (warnings != null) {
            for (SerializationException ex : warnings) {
                log.warn("Warning while deserializing project resource: " + res, ex);
            }
        }

        // Only the first root object is used. The cast is unchecked, so a type mismatch shows up
        // as a ClassCastException where the caller assigns the result.
        return (T) ctx.getRootObjects().get(0);
    }

    /**
     * Imports the XML straight into the given manager at the root path, overwriting colliding
     * tags, and then returns that manager's root; the manager is modified even before the caller
     * calls setRoot. Empty text returns null and leaves the manager untouched.
     */
    private static ClientTag decodeFromXMLResource(ProjectTagManager manager, ImmutableBytes xmlData) throws Exception {
        String xmlText = xmlData.getBytesAsString();
        if (xmlText.isEmpty()) {
            return null;
        }

        ClientTagImportUtils.importFromXml(manager, xmlText, new BasicTagPath(""), CollisionPolicy.Overwrite, new DummyTaskProgressListener());

        return manager.getRoot();
    }

    /**
     * A "tags.xml" data entry takes precedence; only when it is absent is the resource's default
     * data deserialized as a ClientTag.
     */
    private static @Nullable ClientTag decodeClientTagRoot(
            Resource res,
            ClientContext context,
            ProjectTagManager manager
    ) throws Exception {
        Optional<ImmutableBytes> xmlData = res.getData("tags.xml");
        if (xmlData.isPresent()) {
            return decodeFromXMLResource(manager, xmlData.get());
        }
        return decodeProjectResource(res, context);
    }

    /**
     * Decode errors are shown to the user rather than thrown, so a bad tag resource never stops
     * createApp or updateResources.
     */
    private static void loadClientTags(
            Resource res,
            ClientContext context,
            ProjectTagManager projectTags,
            boolean delayStartup
    ) {
        try {
            ClientTag tagRoot = decodeClientTagRoot(res, context, projectTags);
            if (tagRoot != null) {
                // A null root, from empty data, leaves the current tag tree in place.
                projectTags.setRoot(tagRoot, delayStartup);
            }
        } catch (Exception ex) {
            ErrorUtil.showError(BundleUtil.i18n("fpmi.Resources.ClientTags.DecodeError"), ex);
        }
        // The resource ID is recorded even when decoding failed or produced nothing.
        projectTags.setResourceId(res.getResourceId());
    }

    /**
     * Design-time counterpart of startup: it only hooks connection-state pausing and applies the
     * default time zone, with no scripts, windows or activity listener.
     */
    public void startupDesigner(TimeZone gatewayTimeZone) {

        GatewayConnectionManager.getInstance().addPropertyChangeListener("connectionUp", connectionListener );

        updateDefaultTimeZone();
    }

    /**
     * Pauses scripts and queries only when "connectionUp" becomes exactly Boolean.FALSE; true or a
     * null new value resumes them.
     */
    private PropertyChangeListener connectionListener = (PropertyChangeEvent evt) -> {
        setPaused(Boolean.FALSE.equals(evt.getNewValue()));
    };

    /**
     * Start this app using the given clientPanel. This is called when Vision first starts up.
     *
     * @param clientPanel   the {@link ClientPanel} instance to manage this app
     * @param windowState   if non-null, open the these windows
     * @param startupWindows if non-null, use this list of windows to open at startup, otherwise
     *                       use the project's configured list
     * @param params parameters that should be preloaded in to the script context at startup.
     */
    public void startup(ClientPanel clientPanel, WindowStateCollection windowState, String[] startupWindows, Map<String, PyObject> params) {
        // Stored first, because the runtime paths in updateResources and the menu rebuild read
        // clientPanel.
        this.clientPanel = clientPanel;

        log.info("Starting Up...");

        // Each parameter becomes a script global before any script runs, so the startup script can
        // read it. Keys are interned before use.
        if (params != null) {
            for (Map.Entry<String, PyObject> entry : params.entrySet()) {
                GlobalMapScriptAccess.globals.__setitem__(entry.getKey().intern(), entry.getValue());
            }
        }

        GatewayConnectionManager.getInstance().addPropertyChangeListener("connectionUp", connectionListener );

        // The time zone is applied before the managers are installed and the startup script runs,
        // so they see the configured zone from their first run.
        updateDefaultTimeZone();
        // Starts the managers that createApp left uninstalled by calling setScriptConfig with
        // install=false.
        installScriptConfig(this);

        // Null when neither a modern nor a legacy startup script is configured.
        EventScriptRunner startupScript = getStartupScriptRunner();
        if (startupScript != null) {
            // The pushed script context carries the project, default tag provider and datasource
            // while the script runs, and try-with-resources pops it again.
            try (ScriptContext.ContextCloseable ignored = ScriptContext.push(ctx ->
                    ctx.description("Startup")
                       .project(context.getProjectName())
                       .tagProvider(context.getDefaultTagProviderName())
                       .datasource(context.getDefaultDatasourceName()))) {

                startupScript.run("<startup script>");
            } catch (JythonExecException | ScriptManager.UndefinedFunctionException e) {
                // Script errors are reported to the user and startup goes on to open windows.
                ErrorUtil.showError("Error executing startup script.", e);
            }
        }

        // Attach a UI activity listener
        activityListener = new ActivityListener();
        // Listens to mouse, mouse-motion and key events across the whole application, not just
        // this desktop.
        Toolkit.getDefaultToolkit().addAWTEventListener(activityListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        // Reset so that idle time is counted from startup, not from construction.
        lastActivity = System.currentTimeMillis();

        // A saved window state wins; otherwise a non-empty explicit list; otherwise the project's
        // configured startup windows. For example, an empty startupWindows array falls through to
        // windowController.getStartupWindows().
        if (windowState != null) {
            getSecurityUtil()._tempReOpen(windowState);
        } else {
            List<String> toOpen;
            if (startupWindows != null && startupWindows.length > 0) {
                toOpen = Arrays.asList(startupWindows);
            } else {
                toOpen = windowController.getStartupWindows();
            }
            for (String key : toOpen) {
                openWindow(key);
            }
        }

        if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME) {
            // The previous receiver is removed before a new one is built, so only one message
            // receiver is registered, and the new one is bound to the messageHandlerManager that
            // installScriptConfig just created.
            GatewayConnectionManager.getInstance().removePushNotificationListener(messageReceiver);
            messageReceiver = new ScriptMessageReceiver(messageHandlerManager);
            GatewayConnectionManager.getInstance().addPushNotificationListener(messageReceiver, SerializationUtils::deserialize);
            // Keyboard-layout push notifications are registered only at runtime; shutdown removes
            // this listener.
            GatewayConnectionManager.getInstance().addPushNotificationListener(KeyboardLayoutManager.INSTANCE, KeyboardLayoutManager::deserializePushNotification);
        }
    }

    /**
     * Clears the keyboard actions of the given app only; setScriptConfig clears the other
     * desktops. Nulling each manager is what lets installScriptConfig and the create methods tell
     * whether a teardown is still needed.
     */
    private void uninstallScriptConfig(FPMIApp app) {
        log.debug("Shutting down client script configuration");

        // Remove Existing Keyboard Scripts
        app.resetKeyboardActions();

        if (timerScriptManager != null) {
            timerScriptManager.stop();
            timerScriptManager = null;
        }
        if (tagChangeScriptManager != null) {
            tagChangeScriptManager.shutdown();
            tagChangeScriptManager = null;
        }
        if (messageHandlerManager != null) {
            messageHandlerManager.shutdown();
            messageHandlerManager = null;
        }
    }

    /**
     * Any managers still running are torn down first. The create methods fall back to
     * scriptConfig's legacy scripts, so scriptConfig must be set before this is called.
     */
    private void installScriptConfig(FPMIApp app) {
        log.debug("Starting up client script managers");

        if (tagChangeScriptManager != null || messageHandlerManager != null || timerScriptManager != null) {
            uninstallScriptConfig(app);
        }

        timerScriptManager = createTimerScriptManager(app);
        tagChangeScriptManager = createTagChangeScriptManager(app);
        messageHandlerManager = createMessageHandlerManager(app);

        // Binds keystroke scripts on the given app only; setScriptConfig binds them on the other
        // desktops.
        installKeyStrokeScripts(app);
    }

    /**
     * The managers receive this as a method reference and so can re-check it on each evaluation.
     * It is true in preview unless serializing, and at runtime only while the gateway session is
     * valid; it is false in every other mode.
     */
    private boolean scriptsEnabled() {
        return (FPMISystem.getMode() == FPMISystem.Mode.PREVIEW && !FPMISystem.isSerializing())
               || (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME && GatewayConnectionManager.getInstance().isSessionValid());
    }

    /**
     * Modern timer resources win over legacy ones: if the project has even one, the legacy timers
     * in scriptConfig are ignored and the boolean passed to the manager is false.
     */
    private TimerScriptManager createTimerScriptManager(FPMIApp app) {
        if (timerScriptManager != null) {
            timerScriptManager.stop();
            log.warn("Timer script manager was not shut down before starting up again.");
        }

        ResourceCollection project = app.getAdapterContext().getProject().asResourceCollection();

        //noinspection DataFlowIssue
        Map<TimerKey, String> modernTimers = project.getResourcesOfType(ClientScriptConfig.TIMER_RESOURCE_TYPE).stream()
                .map(ScriptConfig.TimerScript::ofResource)
                .collect(Collectors.toMap(
                        ScriptConfig.TimerScript::timerKey,
                        ScriptConfig.TimerScript::script
                ));

        String projectName = app.getName();
        ScriptManager scriptManager = app.getScriptManager();

        if (modernTimers.isEmpty()) {
            // projects have no modern timer scripts in them, but we could have legacy timer scripts
            return new TimerScriptManager(
                    projectName,
                    scriptManager,
                    this::scriptsEnabled,
                    scriptConfig.getTimerScripts(),
                    true
            );
        } else {
            return new TimerScriptManager(projectName, scriptManager, this::scriptsEnabled, modernTimers, false);
        }
    }

    /**
     * Same rule as the timer manager: any modern tag-change resource replaces all legacy
     * tag-change scripts, and the flag passed to the manager tells it which kind it received.
     */
    private TagChangeScriptManager createTagChangeScriptManager(FPMIApp app) {
        if (tagChangeScriptManager != null) {
            tagChangeScriptManager.shutdown();
            log.warn("Tag change manager was not shut down before starting up again.");
        }

        ResourceCollection project = app.getAdapterContext().getProject().asResourceCollection();
        //noinspection DataFlowIssue
        List<TagChangeScript> modernTagChangeScripts =
                project.getResourcesOfType(ClientScriptConfig.TAG_CHANGE_RESOURCE_TYPE).stream()
                        .map(ScriptConfig.TagChangeScriptEvent::ofResource)
                        .map(ScriptConfig.TagChangeScriptEvent::script)
                        .toList();

            String projectName = project.getName();
            ScriptManager scriptManager = app.getScriptManager();
            if (modernTagChangeScripts.isEmpty()) {
                return new TagChangeScriptManager(
                        projectName,
                        scriptManager,
                        app.getAdapterContext().getTagManager(),
                        this::scriptsEnabled,
                        this.scriptConfig.getTagChangeScripts(),
                        true
                );
            } else {
                return new TagChangeScriptManager(
                        projectName,
                        scriptManager,
                        app.getAdapterContext().getTagManager(),
                        this::scriptsEnabled,
                        modernTagChangeScripts,
                        false
                );
            }
    }

    /**
     * Same rule again for message handlers. The resulting manager is what startup and
     * setScriptConfig wrap in a ScriptMessageReceiver.
     */
    private MessageHandlerManager createMessageHandlerManager(FPMIApp app) {
        if (messageHandlerManager != null) {
            messageHandlerManager.shutdown();
            log.warn("Message handler manager was not shut down before starting up again.");
        }

        ResourceCollection project = app.getAdapterContext().getProject().asResourceCollection();
        //noinspection DataFlowIssue
        Map<MessageHandlerKey, String> modernMessageHandlers =
                (Map<MessageHandlerKey, String>) project
                        .getResourcesOfType(ClientScriptConfig.MESSAGE_RESOURCE_TYPE).stream()
                        .map(ScriptConfig.MessageHandlerScript::ofResource)
                        .collect(Collectors.toMap(
                                ScriptConfig.MessageHandlerScript::messageHandlerKey,
                                ScriptConfig.MessageHandlerScript::script
                        ));
            String projectName = project.getName();
            ScriptManager scriptManager = app.getScriptManager();
            if (modernMessageHandlers.isEmpty()) {
                return new MessageHandlerManager(
                        projectName, scriptManager, this::scriptsEnabled, scriptConfig.getMessageHandlerScripts(),
                        true
                );
            } else {
                return new MessageHandlerManager(
                        projectName, scriptManager, this::scriptsEnabled, modernMessageHandlers,
                        false
                );
            }
    }

    /**
     * Public so that setScriptConfig can bind keystroke scripts on every desktop. The legacy
     * fallback always comes from this app's scriptConfig, whichever desktop is passed.
     */
    public void installKeyStrokeScripts(VisionDesktop app) {
        ResourceCollection project = app.getAdapterContext().getProject().asResourceCollection();

        //noinspection DataFlowIssue
        Map<KeystrokeKey, String> keyScripts =
                (Map<KeystrokeKey, String>) project
                        .getResourcesOfType(ClientScriptConfig.KeystrokeScript.RESOURCE_TYPE).stream()
                        .map(ClientScriptConfig.KeystrokeScript::ofResource)
                        .collect(Collectors.toMap(
                                ClientScriptConfig.KeystrokeScript::keystrokeKey,
                                ClientScriptConfig.KeystrokeScript::script
                        ));
        // The legacy map is used only when the project has no modern keystroke resources at all.
        if (keyScripts.isEmpty()) {
            keyScripts = scriptConfig.getKeyScripts();
        }

        // WHEN_IN_FOCUSED_WINDOW fires a binding whenever the desktop's window has focus, not only
        // when the desktop itself is focused.
        InputMap im = app.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = app.getActionMap();

        for (Map.Entry<KeystrokeKey, String> entry : keyScripts.entrySet()) {
            KeystrokeKey key = entry.getKey();
            // stripIndent removes indentation common to every line, so a script indented as a
            // block still compiles.
            String script = entry.getValue().stripIndent();

            KeystrokeScriptAction action = new KeystrokeScriptAction("KeystrokeAction:" + key.getStroke(), app.getAdapterContext().getScriptManager(), script);
            // The name is read back from the action and used as the key in both maps, so the
            // input-map entry resolves to this action. Two keys with the same stroke get the same
            // name, so the later one overwrites the earlier.
            String name = (String) action.getValue(AbstractAction.NAME);
            im.put(KeyStroke.getKeyStroke(key.getStroke()), name);
            am.put(name, action);
        }
    }

    /**
     * @return a runner to run the startup script, or null if there is no startup script.
     */
    private @Nullable EventScriptRunner getStartupScriptRunner() {
        // A modern startup resource is used only if it is enabled and has non-blank script text. A
        // disabled or blank one empties the Optional, so the legacy scriptConfig startup script is
        // tried next. The modern script is compiled each time the runner runs.
        return context.getProject().asResourceCollection().getSingletonResource(ClientScriptConfig.STARTUP_RESOURCE_TYPE)
                      .map(ScriptConfig.StartupScript::ofResource)
                      .filter(script -> script.enabled() && StringUtils.isNotBlank(script.script()))
                      .map(script -> (EventScriptRunner) description -> {
                          ScriptFunction function = context.getScriptManager().compileFunction(
                                  description, ScriptConfig.StartupScript.DESCRIPTOR.getName(),
                                  ClientScriptConfig.STARTUP_DESCRIPTOR.buildMethod(script.script())
                          );
                          function.invoke();
                      })
                      .orElseGet(() -> {
                          if (scriptConfig == null || StringUtils.isBlank(scriptConfig.getStartupScript())) {
                              return null;
                          }
                          // The legacy script runs as plain code with a fresh locals map, so
                          // nothing from an earlier run carries over.
                          return (EventScriptRunner) description ->
                              context.getScriptManager().runCode(
                                   scriptConfig.getStartupScript(), context.getScriptManager().createLocalsMap(),
                                   description
                               );
                      });
    }

    /**
     * @return a runner to run the shutdown script, or null if there is no shutdown script.
     */
    private @Nullable EventScriptRunner getShutdownScriptRunner() {
        // Same precedence as the startup runner, except the modern shutdown script is filtered
        // only on being enabled, not on its text being non-blank.
        return context.getProject().asResourceCollection().getSingletonResource(ClientScriptConfig.SHUTDOWN_RESOURCE_TYPE)
                      .map(ScriptConfig.ShutdownScript::ofResource).filter(ScriptConfig.ShutdownScript::enabled)
                      .map(script -> (EventScriptRunner) description -> {
                          ScriptFunction function = context.getScriptManager().compileFunction(
                                  description, ClientScriptConfig.STARTUP_DESCRIPTOR.getName(),
                                  ClientScriptConfig.STARTUP_DESCRIPTOR.buildMethod(script.script())
                          );
                          function.invoke();
                      })
                      .orElseGet(() -> {
                          if (scriptConfig == null || StringUtils.isBlank(scriptConfig.getShutdownScript())) {
                              return null;
                          }
                          return (EventScriptRunner) description ->
                              context.getScriptManager()
                                     .runCode(
                                             scriptConfig.getShutdownScript(), context.getScriptManager().createLocalsMap(),
                                             description
                                     );
                      });
    }

    /**
     * Returns true to let shutdown proceed. With a modern script, shutdown is blocked if its
     * return value is truthy or if it called setCancel(true); a script returning None with no
     * setCancel allows it. A modern script that is missing, disabled or blank falls back to the
     * legacy script.
     */
    public boolean shutdownAllowed() {
        ClientScriptConfig.ShutdownInterceptScript modernInterceptScript = context.getProject().asResourceCollection()
                .getSingletonResource(ClientScriptConfig.ShutdownInterceptScript.RESOURCE_TYPE)
                .map(ClientScriptConfig.ShutdownInterceptScript::ofResource)
                .orElse(null);

        ShutdownEvent event = new ShutdownEvent();
        PyObject eventObj = PyJavaType.wrapJavaObject(event);
        final String description = "shutdown allowed script";
        try {
            if (modernInterceptScript != null && modernInterceptScript.enabled()
                && StringUtils.isNotBlank(modernInterceptScript.script())) {

                ScriptFunction function = context.getScriptManager().compileFunction(
                        description, ClientScriptConfig.ShutdownInterceptScript.DESCRIPTOR.getName(),
                        ClientScriptConfig.ShutdownInterceptScript.DESCRIPTOR.buildMethod(modernInterceptScript.script())
                );
                boolean predicateCancel = function.invoke(eventObj).__nonzero__();
                // Checked as well, so a modern script can still cancel through event.setCancel.
                boolean legacyCancel = event.isCancel();
                return !predicateCancel && !legacyCancel;
            } else if (scriptConfig != null && StringUtils.isNotBlank(scriptConfig.getShutdownAllowedScript())) {
                // Legacy scripts cannot return a verdict; they cancel only by setting the flag on
                // the event local, which the return below reads.
                PyStringMap locals = context.getScriptManager().createLocalsMap();
                // Legacy shutdown allowed scripts receive the event as a local variable
                locals.__setitem__("event", eventObj);

                context.getScriptManager()
                       .runCode(
                               scriptConfig.getShutdownAllowedScript(), locals,
                               String.format("<%s>", description)
                       );
            }
            return !event.isCancel();
        } catch (JythonExecException | ScriptManager.UndefinedFunctionException | PyException e) {
            ErrorUtil.showError("Error executing shutdown allowed script.", e);
            // Errors in the script are reported and shutdown is allowed.
            return true;
        }
    }

    /**
     * This class maintains the cancel status that Shutdown Allowed callers can set to cancel shutdown.
     */
    public static class ShutdownEvent {
        /**
         * Starts false, so shutdown is allowed unless a script changes it.
         */
        boolean cancel = false;

        /**
         * The private constructor means events are created only by shutdownAllowed; scripts
         * receive them as wrapped Java objects.
         */
        private ShutdownEvent() {}

        public boolean isCancel() {
            return cancel;
        }

        public void setCancel(boolean cancel) {
            this.cancel = cancel;
        }
    }

    /**
     * Tears down roughly in the reverse of startup. The shutdown script runs before
     * uninstallScriptConfig, so the managers are still live while it runs; runScript=false skips
     * it.
     */
    @Override
    public void shutdown(boolean runScript) {
        log.info("Shutting Down...");
        GatewayConnectionManager.getInstance().removePropertyChangeListener("connectionUp", connectionListener);

        // The diagnostics fields are cleared so that a later showFPMIDiagnostics builds a fresh
        // dialog.
        if (diagnosticsParent != null) {
            diagnosticsParent.close();
            diagnosticsParent = null;
            diagnosticsDialog = null;
        }

        EventScriptRunner shutdownScript = runScript ? getShutdownScriptRunner() : null;
        if (shutdownScript != null) {
            try {
                shutdownScript.run("<shutdown script>");
            } catch (JythonExecException | ScriptManager.UndefinedFunctionException e) {
                ErrorUtil.showError("Error executing shutdown script.", e);
            }
        }

        uninstallScriptConfig(this);

        // Stops the QueryManager singleton created in createApp.
        QueryManager.getInstance().stop();

        BrowserComponent.INSTANCE_MANAGER.shutdown();
        GatewayConnectionManager.getInstance().removePushNotificationListener(KeyboardLayoutManager.INSTANCE);

        if (messageReceiver != null) {
            GatewayConnectionManager.getInstance().removePushNotificationListener(messageReceiver);
        }

        // Once this is null, getLastActivity reports the current time instead of the last recorded
        // input.
        if(activityListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(activityListener);
            activityListener = null;
        }

        super.shutdown(false);

        desktops.shutdown();
        BlinkTimer.reset();
    }

    /**
     * Design-time teardown. Unlike shutdown it runs no shutdown script, does not stop the
     * QueryManager, passes true to super.shutdown and also shuts the template manager down.
     */
    public void shutdownDesigner() {
        GatewayConnectionManager.getInstance().removePropertyChangeListener("connectionUp", connectionListener);

        if (diagnosticsParent != null) {
            diagnosticsParent.close();
        }

        uninstallScriptConfig(this);

        if(activityListener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(activityListener);
            activityListener = null;
        }

        super.shutdown(true);
        desktops.shutdown();

        if (templateManager != null) {
            templateManager.shutdown();
        }

        BlinkTimer.reset();

        if (messageReceiver != null) {
            GatewayConnectionManager.getInstance().removePushNotificationListener(messageReceiver);
        }
    }

    /**
     * Pauses or resumes both script execution and query polling together; connectionListener
     * drives it from gateway connection changes.
     */
    public void setPaused(boolean paused) {
        context.getScriptManager().setPaused(paused);
        QueryManager.getInstance().setPaused(paused);
    }

    public ClientLocalizationManager getLocalizationManager() {
        return context.getLocalizationManager();
    }

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    @Override
    public String toString() {
        return "VisionApp[" + getName() + "]";
    }

    /**
     * @deprecated don't use this
     */
    @Deprecated
    public static FPMIApp getInstance() {
        return instance;
    }

    public static void setInstance(FPMIApp i) {
        instance = i;
    }

    /**
     * @deprecated don't use this
     */
    @Deprecated
    public void setThreadCount(int i) {
    }

    /**
     * @deprecated don't use this
     */
    @Deprecated
    public void setShowActiveThreads(boolean b) {
    }

    /**
     * @deprecated don't use this
     */
    @Deprecated
    public void setUpdateThreadCount(int i) {
    }

    /**
     * @deprecated don't use this
     */
    @Deprecated
    public void setGateway(String x) {
    }

    /**
     * @deprecated don't use this
     */
    @Deprecated
    public void setDesignImagePath(String string) {
    }

    /**
     * @deprecated don't use this
     */
    @Deprecated
    public void setDeployParams(Map map) {
    }

    public ClientScriptConfig getScriptConfig() {
        return scriptConfig;
    }

    /**
     * Used both at creation (install=false) and when the project's script config changes. The
     * teardown runs only if a config was installed before, and it clears the key bindings on every
     * desktop, since uninstallScriptConfig only clears this one.
     */
    public void setScriptConfig(ClientScriptConfig newConfig, boolean install) {
        if (scriptConfig != null) {
            uninstallScriptConfig(this);
            desktops.getAllDesktops().forEach(JComponent::resetKeyboardActions);
        }

        scriptConfig = newConfig;
        if (install) {
            // Rebinds keystroke scripts on every desktop from the new config after the managers
            // are rebuilt.
            installScriptConfig(this);
            desktops.getAllDesktops().forEach(this::installKeyStrokeScripts);

            // At runtime the push receiver is recreated because the old one is bound to the
            // message handler manager that installScriptConfig just replaced.
            if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME) {
                if (messageReceiver != null) {
                    GatewayConnectionManager.getInstance().removePushNotificationListener(messageReceiver);
                }
                messageReceiver = new ScriptMessageReceiver(messageHandlerManager);
                GatewayConnectionManager.getInstance().addPushNotificationListener(messageReceiver, SerializationUtils::deserialize);

            }
        }
    }

    public void setUpdateBase(int i) {
        updateBase = i;
    }

    @Deprecated
    public void setDefaultDSN(String string) {
    }

    public boolean isTouchscreenMode() {
        return touchscreenMode;
    }

    public void setTouchscreenMode(boolean touchscreenMode) {
        this.touchscreenMode = touchscreenMode;
    }

    public Font getMenuFont() {
        return menuFont;
    }

    public void setMenuFont(Font menuFont) {
        this.menuFont = menuFont;
    }

    public boolean isHideWindowsMenu() {
        return hideWindowsMenu;
    }

    public void setHideWindowsMenu(boolean hideWindowsMenu) {
        this.hideWindowsMenu = hideWindowsMenu;
    }

    /**
     * Returns the current time while no activity listener is attached (before startup or after
     * shutdown), so idle time measured against it is zero.
     */
    public long getLastActivity() {
        if (activityListener == null) {
            return System.currentTimeMillis();
        }

        return lastActivity;
    }

    private class ActivityListener implements AWTEventListener {
        @Override
        public void eventDispatched(AWTEvent event) {
            // Records activity for any input event the listener receives.
            if (event instanceof InputEvent) {
                lastActivity = System.currentTimeMillis();
            }
        }
    }

    public String getDefaultTimeZone() {
        return defaultTimeZone;
    }

    /**
     * Returns the time zone that was originally set upon Vision Client launch.  This does
     * not guarantee that the intended time zone is still in place as a scripting action
     * could have changed it.
     *
     * @return the original time zone.
     */
    public TimeZone getOriginalTimeZone() {
        return _originalClientTimeZone;
    }

    /**
     * An ID that is null, empty or the gateway sentinel yields the gateway's zone. Any other
     * unknown ID goes to TimeZone.getTimeZone, which returns GMT, so "Bogus/Zone" resolves to GMT
     * rather than failing.
     */
    public TimeZone parseTimeZone(String timeZoneId) {
        if (timeZoneId == null || timeZoneId.isEmpty() || TIMEZONE_GATEWAY.equals(timeZoneId)) {
            return GatewayConnectionManager.getInstance().getGatewayTimeZone();
        } else if (TIMEZONE_CLIENT.equals(timeZoneId)) {
            return _originalClientTimeZone;
        } else {
            return TimeZone.getTimeZone(timeZoneId);
        }
    }

    /**
     * A null or empty ID becomes the gateway sentinel before it is stored and before listeners are
     * notified. The JVM default is switched right away only if the gateway's zone is already
     * known; otherwise startup or startupDesigner applies it later through updateDefaultTimeZone.
     */
    public void setDefaultTimeZone(String timezoneId) {
        if (timezoneId == null || timezoneId.isEmpty()) {
            timezoneId = TIMEZONE_GATEWAY;
        }

        String old = defaultTimeZone;
        defaultTimeZone = timezoneId;
        if (GatewayConnectionManager.getInstance().getGatewayTimeZone() != null) {
            updateDefaultTimeZone();
        }
        firePropertyChange("timezoneId", old, timezoneId);
    }

    private void updateDefaultTimeZone() {
        // Changes the JVM-wide default zone, which affects date handling throughout the client,
        // not only in this app.
        TimeZone.setDefault(parseTimeZone(defaultTimeZone));
    }

    public SecondaryDesktops getDesktops() {
        return desktops;
    }

    public ProjectTagManager getProjectTags() {
        return projectTags;
    }

    public void setProjectTags(ProjectTagManager projectTags) {
        this.projectTags = projectTags;
    }

    public ClientPrintUtilities getPrintUtil() {
        return printUtil;
    }

    public ClientDatasetUtilities getDatasetUtil() {
        return datasetUtil;
    }

    public FPMIFileUtilities getFileUtil() {
        return fileUtil;
    }

    public SecurityUtilities getSecurityUtil() {
        return securityUtil;
    }

    public LaunchContext getLaunchContext() {
        return context.getLaunchContext();
    }

    public ClientSystemUtilities getSystemUtil() {
        return systemUtil;
    }

    public ClientPanel getClientPanel() {
        return clientPanel;
    }

    public ScriptManager getScriptManager() {
        return context.getScriptManager();
    }

    /**
     * Created lazily by showFPMIDiagnostics and closed by shutdown or shutdownDesigner.
     */
    protected DiagnosticsDialog diagnosticsDialog;
    protected PopupWindowParent diagnosticsParent;

    /**
     * Builds the dialog and its parent on first use only, then reopens that same pair on later
     * calls. When the launch parent is full-screen, the dialog gets an internal frame inside the
     * client panel's popup desktop; otherwise it gets a separate popup window.
     */
    public void showFPMIDiagnostics() {
        if (diagnosticsDialog == null) {
            if (clientPanel != null && clientPanel.getLaunchContext().getParent().isFullScreen()) {
                diagnosticsParent = new PopupParentInternalFrame();
                clientPanel.getPopupDesktop().add((PopupParentInternalFrame) diagnosticsParent);
            } else {
                diagnosticsParent = new DefaultPopupWindowParent();
            }
            diagnosticsDialog = new DiagnosticsDialog(context, diagnosticsParent);
        }
        diagnosticsParent.open();
        diagnosticsDialog.setVisible(true);
    }
}
