package com.garvozo.factorypmi.application.runtime;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.AbstractPropertyAdapter;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.application.runtime.login.LoginPanel;
import com.garvozo.factorypmi.common.RegistrationResponse;
import com.garvozo.factorypmi.designer.model.DesignerHarness;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchParent;
import com.garvozo.ignition.client.launch.LaunchableApp;
import com.garvozo.ignition.client.launch.host.ClientLauncher;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.JInternalFrame;
import javax.swing.RootPaneContainer;

/**
 * A Vision client started as the launcher starts one: the 004 gateway connection connects and logs
 * in, ClientContextImpl and ClientPanel start the project's app. The gateway is played by handlers
 * the test registers per function name (every call is recorded); gateway tags live in a map.
 */
public final class ClientHarness implements AutoCloseable {
    /**
     * Concurrent, since gateway calls come from client threads while the test adds or replaces
     * handlers.
     */
    public final Map<String, Function<Serializable[], Object>> handlers = new ConcurrentHashMap<>();
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Only the last arguments of each function are kept.
     */
    private final Map<String, Serializable[]> lastArgs = new ConcurrentHashMap<>();
    /** Gateway tag values by full path ("[default]Tank/Level"), case ignored. */
    public final Map<String, QualifiedValue> tags = new ConcurrentHashMap<>();
    public final RuntimeProject project;
    public final Path dir;
    /**
     * The launcher side for this harness; its folders live under dir.
     */
    final Launch launch;
    public ClientGatewayConnection connection;
    public ClientContextImpl context;
    public ClientPanel panel;

    private ClientHarness(Path dir, RuntimeProject project) {
        this.dir = dir;
        this.project = project;
        this.launch = new Launch();
        // The defaults let connect, login and app startup pass; a test replaces any of them by
        // putting its own handler.
        handlers.put("Gateway.connect", a -> "session-1");
        handlers.put("Platform.getTimeZone", a -> "UTC");
        handlers.put("Platform.getEdition", a -> "standard");
        handlers.put("Redundancy.getNodeRole", a -> "Independent");
        handlers.put("Modules.getModules", a -> new ArrayList<>(List.of(
            new ModuleInfo("com.garvozo.vision", "Vision", "Vision module", "1.0.0").addJar("vision-client.jar", 4))));
        handlers.put("Login.client", a -> user("admin", "Administrator", "Operator"));
        // A folder that does not exist under dir.
        handlers.put("LocalCheck.getGatewayHome", a -> new File(dir.toFile(), "no-gateway-home"));
        // Only the "register" RPC answers OK; every other invokeSafe call gets null.
        handlers.put("ModuleRPC.invokeSafe", a -> "register".equals(a[1]) ? RegistrationResponse.OK : null);
        handlers.put("Login.logout", a -> null);
        handlers.put("I18N.getKeyboardLayouts", a -> "[]");
        handlers.put("Projects.addMonitor", a -> null);
        handlers.put("I18N.getAvailableLocales", a -> new ArrayList<>(List.of(Locale.ENGLISH)));
        // One value for each requested path, in order; a path with no value gets a null value of
        // quality Bad_NotFound.
        handlers.put("Tags.read", a -> {
            ArrayList<QualifiedValue> out = new ArrayList<>();
            for (Object p : (List<?>) a[0]) {
                // Looked up lowercased with Locale.ROOT, matching the keys that tag() and
                // Tags.write store.
                QualifiedValue v = tags.get(((TagPath) p).toStringFull().toLowerCase(Locale.ROOT));
                out.add(v == null ? new BasicQualifiedValue(null, QualityCode.Bad_NotFound) : v);
            }
            return out;
        });
        // Paths and values are paired by index; a shorter values list throws, and answer reports
        // that as error 500.
        handlers.put("Tags.write", a -> {
            ArrayList<QualityCode> out = new ArrayList<>();
            List<?> paths = (List<?>) a[0];
            List<?> values = (List<?>) a[1];
            for (int i = 0; i < paths.size(); i++) {
                tags.put(((TagPath) paths.get(i)).toStringFull().toLowerCase(Locale.ROOT), new BasicQualifiedValue(values.get(i)));
                out.add(QualityCode.Good);
            }
            return out;
        });
    }

