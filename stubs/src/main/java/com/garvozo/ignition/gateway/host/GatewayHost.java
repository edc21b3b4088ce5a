// Stand-in for the host platform: a minimal gateway host. It installs module hooks in a stand-in
// gateway (setup, user source types, startup; shutdown on close) and serves what they registered
// from an embedded Jetty: servlets at /system/{name} (the websocket servlet too), each module's
// routes at /data/{alias}, and its RPC implementation at POST /system/rpc/{moduleId}/{function}
// (JSON array of arguments; the session in the X-Ignition-Session header); its clients' gateway
// functions at POST /system/gateway and their project downloads at /system/project (GatewayFunctions);
// a changed project is pushed to the clients that monitor it (ProjectChangePush), a module whose
// trial has ended is told so, and so are its clients (TrialEndPush); the trial's end is kept in the
// data folder (trial-end), so that the trial runs on across restarts.
// Its own parts: a user source, a memory tag provider "default", a SQLite database connection, the
// translations (Translations, served at /system/translations), an identity provider's login page at /idp/{name}/login (IdpLoginPage) and its end of the gateway
// network at /system/gan (GatewayNetworkLink), which connects it to the gateway its settings name.
// Run: GatewayHost SETTINGS_FILE [PORT]  (serves on localhost only; see sample/gateway.properties).
package com.garvozo.ignition.gateway.host;

