/*
 * Holds the client-side runtime state for one project and drives module hooks through their
 * lifecycle. The constructor reads the platform edition by reflection, loads the project's
 * property resources and registers this object on the UI event bus. A host must call loadModules
 * before startup, because startup, getModules and shutdown iterate the module list without a null
 * check. startup builds the execution engine, tag manager and script manager, starts every module
 * hook, and then lets each hook extend the script manager; shutdown stops the hooks and nulls
 * those services again.
 */
package com.garvozo.factorypmi.application.runtime;

import com.google.common.eventbus.Subscribe;
import com.garvozo.factorypmi.application.DockingDesktopManager;
import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.util.ExtensibleBindingManager;
import com.garvozo.factorypmi.application.components.event.VisionWindowEvent;
import com.garvozo.factorypmi.application.db.namedqueries.ClientNamedQueryManager;
import com.garvozo.factorypmi.application.model.properties.GeneralProps;
import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.factorypmi.application.model.properties.UIProps;
import com.garvozo.factorypmi.application.script.builtin.NavUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.application.xmlserialization.ColorStateHandler;
import com.garvozo.factorypmi.application.xmlserialization.ComponentDeserializationHandler;
import com.garvozo.factorypmi.application.xmlserialization.LayoutConstraintsHandler;
import com.garvozo.factorypmi.application.xmlserialization.ShapeDeserializationHandler;
import com.garvozo.factorypmi.application.xmlserialization.TagQualityHandler;
import com.garvozo.factorypmi.common.projectprops.LaunchProps;
import com.garvozo.ignition.client.expressions.ClientFunctionFactory;
import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchParent;
import com.garvozo.ignition.client.model.AbstractClientContext;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.script.ClientDBUtilities;
import com.garvozo.ignition.client.script.ClientNetUtilities;
import com.garvozo.ignition.client.script.ClientOpcUtilities;
import com.garvozo.ignition.client.script.ClientSecurityUtilities;
import com.garvozo.ignition.client.script.ClientTagUtilities;
import com.garvozo.ignition.client.script.ClientUserUtilities;
import com.garvozo.ignition.client.script.DesignerSystemUtilities;
import com.garvozo.ignition.client.script.LegacyClientTagUtilities;
import com.garvozo.ignition.client.tags.impl.ClientTagManagerImpl;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.impl.BasicExecutionEngine;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.LicenseUpdatedMessage;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleLoadException;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.vision.api.client.ClientModuleHook;
import com.garvozo.vision.api.client.VisionClientInterface;
import com.garvozo.vision.api.client.VisionWindowListener;
import com.garvozo.vision.api.client.binding.BindingType;

import java.beans.PropertyChangeSupport;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;

/**
 * Fields fill in phases: the property objects in setProject, modules in loadModules, and the
 * engine, tag manager and script manager in startup, which shutdown clears again.
 */
public class ClientContextImpl extends AbstractClientContext implements VisionClientInterface {

    /**
     * Supplies the root pane container returned by getRootPaneContainer.
     */
    final LaunchParent launchParent;

    /**
     * Assigned by setProject from the project's singleton resources, or from a new default
     * instance when a resource is missing or fails to deserialize.
     */
    GeneralProps generalProps;
    LaunchProps launchProps;
    LoginProps loginProps;
    UIProps uiProps;

    /**
     * Null before startup and after shutdown; getTagManager throws IllegalStateException in those
     * states.
     */
    ClientTagManagerImpl newTagManager;

    ScriptManager scriptManager;

    ClientLocalizationManager l10nMgr;

    /**
     * Null until loadModules runs; it holds only modules with a client-scoped jar, in dependency
     * order.
     */
    List<LoadedModule> modules;

    /**
     * Created in startup and set to null in shutdown, so getExecutionManager returns null outside
     * that window.
     */
    BasicExecutionEngine execEngine;

    ExtensibleBindingManager extensibleBindingManager;

    /**
     * Set through setApp and cleared in shutdown; the navigation and GUI utility getters
     * dereference it with no null check.
     */
    FPMIApp app;

    /**
     * One instance for the context's whole life: initialized in startup, registered as
     * system.util, and shut down in shutdown.
     */
    DesignerSystemUtilities systemUtilities = new DesignerSystemUtilities();