    public static BasicAuthenticatedUser user(String name, String... roles) {
        // The username is set explicitly, besides the name given to BasicUser.
        BasicUser u = new BasicUser("default", name, List.of(roles));
        u.set(User.Username, name);
        return new BasicAuthenticatedUser(u, new Date());
    }

    /** Sets a gateway tag's value (good quality). */
    public ClientHarness tag(String fullPath, Object value) {
        tags.put(fullPath.toLowerCase(Locale.ROOT), new BasicQualifiedValue(value));
        return this;
    }

    public QualifiedValue tag(String fullPath) {
        return tags.get(fullPath.toLowerCase(Locale.ROOT));
    }

    /**
     * The window as a resource of the project, stored as the designer stores it: its serializer with
     * the module's delegates, and the designer hook's bean info path (FPMIWindowBeanInfo names the
     * root container, contentPane).
     */
    public static ProjectResource windowResource(String projectName, FPMIWindow w, boolean openOnStart) throws Exception {
        // Without the designer bean info path, the root container is not saved under the name the
        // client reads.
        BeanInfoFactory.addSearchPath("com.garvozo.factorypmi.designer.beaninfo");
        XMLSerializer s = new XMLSerializer();
        new VisionDesignerImpl().configureSerializer(s);
        return ProjectResource.newBuilder().setProjectName(projectName)
            .setResourcePath(WindowInfo.RESOURCE_TYPE.subPath(w.getName())).setApplicationScope(4).setVersion(2)
            .putAttribute("open-on-start", openOnStart).putAttribute("xml-format-version", 1)
            .putData("window.bin", s.serializeBinary(w, true)).build();
    }

    /** The window read back from its window.bin by the client's handlers, as the client sets them up. */
    public static Object readWindow(byte[] windowBin) throws Exception {
        XMLDeserializer d = new XMLDeserializer();
        ClientContextImpl.configureDeserializer(d);
        // Class name defaults are added after the client's own configuration.
        d.getClassNameMap().addDefaults();
        return d.deserialize(windowBin).getRootObjects().get(0);
    }

    /** Binds the target's property through the adapter, as the window's interaction controller holds bindings. */
    public static void bind(FPMIWindow window, Component target, String property, Class<?> type, AbstractPropertyAdapter a) {
        a.setTargetPropertyName(property);
        a.setValueClass(type);
        a.setTarget(target);
        window.getInteractionController().setPropertyAdapter(target, property, a);
    }

    /** Opens the window in this client: initialized with the client's adapter context, then started. */
    public void open(FPMIWindow window) throws Exception {
        // Initialization and startup run together on the event thread, in that order.
        EventQueue.invokeAndWait(() -> {
            window.initialize(app().getAdapterContext());
            window.startup();
        });
    }

    /** A client's own connection (its launcher's side under dir) to the gateway served at the port, connected, not logged in. */
    public static ClientGatewayConnection connect(Path dir, String projectName, int port) throws Exception {
        // Clears an invoker factory that an earlier startClient left, so this connection is not
        // answered by that harness's handlers.
        AbstractGatewayConnection.setInvokerFactory(null);
        // The prepared harness is used only for its Launch; its handlers answer nothing here.
        ClientGatewayConnection c = new ClientGatewayConnection(prepare(dir, new RuntimeProject(projectName)).launch);
        c.connect(List.of(new HttpURL("localhost", port, 0, false)));
        return c;
    }