import com.garvozo.factorypmi.gateway.VisionGatewayHook;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.ModuleInfo;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.LaunchServlet;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;
import com.garvozo.ignition.gateway.user.InternalUserSource;
import com.garvozo.ignition.gateway.user.UserSourceExtensionPoint;
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.util.sqlite.SqliteInstance;
import com.garvozo.ignition.gateway.web.WebServerConfig;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public final class GatewayHost implements AutoCloseable {
    private final IgnitionGateway gateway;
    private final List<GatewayModule> modules = new ArrayList<>();
    private final Map<String, RouteGroup> routeGroups = new LinkedHashMap<>();
    private final MemoryTagProvider tags = new MemoryTagProvider("default");
    private final MemoryAlarms alarms = new MemoryAlarms(tags);
    private final Translations translations;
    private String databaseName;
    private SqliteInstance database;
    private String networkPeer;
    private Server server;

    public GatewayHost(IgnitionGateway gateway) {
        this.gateway = gateway;
        this.translations = new Translations(gateway.getSystemManager().getDataDir());
    }

    public IgnitionGateway getGateway() {
        return gateway;
    }

    /** Installs the module and sets its hook up; its user source types join the user source manager. */
    public void install(ModuleInfo info, AbstractGatewayModuleHook hook) {
        GatewayModule module = new GatewayModule(info, hook);
        gateway.getModuleManager().addModule(module);
        hook.setup(gateway);
        for (ExtensionPoint<?> ep : hook.getExtensionPoints()) {
            if (ep instanceof UserSourceExtensionPoint<?> type) {
                gateway.getUserSourceManager().addUserSourceType(type);
            }
        }
        modules.add(module);
    }

    /** Starts the installed modules with their licence state and mounts their routes under /data/{alias}. */
    public void startModules() {
        for (GatewayModule m : modules) {
            AbstractGatewayModuleHook hook = m.getHook();
            hook.startup(m.getInfo().getLicenseState());
            String alias = hook.getMountPathAlias().orElse(m.getInfo().getId());
            RouteGroup routes = new RouteGroup(gateway, "/data/" + alias);
            hook.mountRouteHandlers(routes);
            routeGroups.put(m.getInfo().getId(), routes);
        }
    }

    public RouteGroup getRouteGroup(String moduleId) {
        return routeGroups.get(moduleId);
    }

    public MemoryTagProvider getTags() {
        return tags;
    }

    MemoryAlarms getAlarms() {
        return alarms;
    }

    Translations getTranslations() {
        return translations;
    }

    /** The name of the database connection, or null when there is none. */
    public String getDatabaseName() {
        return database == null ? null : databaseName;
    }

    /** The database connection of the name (null or blank: the default one, the only one there is). */
    public SqliteInstance getDatabase(String name) throws GatewayFunctionException {
        if (database == null || name != null && !name.isBlank() && !name.equalsIgnoreCase(databaseName)) {
            throw new GatewayFunctionException(HttpServletResponse.SC_NOT_FOUND, "No database connection named '" + name + "'");
        }
        return database;
    }

    /** Serves on the loopback address (port 0: any free port); the gateway's address becomes localhost:port. */
    public int serve(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setContextPath("/");
        ctx.setAttribute(LaunchServlet.GATEWAY_CONTEXT_ATTRIBUTE, gateway);
        gateway.getWebResourceManager().getServlets()
            .forEach((name, cls) -> ctx.addServlet(new ServletHolder(name, cls), "/system/" + name));
        ctx.addServlet(new ServletHolder(new RpcServlet()), "/system/rpc/*");
        ctx.addServlet(new ServletHolder(new GatewayFunctions(this)), "/system/gateway");
        ctx.addServlet(new ServletHolder(new GatewayFunctions.ProjectDownload(gateway)), "/system/project/*");
        ctx.addServlet(new ServletHolder(translations), "/system/translations");
        ctx.addServlet(new ServletHolder(new IdpLoginPage(gateway)), "/idp/*");
        GatewayNetworkLink network = new GatewayNetworkLink(gateway);
        ctx.addServlet(new ServletHolder(network), "/system/gan/*");
        ctx.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                for (RouteGroup routes : routeGroups.values()) {
                    if (routes.handle(req, resp)) {
                        return;
                    }
                }
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }), "/data/*");
        JettyWebSocketServletContainerInitializer.configure(ctx, null);
        server.setHandler(ctx);
        server.start();
        int actual = connector.getLocalPort();
        gateway.getWebResourceManager().getWebServerManager().setConfig(new WebServerConfig("localhost", actual, 0, false));
        if (networkPeer != null) {
            network.keepConnected(networkPeer);
        }
        gateway.getExecutionManager().scheduleWithFixedDelay(new ProjectChangePush(gateway), 1, 1, TimeUnit.SECONDS);
        gateway.getExecutionManager().scheduleWithFixedDelay(new TrialEndPush(gateway), 1, 1, TimeUnit.SECONDS);
        return actual;
    }

    /**
     * Stops the server, then shuts the modules down (in reverse order) and the gateway: a request
     * served after a module's shutdown would find it gone (a client's auth token would count as
     * expired and be deleted).
     */
    @Override
    public void close() throws Exception {
        if (server != null) {
            server.stop();
        }
        for (int i = modules.size() - 1; i >= 0; i--) {
            modules.get(i).getHook().shutdown();
        }
        gateway.shutdown();
    }

    /** POST /system/rpc/{moduleId}/{function}: calls the module's RPC implementation for the header's session. */
    private final class RpcServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] parts = req.getPathInfo() == null ? new String[0] : req.getPathInfo().substring(1).split("/");
            GWSession session = gateway.getGatewaySessionManager().findSession(req.getHeader("X-Ignition-Session"));
            GatewayModule module = parts.length == 2 ? gateway.getModuleManager().getModule(parts[0]) : null;
            if (module == null || session == null) {
                resp.sendError(module == null ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            GatewayRpcImplementation rpc = module.getHook().getRpcImplementation().orElse(null);
            if (rpc == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            session.beginAccess();
            String args = req.getReader().lines().collect(Collectors.joining("\n"));
            try {
                String result = rpc.invokeJson(gateway, session, parts[0], parts[1], args);
                resp.setContentType("application/json");
                resp.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
            } catch (NoSuchMethodException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            } catch (SecurityException e) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
            } catch (Exception e) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
            }
        }
    }

    /** Adds the user source "default" holding the one user (role Administrator), and returns it. */
    public static InternalUserSource addUserSource(IgnitionGateway gateway, String user, String password) {
        InternalUserSource users = new InternalUserSource(
            new UserSourceProfileKernel("default", new UserSourceProfileConfig("INTERNAL"), gateway));
        users.addUser(user, password, List.of("Administrator"));
        gateway.getUserSourceManager().addProfile(users);
        return users;
    }

    /**
     * A host of the Vision module (set up and started, not served yet) as the settings say: the
     * projects and data folders (relative to the working folder), its system name on the gateway
     * network ("name", default "gateway"), the user and password of its user source's administrator
     * and its other users ("user.{name}={password}"), the memory tags ("tag.{path}={initial value}",
     * a whole or decimal number or text), their UDTs, history and alarms (see
     * MemoryTagProvider.configure and MemoryAlarms), the name of the database connection (its SQLite
     * file {name}.sqlite in the data folder), user source profiles of the module's types
     * ("userSource.{name}={type id}", default settings), client fallback ("clientFallback",
     * "fallbackProject"), the address of the gateway it connects to when served ("network.connect")
     * the Vision module's version ("version", 11.0.0 when not set) and the translations
     * ("translation.{locale tag}.{term}={translation}", when the data folder has none yet).
     */
    public static GatewayHost fromSettings(Properties settings) {
        Path data = Path.of(settings.getProperty("data"));
        IgnitionGateway gateway = new IgnitionGateway(data, Path.of(settings.getProperty("projects")), settings.getProperty("name", "gateway"));
        InternalUserSource users = addUserSource(gateway, settings.getProperty("user"), settings.getProperty("password"));
        gateway.getSystemPropertiesManager().setPropertyValue(GatewaySystemProperties.ClientFallbackEnabled,
            Boolean.parseBoolean(settings.getProperty("clientFallback")));
        gateway.getSystemPropertiesManager().setPropertyValue(GatewaySystemProperties.FallbackProjectName, settings.getProperty("fallbackProject"));
        GatewayHost host = new GatewayHost(gateway);
        host.networkPeer = settings.getProperty("network.connect");
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("user.")) {
                users.addUser(key.substring(5), settings.getProperty(key), List.of());
            }
            if (key.startsWith("tag.")) {
                String v = settings.getProperty(key).trim();
                host.tags.set(key.substring(4), v.matches("-?\\d+") ? Integer.valueOf(v) : v.matches("-?\\d*\\.\\d+") ? Double.valueOf(v) : v);
            }
        }
        host.tags.configure(settings);
        host.alarms.configure(settings);
        host.translations.seed(settings);
        host.databaseName = settings.getProperty("database");
        host.database = host.databaseName == null ? null : new SqliteInstance(data.resolve(host.databaseName + ".sqlite"));
        host.install(new ModuleInfo("com.garvozo.vision", "Vision", settings.getProperty("version", "11.0.0"), trial(data)).setScopes(7),
            new VisionGatewayHook());
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("userSource.")) {
                try {
                    gateway.getUserSourceManager().createProfile(gateway, settings.getProperty(key).trim(), key.substring(11), "{}");
                } catch (Exception e) {
                    throw new IllegalArgumentException("Unable to create user source " + key.substring(11), e);
                }
            }
        }
        host.startModules();
        return host;
    }

    /**
     * The gateway's trial: it begins at the first start, and its end is kept in the file trial-end of
     * the data folder, where later starts read it, so that the trial counts down across restarts.
     */
    static LicenseState trial(Path data) {
        Path file = data.resolve("trial-end");
        try {
            LicenseState trial = Files.exists(file)
                ? new LicenseState(Date.from(Instant.parse(Files.readString(file).trim()))) : new LicenseState();
            Files.createDirectories(data);
            Files.writeString(file, trial.getTrialExpirationDate().toInstant().toString());
            return trial;
        } catch (IOException | DateTimeParseException e) {
            throw new IllegalStateException("Unable to keep the trial's end in " + file + ": " + e.getMessage(), e);
        }
    }

    /** Hosts the Vision module as the settings file says (see fromSettings); a PORT argument overrides the file's port. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: GatewayHost SETTINGS_FILE [PORT]");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
            settings.load(in);
        }
        GatewayHost host = fromSettings(settings);
        IgnitionGateway gateway = host.getGateway();
        int port = host.serve(Integer.parseInt(args.length > 1 ? args[1] : settings.getProperty("port")));
        System.out.println("Gateway on http://localhost:" + port + " (projects: " + gateway.getProjectManager().getManifests().keySet() + ")");
        CountDownLatch stop = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            stop.countDown();
        }));
        stop.await();
    }
}