    /**
     * The edition is read before setProject, and registration on the UI event bus comes last, so
     * window events reach receiveVisionWindowEvent only once construction is complete.
     */
    ClientContextImpl(LaunchContext launchContext, Project project) {
        super(launchContext);

        this.launchParent = launchContext.getParent();

        // Reflectively get the platform edition, if the launch context offers it
        String editionMethod = "getPlatformEdition";
        // Scans the public methods by name and invokes only the first match. If the launch context
        // has no such method, PlatformEdition.init is not called here. The break also runs when
        // the invocation fails.
        for (Method method : launchContext.getClass().getMethods()) {
            if (editionMethod.equals(method.getName())) {
                try {
                    String editionStr = (String) method.invoke(launchContext);
                    PlatformEdition edition = PlatformEdition.from(editionStr);
                    PlatformEdition.init(edition);
                } catch (IllegalAccessException e) {
                    log.error("IllegalAccessException when calling LaunchContext.getPlatformEdition", e);
                } catch (InvocationTargetException e) {
                    log.error("InvocationTargetException when calling LaunchContext.getPlatformEdition", e);
                }
                break;
            }
        }

        setProject(project);

        extensibleBindingManager = new ExtensibleBindingManager();

        getUIEventBus().register(this);
    }

    /**
     * Casts the project set through setProject; a project that is not a RuntimeProject throws
     * ClassCastException here.
     */
    @Override
    public RuntimeProject getProject() {
        return (RuntimeProject) project;
    }

    @Override
    public void addExtensibleBindingType(BindingType binding) {
        extensibleBindingManager.addExtensibleBindingType(binding);
    }

    @Override
    public BindingType getBindingType(String bindingTypeKey) {
        return extensibleBindingManager.getBindingType(bindingTypeKey);
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return execEngine;
    }

    @Override
    public ClientLocalizationManager getLocalizationManager() {
        return l10nMgr;
    }

    public void setLocalizationManager(ClientLocalizationManager mgr) {
        this.l10nMgr = mgr;
    }


    //window listener stuff
    //used to notify listeners when windows open and close
    private final List<VisionWindowListener> windowListeners = new ArrayList<>();

    @Override
    public void addWindowListener(VisionWindowListener listener) {
        windowListeners.add(listener);
    }

    @Override
    public void removeWindowListener(VisionWindowListener listener) {
        windowListeners.remove(listener);
    }