    /** The first component of the type (and name, if given) in the tree, or null. */
    public static <T extends Component> T find(Container c, Class<T> type, String name) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (name == null || name.equals(child.getName()))) {
                return type.cast(child);
            }
            // Depth first: a child is checked before anything inside it.
            T found = child instanceof Container cc ? find(cc, type, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lays out the component and, in turn, every component in it. */
    public static void layout(Component c) {
        // The parent is laid out before its children, so their bounds are set when they lay out in
        // turn.
        c.doLayout();
        if (c instanceof Container k) {
            for (Component child : k.getComponents()) {
                layout(child);
            }
        }
    }

    /** Logs in at the launched client's login panel, as a user does. */
    public static void logIn(ClientLauncher launcher, String user, String password) throws Exception {
        LoginPanel login = find(launcher.getFrame(), LoginPanel.class, null);
        EventQueue.invokeAndWait(() -> {
            login.getUsername().setText(user);
            login.getPassword().setText(password);
            login.getLoginButton().doClick();
        });
    }

    /** Ends a launched client: its panel shut down, its frame closed, its gateway connection ended. */
    public static void stop(ClientLauncher launcher) throws Exception {
        ClientPanel panel = find(launcher.getFrame(), ClientPanel.class, null);
        // Null when the client never got past the login.
        if (panel != null) {
            EventQueue.invokeAndWait(panel::shutdown);
        }
        EventQueue.invokeAndWait(launcher.getFrame()::dispose);
        // Ends the process-wide connection, which the launcher registered.
        GatewayConnectionManager.getInstance().disconnect();
    }

    /** Starts a client of the project: connect, log in, start the context and the app. */
    public static ClientHarness start(Path dir, RuntimeProject project) throws Exception {
        return new ClientHarness(dir, project).startClient();
    }

    /** A harness whose gateway is set up but whose client is not started yet. */
    public static ClientHarness prepare(Path dir, RuntimeProject project) {
        return new ClientHarness(dir, project);
    }

    public ClientHarness startClient() throws Exception {
        // Error dialogs are off, so a failing script cannot block a test on a modal pane.
        System.setProperty(ErrorUtil.NO_DIALOGS_PROPERTY, "true");
        FPMISystem.setMode(FPMISystem.Mode.RUNTIME);
        // run time, as in the client's own JVM (a designer started before in this one set design time)
        Beans.setDesignTime(false);
        BundleUtil.get().addBundle("fpmi", ClientHarness.class.getClassLoader(), "fpmi_client");
        BundleUtil.get().addCommonBundle("runtime");
        // Every call goes to answer, whatever the URL or timeout.
        AbstractGatewayConnection.setInvokerFactory(url -> (function, args, timeout) -> answer(function, args));
        connection = new ClientGatewayConnection(launch);
        // Registered as the global connection before connecting.
        GatewayConnectionManager.setConnection(connection);
        connection.connect(List.of(new HttpURL("localhost", 8088, 8043, false)));
        connection.login(project.getName(), new BasicAuthChallenge("admin", "password"));

        context = new ClientContextImpl(launch, project);
        // Loaded from the translation file before it is set on the context; the notification
        // listener comes last, so pushed updates apply to the loaded terms.
        ClientLocalizationManagerImpl lm = new ClientLocalizationManagerImpl(context);
        lm.loadTranslationDatabase(launch.getTranslationDBLocation());
        context.setLocalizationManager(lm);
        lm.initNotificationListener();
        context.loadModules(connection.getGatewayInterface().getModules());

        panel = new ClientPanel(launch, context);
        launch.setContent(launch, panel);
        connection.setClientPanel(panel);
        // Startup finishes asynchronously, so the app is awaited.
        panel.startup(null);
        await(() -> panel.getApp() != null);
        // The queue is drained twice, so tasks queued by the first round's tasks have also run.
        EventQueue.invokeAndWait(() -> { });
        EventQueue.invokeAndWait(() -> { });
        return this;
    }

    public FPMIApp app() {
        return panel.getApp();
    }

    Object answer(String function, Serializable[] args) throws GatewayException {
        // Recorded before the handler lookup, so calls without a handler show up too.
        calls.add(function);
        lastArgs.put(function, args);
        Function<Serializable[], Object> h = handlers.get(function);
        if (h == null) {
            // A function with no handler fails with 404; a handler's RuntimeException becomes 500,
            // keeping its message and cause.
            throw new GatewayException(404, "No handler for " + function);
        }
        try {
            return h.apply(args);
        } catch (RuntimeException e) {
            throw new GatewayException(500, e.getMessage(), e);
        }
    }

    /** The arguments of the last call of the function, or null. */
    public Serializable[] lastArgs(String function) {
        return lastArgs.get(function);
    }

    /** The names of the gateway functions called, in order. */
    public List<String> calls(String function) {
        // Gives one entry per call, so its size counts the calls.
        List<String> ret = new ArrayList<>();
        for (String c : calls) {
            if (c.equals(function)) {
                ret.add(c);
            }
        }
        return ret;
    }

    /** Waits (up to 10 s) until the condition holds, read on the event thread after the queue. */
    public static void await(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 10 000 ms, reading the condition on the event thread.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            if (DesignerHarness.onEdt(condition::getAsBoolean)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        if (panel != null) {
            // Shutdown, then a queue flush, so tasks it queued have run before the frame goes.
            EventQueue.invokeAndWait(() -> panel.shutdown());
            EventQueue.invokeAndWait(() -> { });
        }
        // Disposed even when the panel never started.
        EventQueue.invokeAndWait(launch.frame::dispose);
    }

    /** The launcher's side: folders under the test folder, attributes, a windowless parent. */
    final class Launch implements LaunchContext, LaunchParent {
        final Map<String, Object> attributes = new ConcurrentHashMap<>();
        volatile LaunchableApp shown;
        /** The launcher's window; an internal frame, so the client also runs without a display. */
        final JInternalFrame frame = new JInternalFrame("client");

        @Override
        public LaunchParent getParent() {
            return this;
        }

        @Override
        public GatewayAddress getGatewayAddress() {
            // The same host and port as the URL startClient connects to.
            return new GatewayAddress("http", "localhost", 8088);
        }

        @Override
        public List<GatewayAddress> getGatewayAddresses() {
            return List.of(getGatewayAddress());
        }

        @Override
        public String getProjectName() {
            return project.getName();
        }

        @Override
        public String getScopeCode() {
            return "C";
        }

        @Override
        public File getGwCacheDir() {
            return dir.resolve("cache").toFile();
        }

        @Override
        public File getResourceDir() {
            return dir.resolve("resources").toFile();
        }

        @Override
        public File getProjectCacheFile() {
            // The project cache files sit under dir/cache, beside the gateway cache.
            return dir.resolve("cache/project.bin").toFile();
        }

        @Override
        public File getProjectCacheChkFile() {
            return dir.resolve("cache/project.chk").toFile();
        }

        /**
         * Nothing is written; the project comes from the harness.
         */
        @Override
        public void updateProjectCache(WritableProject project) throws IOException {
        }

        @Override
        public File getTranslationDBLocation() {
            // TranslationTest writes its package at this path before starting the client.
            return dir.resolve("translations.bin").toFile();
        }

        @Override
        public byte[] getUserObject() {
            return null;
        }

        @Override
        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        @Override
        public Object getAttribute(String name, Object defaultValue) {
            return attributes.getOrDefault(name, defaultValue);
        }

        @Override
        public void setAttribute(String name, Object value) {
            attributes.put(name, value);
        }

        @Override
        public void log(String format, Object... args) {
        }

        @Override
        public LaunchFlavor getLaunchFlavor() {
            return LaunchFlavor.JWS_WINDOWED;
        }

        @Override
        public boolean isFullScreen() {
            return false;
        }

        @Override
        public RootPaneContainer getRootPaneContainer() {
            return frame;
        }

        @Override
        public void setContent(LaunchContext context, LaunchableApp app) {
            shown = app;
            // The app is shown by adding it to the internal frame's content pane; shown keeps the
            // app last set.
            frame.getContentPane().add(app);
        }

        @Override
        public void restart(List<GatewayAddress> addresses, String projectName, String scopeCode, byte[] userObject) {
        }
    }
}