    /**
     * Guava's event bus calls this for each VisionWindowEvent posted on the UI event bus. Each
     * listener's failure is caught and printed, so the remaining listeners are still notified.
     * Event codes other than opened and closed are ignored.
     */
    @Subscribe
    public void receiveVisionWindowEvent(VisionWindowEvent event) {
        FPMIWindow window = (FPMIWindow)event.getSource();
        for (VisionWindowListener listener : windowListeners) {
            try {
                if (event.getEventCode()==VisionWindowEvent.WINDOW_OPENED) {
                    listener.windowOpened(window);
                } else if (event.getEventCode()==VisionWindowEvent.WINDOW_CLOSED) {
                    listener.windowClosed(window);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh deserializer on each call, so handlers added by hooks that have started since
     * the last call are included.
     */
    @Override
    public Object deserialize(byte[] data, Logger log) throws SerializationException {
        return XMLDeserializer.deserialize(createDeserializer(), data, log);
    }

    @Override
    public RootPaneContainer getRootPaneContainer() {
        return launchParent.getRootPaneContainer();
    }

    /**
     * Returns a new list of the loaded modules' info objects; it throws NullPointerException if
     * loadModules has not run.
     */
    @Override
    public List<ModuleInfo> getModules() {
        List<ModuleInfo> infos = new ArrayList<>(modules.size());
        for (LoadedModule loaded : modules) {
            infos.add(loaded.getInfo());
        }
        return infos;
    }

    /**
     * Matches the id exactly, with case, unlike getModule's case-insensitive match. An unknown id
     * throws IllegalArgumentException carrying the id. The state returned reflects license-update
     * push notifications.
     */
    @Override
    public LicenseState getLicenseState(String moduleId) {
        for (ModuleInfo info : getModules()) {
            if (info.getId().equals(moduleId)) {
                return info.getLicenseState();
            }
        }
        throw new IllegalArgumentException(moduleId);
    }

    /**
     * Wraps the shared default factory, and each hook present adds its functions in module order.
     * Hooks exist only after LoadedModule.startup, so before that no module functions are added.
     */
    protected FunctionFactory createExpressionFunctionFactory() {
        ClientFunctionFactory ret = new ClientFunctionFactory(DefaultFunctionFactory.getSharedInstance());
        for (LoadedModule loaded : modules) {
            if (loaded.getHook() != null) {
                loaded.getHook().configureFunctionFactory(ret.getManger());
            }
        }
        return ret;
    }

    /**
     * Sorts by dependency, then keeps each module with at least one jar whose scope has bit value
     * 4 set. For example, scope 5 gives 5 & 4 = 4 and is kept, while scope 3 gives 3 & 4 = 0 and
     * is skipped. A module whose hook class fails to load is logged and left out, and the others
     * still load.
     */
    public void loadModules(List<ModuleInfo> modules) throws ModuleLoadException {
        // Sort modules in dependency order.
        List<ModuleInfo> sorted = ModuleInfo.sortDependencyOrder(modules, 4, false);

        // Filter modules that have no client presence.
        List<LoadedModule> loaded = new ArrayList<>();
        for (ModuleInfo module : sorted) {
            boolean client = false;
            for (ModuleInfo.JarInfo jar : module.getJars()) {
                if ((jar.getScope() & 4) != 0) {
                    client = true;
                    break;
                }
            }
            if (client) {
                try {
                    loaded.add(new LoadedModule(module));
                } catch (ModuleLoadException ex) {
                    log.error("Error loading module '" + module.getName() + "'", ex);
                }
            }
        }

        // Replaces any earlier list wholesale rather than appending to it.
        this.modules = loaded;
    }

    /**
     * Resolves a module's hook class at construction but creates the hook instance only in
     * startup; shutdown discards that instance so startup can run again.
     */
    private class LoadedModule {
        ModuleInfo info;

        Class<? extends ClientModuleHook> hookClass;
        ClientModuleHook hook;

        public LoadedModule(ModuleInfo moduleInfo) throws ModuleLoadException {
            info = moduleInfo;
            // Key 4 selects this module's client hook class name. A null entry means no hook, but
            // the module is still kept and still gets the license listener.
            String hookClassName = (String) info.getHooks().get(4);
            if (hookClassName != null) {
                Class<?> clazz;
                try {
                    clazz = Class.forName(hookClassName);
                } catch (ClassNotFoundException ex) {
                    throw new ModuleLoadException("Hook class \"" + hookClassName + "\" not found for module \""
                                                  + info.getName() + "\".", ex);
                }
                // Checked before the unchecked cast below, so hookClass only ever holds a
                // ClientModuleHook subtype.
                if (!ClientModuleHook.class.isAssignableFrom(clazz)) {
                    throw new ModuleLoadException("Module hook class \"" + hookClassName
                                                  + "\" is not a client hook.");
                }
                hookClass = (Class<? extends ClientModuleHook>) clazz;
            }

            // Listens only for module-license-updated notifications for this module's id. Each one
            // updates the shared ModuleInfo, which getLicenseState then reports, and forwards the
            // new license to the hook if it has started. A new listener is registered for every
            // LoadedModule constructed.
            GatewayConnectionManager.getInstance().addPushNotificationListener(new FilteredPushNotificationListener(info.getId(),
                new String[]{"module-license-updated"}) {
                protected void receive(PushNotification notification) {
                    LicenseUpdatedMessage message = (LicenseUpdatedMessage) notification.getMessage();

                    info.setLicenseState(message.getLicense());

                    if (hook != null) {
                        hook.notifyActivationStateChanged(message.getLicense());
                    }
                }
            });
        }

        public ModuleInfo getInfo() {
            return info;
        }

        public ClientModuleHook getHook() {
            return hook;
        }

        void startup() throws Exception {
            // startup must not run twice without a shutdown in between; the assert only checks
            // this when assertions are enabled.
            assert hook == null;
            if (hookClass != null) {
                // Needs an accessible no-argument constructor. If hook.startup then throws, hook
                // stays assigned, so the later script-manager pass and shutdown still reach it.
                hook = hookClass.newInstance();
                hook.startup(ClientContextImpl.this, info.getLicenseState());
            }
        }

        void shutdown() {
            if (hook != null) {
                hook.shutdown();
                hook = null;
            }
        }
    }

    /**
     * Runs in a fixed order: logging, execution engine, tag manager, script manager with built-in
     * modules, project script library, module library, hook startup, hook script initialization,
     * and finally a function factory reset. The module loops require loadModules to have run
     * first.
     */
    public void startup() {

        loggingManager.startup();

        Project project = getProject();

        execEngine = new BasicExecutionEngine(4, "ClientExecEngine", true);

        newTagManager = new ClientTagManagerImpl(this);

        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();

        scriptManager = new ScriptManager(project.getName());

        // Expose the available script modules.
        systemUtilities.initialize(this);
        scriptManager.addScriptModule("system.net", new ClientNetUtilities(), docProvider);
        scriptManager.addScriptModule("system.security", new ClientSecurityUtilities(), docProvider);
        // Two tag utility objects go under the same system.tag name without the doc provider; how
        // they combine is decided by ScriptManager.
        scriptManager.addScriptModule("system.tag", new ClientTagUtilities(this, newTagManager));
        scriptManager.addScriptModule("system.tag", new LegacyClientTagUtilities(this, newTagManager));

        scriptManager.addScriptModule("system.opc", new ClientOpcUtilities(), docProvider);
        scriptManager.addScriptModule("system.user", new ClientUserUtilities(), docProvider);
        scriptManager.addScriptModule("system.util", systemUtilities, docProvider);

        // Decided by the edition that the constructor's reflective call may have set.
        if (!PlatformEdition.isEdge()) {
            scriptManager.addScriptModule("system.db", new ClientDBUtilities(this), docProvider);
        }

        // A missing or broken project script library is logged as a warning with only its message,
        // and startup continues without it.
        try {
            ScriptLibrary library = ProjectUtil.decodeOrCreate(
                    ScriptLibrary.RESOURCE_TYPE, createDeserializer(), ScriptLibrary.class, project);
            library.install(scriptManager);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }

        ModuleLibrary.install(this, project, getScriptManager());

        // Two passes: every hook's startup runs before any hook receives initializeScriptManager,
        // and a failure in one module is logged without stopping the rest.
        for (LoadedModule module : modules) {
            try {
                module.startup();
            } catch (Exception e) {
                log.error("Error starting up module \"" + module.getInfo().getName() + "\"", e);
            }
        }

        for (LoadedModule module : modules) {
            try {
                ClientModuleHook hook = module.getHook();
                if (hook != null) {
                    hook.initializeScriptManager(scriptManager);
                }
            } catch (Exception e) {
                log.error("Error in script init for module \"" + module.getInfo().getName() + "\"", e);
            }
        }

        // Runs after both hook passes; createExpressionFunctionFactory only sees hooks that have
        // been instantiated.
        resetExpressionFunctionFactory();

        ClientProgressManager.getInstance().setClientContext(this);
    }

    public void setApp(FPMIApp app) {
        this.app = app;
    }

    /**
     * Stops hooks in load order, each failure logged separately. Tag manager and engine shutdown
     * are called without null checks, so this must follow startup. Replacing changeSupport drops
     * every property-change listener registered before.
     */
    public void shutdown() {
        for (LoadedModule module : modules) {
            try {
                module.shutdown();
            } catch (Exception e) {
                log.error("Error shutting down module \"" + module.getInfo().getName() + "\"", e);
            }
        }
        app = null;

        systemUtilities.shutdown();

        newTagManager.shutdown();
        execEngine.shutdown();

        // reset some state objects
        this.changeSupport = new PropertyChangeSupport(this);
        this.newTagManager = null;
        this.scriptManager = null;
        this.execEngine = null;
    }

    /**
     * Uses the main desktop's adapter context; setApp must have been called and shutdown not yet
     * run.
     */
    @Override
    public NavUtilities getNavUtil() {
        return app.getAdapterContext().getNavUtil();
    }

    /**
     * Looks up the desktop by its handle and uses that desktop's adapter context instead of the
     * main one.
     */
    @Override
    public NavUtilities getNavUtil(String desktopHandle) {
        return app.getDesktops().getDesktop(desktopHandle).getAdapterContext().getNavUtil();
    }

    @Override
    public WindowUtilities getGuiUtil() {
        return app.getAdapterContext().getGuiUtil();
    }

    @Override
    public WindowUtilities getGuiUtil(String desktopHandle) {
        return app.getDesktops().getDesktop(desktopHandle).getAdapterContext().getGuiUtil();
    }

    /**
     * A missing resource silently yields the default. A deserialization error, or a null result
     * turned into NullPointerException by requireNonNull, is logged and also yields the default.
     * The cast is unchecked, so a wrong type only fails where the caller assigns the value.
     */
    private <T> T getOrDefault(com.garvozo.ignition.common.resourcecollection.ResourceType type, Supplier<T> defaultSupplier) {
        ProjectResource resource = project.getSingletonResource(type).orElse(null);
        if (resource != null) {
            try {
                return (T) Objects.requireNonNull(deserialize(resource.getData(), log.getLogger()));
            } catch (SerializationException | NullPointerException ex) {
                log.error(String.format("Error deserializing %s", type.getTypeId()), ex);
            }
        }

        return defaultSupplier.get();
    }

    /**
     * initProject must run first so that getOrDefault reads the new project's resources. The
     * global defaults come from new GlobalProps(false).
     */
    public void setProject(Project project) {
        initProject(project);

        this.globalProps = getOrDefault(GlobalProps.RESOURCE_TYPE, () -> new GlobalProps(false));
        this.generalProps = getOrDefault(GeneralProps.RESOURCE_TYPE, GeneralProps::new);
        this.launchProps = getOrDefault(LaunchProps.RESOURCE_TYPE, LaunchProps::new);
        this.loginProps = getOrDefault(LoginProps.RESOURCE_TYPE, LoginProps::new);
        this.uiProps = getOrDefault(UIProps.RESOURCE_TYPE, UIProps::new);
    }

    /**
     * After the superclass refresh, only UIProps is reloaded. A missing resource or a
     * deserialization error leaves the previous uiProps in place rather than applying a default.
     */
    @Override
    protected void updateGlobalProps() {
        super.updateGlobalProps();

        ProjectResource uiPropsRez = project.getSingletonResource(UIProps.RESOURCE_TYPE).orElse(null);
        if (uiPropsRez != null) {
            try {
                this.uiProps = (UIProps) deserialize(uiPropsRez.getData(), log.getLogger());
            } catch (SerializationException ex) {
                log.error("Error deserializing UI Properties", ex);
            }
        }
    }

    @Override
    public ClientTagManager getTagManager() {
        if (newTagManager == null) {
            throw new IllegalStateException();
        }
        return newTagManager;
    }

    /**
     * Like getTagManager, this throws IllegalStateException outside the period between startup and
     * shutdown.
     */
    @Override
    public ScriptManager getScriptManager() {
        if (scriptManager == null) {
            throw new IllegalStateException();
        }
        return scriptManager;
    }

    /**
     * Returns a new manager on every call; none is cached.
     */
    @Override
    public NamedQueryManager getNamedQueryManager() {
        return new ClientNamedQueryManager();
    }

    /**
     * Hooks configure the deserializer first, then the built-in handlers and class names are
     * added, then the defaults. Before loadModules, modules is null, so only the built-ins apply.
     * An error in one hook is logged and skipped.
     */
    @Override
    public XMLDeserializer createDeserializer() {
        XMLDeserializer deserializer = new XMLDeserializer();

        if (modules != null) {
            for (LoadedModule module : modules) {
                try {
                    ClientModuleHook hook = module.getHook();
                    if (hook != null) {
                        hook.configureDeserializer(deserializer);
                    }
                } catch (Exception e) {
                    log.error("Error calling configureDeserializer for module \"" + module.getInfo().getName() + "\"",
                        e);
                }
            }
        }

        configureDeserializer(deserializer);

        deserializer.getClassNameMap().addDefaults();
        return deserializer;
    }

    /**
     * Static, so it can configure a deserializer without a context instance. The alias maps the
     * nested class name under FPMIDesktopManager to DockingDesktopManager.AxisPrecedence, so
     * stored data that uses that name still resolves.
     */
    public static void configureDeserializer(XMLDeserializer d) {
        d.addHandler(new ColorStateHandler());
        d.addHandler(new LayoutConstraintsHandler());
        d.addHandler(new ShapeDeserializationHandler());
        d.addHandler(new ComponentDeserializationHandler());
        d.addHandler(new TagQualityHandler());

        configureClassNameResolver(d.getClassNameMap());
        d.getClassNameMap().addAlias(DockingDesktopManager.AxisPrecedence.class,
            "com.garvozo.factorypmi.application.FPMIDesktopManager$AxisPrecedence");
    }

    /**
     * The search paths let short, unqualified class names in serialized data resolve to these two
     * packages, and FPMIWindow resolves through its alias.
     */
    public static void configureClassNameResolver(ClassNameResolver r) {
        // Vision Classic
        r.addSearchPath("com.garvozo.factorypmi.application.components");
        r.addSearchPath("com.garvozo.factorypmi.application.binding");
        r.addAlias(FPMIWindow.class, "FPMIWindow");
    }

    public GeneralProps getGeneralProps() {
        return generalProps;
    }

    public LaunchProps getLaunchProps() {
        return launchProps;
    }

    public LoginProps getLoginProps() {
        return loginProps;
    }

    public GlobalProps getGlobalProps() {
        return globalProps;
    }

    public UIProps getUiProps() {
        return uiProps;
    }

    /**
     * The fixed id returns this context itself. Any other id is matched without regard to case and
     * returns that module's hook, which is null before startup, after shutdown, or when the module
     * has no hook. An unknown id returns null, whereas getLicenseState throws.
     */
    @Override
    public Object getModule(String id) {
        if ("com.garvozo.vision".equals(id)) {
            return this;
        }

        for (LoadedModule module : modules) {
            if (module.getInfo().getId().equalsIgnoreCase(id)) {
                return module.getHook();
            }
        }

        return null;
    }

}
