/*
 * Runs the gateway side of the "com.garvozo.vision" module through its lifecycle. setup() stores
 * the gateway context, builds the navigation pages, registers listeners, telemetry and the
 * fallback-cache protobuf serializer, then creates and sets up the client auth-token manager.
 * startup() needs both of those, so setup must run first; it adds the servlets, registers the
 * fallback-cache network intent and system properties, starts the token manager and registers
 * metrics. shutdown() removes the servlets, listener, intent, telemetry contributor and metrics
 * registered earlier, then clears the context. The class also provides launch-property loading,
 * migration strategies and extension points.
 */
package com.garvozo.factorypmi.gateway;

import com.codahale.metrics.MetricFilter;
import com.garvozo.factorypmi.SystemProps;
import com.garvozo.factorypmi.common.projectprops.LaunchProps;
import com.garvozo.factorypmi.gateway.auth.FallbackCacheEntry;
import com.garvozo.factorypmi.gateway.auth.FallbackCacheUpdateMessage;
import com.garvozo.factorypmi.gateway.auth.FallbackCacheUserSourceProperties;
import com.garvozo.factorypmi.gateway.auth.FallbackCacheUserSourcePropertiesResource;
import com.garvozo.factorypmi.gateway.auth.token.VisionClientAuthTokenManager;
import com.garvozo.factorypmi.gateway.auth.token.VisionClientAuthTokenRoutes;
import com.garvozo.factorypmi.gateway.servlet.VisionClientWebSocketServlet;
import com.garvozo.factorypmi.gateway.servlet.VisionLaunchServlet;
import com.garvozo.factorypmi.gateway.web.VisionClientRoutes;
import com.garvozo.factorypmi.gateway.web.VisionStatusRoutes;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.ContextStartup;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.token.AuthTokenManager;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecordStore;
import com.garvozo.ignition.gateway.auth.token.EncryptedWebAuthUserContextGsonAdapter;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.SystemPropertiesConfig;
import com.garvozo.ignition.gateway.authentication.DefaultUserSourceResourceEncodingDelegate;
import com.garvozo.ignition.gateway.authentication.UserSourceMigrationStrategy;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.NoOpMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.gan.protoserializers.user.AuthenticatedUserSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.user.BasicAuthenticatedUserSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.user.BasicUserSerializer;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.SystemPropsRegistry;
import com.garvozo.ignition.gateway.model.TelemetryManager;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.vision.gan.FallbackCacheMsgSerializer;
import com.garvozo.vision.gan.FallbackCacheUpdateIntent;
import com.garvozo.vision.rpc.VisionRpc;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Clock;
import java.time.InstantSource;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.LongSupplier;

/**
 * Registered with the redundancy manager in setup, so redundancyStateChanged is called whenever
 * this node's redundancy state changes.
 */
public class VisionGatewayHook extends AbstractGatewayModuleHook implements RedundancyStateListener {
    /**
     * Null until setup runs and null again after shutdown; the shutdown guard and
     * AuthTokenContext.getGatewayContext both read this field.
     */
    private GatewayContext context;
    private final LoggerEx log = LoggerEx.newBuilder().build("VisionGatewayHook");

    /**
     * Holds the last license state given by startup or notifyLicenseStateChanged; it is null
     * before startup.
     */
    LicenseState license;
    /**
     * Kept so shutdown can remove the same contributor instance that setup added.
     */
    private TelemetryManager.TelemetryContributor telemetryContributor;

    /**
     * Null until setup; startup and shutdown call it without checking, so setup must have run
     * first.
     */
    private VisionClientAuthTokenManager authTokenManager;

    /**
     * Finds the running hook through the global gateway's module manager by module id and casts
     * it, instead of relying on a stored static reference.
     */
    public static VisionGatewayHook get() {
        return (VisionGatewayHook) IgnitionGateway.get().getModuleManager().getModule("com.garvozo.vision").getHook();
    }

    public VisionClientAuthTokenManager getAuthTokenManager() {
        return authTokenManager;
    }

    /**
     * Inner (non-static) class, so getGatewayContext returns the hook's current context field,
     * including null after shutdown.
     */
    private class AuthTokenContext implements AuthTokenManager.Context {
        /**
         * Cached pool, so worker threads are created on demand and reused when idle.
         */
        private final ExecutorService worker = Executors.newCachedThreadPool(
            TPC.newThreadFactory("client-auth-token-worker", "vision"));
        /**
         * A single scheduler thread, so scheduled token tasks run one at a time.
         */
        private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            TPC.newThreadFactory("client-auth-token-scheduler", "vision"));

        @Override
        public GatewayContext getGatewayContext() {
            return context;
        }

        @Override
        public ExecutorService getExecutorService() {
            return worker;
        }

        @Override
        public ScheduledExecutorService getScheduledExecutorService() {
            return scheduler;
        }

        @Override
        public InstantSource getClock() {
            // Wall-clock UTC time for timestamps; getTicker gives System.nanoTime for elapsed
            // intervals that ignore wall-clock changes.
            return Clock.systemUTC();
        }

        @Override
        public LongSupplier getTicker() {
            return System::nanoTime;
        }

        @Override
        public LoggerEx getLog() {
            // Builds a new logger on every call; createAuthTokenManager derives the "Store"
            // sub-logger from it.
            return LoggerEx.newBuilder().build("VisionClientAuthTokenRecords");
        }
    }

    /**
     * Builds the token manager from a fresh AuthTokenContext, a record store rooted in the
     * module's transient "auth-tokens" directory, a Gson instance with token-specific adapters,
     * and a restore flag.
     */
    private VisionClientAuthTokenManager createAuthTokenManager() {
        var authTokenContext = new AuthTokenContext();

        var pathToAuthTokenRecords = context.getSystemManager()
            .getModuleTransientDir("com.garvozo.vision")
            .resolve("auth-tokens");

        try {
            // createDirectories also succeeds when the directory already exists; an IOException
            // becomes an unchecked exception, so setup fails instead of continuing without a
            // record directory.
            Files.createDirectories(pathToAuthTokenRecords);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Unable to create directory %s",
                                                          pathToAuthTokenRecords), e);
        }

        // Configuration comes from system properties scoped by the "vision" and "client" path
        // parts.
        var authTokenConfig = new SystemPropertiesConfig(List.of("vision", "client"));

        // Records are written as pretty-printed JSON, and WebAuthUserContext goes through an
        // adapter built with the gateway context.
        var authTokenRecordStoreGson = new GsonBuilder()
            .registerTypeAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter())
            .registerTypeAdapter(WebAuthUser.class, new WebAuthUser.GsonAdapter(true))
            .registerTypeAdapter(WebAuthUserContext.class, new EncryptedWebAuthUserContextGsonAdapter(context))
            .registerTypeAdapter(ProjectAuthTokenRecord.class, new ProjectAuthTokenRecord.GsonAdapter())
            .setPrettyPrinting()
            .create();

        AuthTokenRecordStore<ProjectAuthTokenRecord> authTokenRecordStore = AuthTokenRecordStore.builder(
            ProjectAuthTokenRecord.class)
                .setLog(authTokenContext.getLog().createSubLogger("Store"))
                .setGson(authTokenRecordStoreGson)
                .setPathToAuthTokenRecords(pathToAuthTokenRecords)
                .build();
        // Thread-local startup data; restore is true only when the current startup carries a
        // backup file, and false when this thread has no startup data.
        var contextStartup = ContextStartup.CONTEXT_STARTUP_THREAD_LOCAL.get();
        return VisionClientAuthTokenManager.builder()
            .setContext(authTokenContext)
            .setConfig(authTokenConfig)
            .setAuthTokenRecordStore(authTokenRecordStore)
            .setRestore(contextStartup != null && contextStartup.getBackupFile() != null)
            .build();
    }

    @Override
    public void setup(GatewayContext context) {
        // Only checked when Java assertions are enabled; otherwise a null context fails later when
        // it is first used.
        assert (context != null) : "Vision module already started";

        this.context = context;

        GatewayModule module = context.getModuleManager().getModule("com.garvozo.vision");
        // If the module manager does not return this exact instance as the module's hook, the JVM
        // exits with status 0.
        if (module == null || module.getHook() != this)
            System.exit(0);

        SystemJsModule jsModule = new SystemJsModule("com.garvozo.vision", "/res/vision/js/web-ui/vision.js");
        // Adds a "Vision" category with three pages at positions 10, 20 and 30. The Clients page
        // sets no page-level permission of its own, leaving only the category's ACCESS
        // requirement.
        context.getWebResourceManager().getNavigationModel().getHome()
                .addCategory("vision", cat -> cat
                        .label("Vision")
                        .requiredPermission(PermissionType.ACCESS)
                        .addPage("Launch", page -> page
                                .position(10)
                                .mount("/home/vision/client-launcher", "VisionLauncher", jsModule)
                                .requiredPermission(PermissionType.ACCESS))
                        .addPage("Download", page -> page
                                .position(20)
                                .mount("/home/vision/download", "DownloadVisionClientLauncher", jsModule)
                                .requiredPermission(PermissionType.ACCESS))
                        .addPage("Clients", page -> page
                                .position(30)
                                .mount("/home/vision/clients", "VisionClients", jsModule))
                );


        BundleUtil.get().addBundle("fpmi", getClass().getClassLoader(), "fpmi_gateway");

        // Removed again in shutdown.
        context.getRedundancyManager().addRedundancyStateListener(this);

        // Reports the Vision session count under the "ignition"/"sessions" telemetry path with the
        // key "vision".
        telemetryContributor = TelemetryManager.newBuilder()
                .path("ignition", "sessions")
                .add("vision", this::getClientCount)
                .build();

        context.getTelemetryManager().addTelemetryContributor(telemetryContributor);

        // Register the serializer for fallback cache update messages.
        registerProtobufClasses();

        // Context is already set at this point; createAuthTokenManager reads it for the transient
        // directory and the Gson adapter.
        authTokenManager = createAuthTokenManager();

        try {
            // An IOException from setup is rethrown unchecked, which aborts module setup.
            authTokenManager.setup();
        } catch (IOException e) {
            throw new IllegalStateException("Uncaught exception while setting up auth token manager.", e);
        }
    }

    @Override
    public void startup(LicenseState activationState) {
        license = activationState;

        var webResourceManager = context.getWebResourceManager();

        webResourceManager.addServlet("launchVision", VisionLaunchServlet.class);

        // Any value, even an empty one, triggers the warning; the property is otherwise ignored.
        if (System.getProperty("vision.urlproxy.enabled") != null)
            log.warn("Vision's proxy feature was removed in 8.3.0; the \"vision.urlproxy.enabled\" argument can be removed from your configuration");

        webResourceManager.addServlet("vws", VisionClientWebSocketServlet.class);

        // A failed intent registration is only logged, so the rest of startup still runs.
        try {
            context.getGatewayNetworkManager().registerIntent(new FallbackCacheUpdateIntent(context));
        } catch (Exception e) {
            log.error("Unable to register fallback user source update intent.", e);
        }

        SystemPropsRegistry.add(SystemProps.get());

        // Runs after authTokenManager.setup(), which setup() already called.
        authTokenManager.startup();

        // Register metrics with the gateway.
        registerMetrics();
    }

    @Override
    public void shutdown() {
        // Skips all teardown when setup never ran or shutdown already ran.
        if (context != null) {
            authTokenManager.shutdown();

            // Removes all execution tasks registered under the "Vision-GW" owner name.
            context.getExecutionManager().unRegisterAll("Vision-GW");

            var webResourceManager = context.getWebResourceManager();

            webResourceManager.removeServlet("launchVision");
            webResourceManager.removeServlet("vws");

            context.getRedundancyManager().removeRedundancyStateListener(this);

            // Unregistered by its string id, not by the FallbackCacheUpdateIntent instance created
            // in startup.
            context.getGatewayNetworkManager().unregisterIntent("vision-fallback-cache-update");
            context.getTelemetryManager().removeTelemetryContributor(telemetryContributor);

            BundleUtil.get().removeBundle("com.garvozo.vision");

            // Unregister metrics that we have registered with the gateway.
            context.getMetricRegistry().removeMatching(MetricFilter.startsWith("vision"));
            // Clearing the field makes a second shutdown a no-op.
            context = null;
        }
    }

    /**
     * Adds a "Vision Clients" child to the status entity that links to the clients page. Its
     * "active" diagnostic is a gauge that calls getClientCount each time it is read.
     */
    private void registerMetrics() {
        // Register a top-level "Vision Clients" entity on the status page; click takes user to vision clients page
        // Users can mouseover the summary statistics to see the count of vision clients
        context.getEntityManager().getStatusEntity().addChild("Vision Clients", builder -> builder
            // Register nav-link; clicking "Vision Clients" takes user to the vision clients page
            .navigation("Home", nav -> nav.navAction("view", "/app/home/vision/clients")
                .includeInSectionOverview()
                .includeInDiagnosticOverview())
            .description(d -> d.description("Vision Clients").iconUrl("/res/vision/img/vision-client.svg"))
            // People mouseover "Vision Clients" to see "active" quick stat which is the current number of vision clients
            .diagnostics(diag -> diag.metric("active", () -> MetricBuilder.newBuilder()
                .registry(context.getMetricRegistry())
                .name("vision", "clients")
                .description("Vision Clients")
                .units("clients")
                .buildGauge(this::getClientCount))));
    }

    // Number of active vision clients
    private int getClientCount() {
        // Uses the same session lookup argument as transferClientsToMaster, so telemetry, the
        // gauge and the redundancy log all report the same count.
        return context.getGatewaySessionManager().findSessions(4).size();
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        // Resources under the "mounted" folder are served for this module.
        return Optional.of("mounted");
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // Two route sets are mounted through instances and the status routes through a static
        // method, all on the same group.
        new VisionClientRoutes().mount(routes);
        new VisionClientAuthTokenRoutes().mount(routes);
        VisionStatusRoutes.mount(routes);
    }

    @Override
    public Optional<String> getMountPathAlias() {
        // Routes and mounted resources use "vision" as their path alias.
        return Optional.of("vision");
    }

    @Override
    public void notifyLicenseStateChanged(LicenseState licenseState) {
        this.license = licenseState;
    }

    @Override
    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        // Pairs the VisionRpc serializer with an implementation that holds this hook.
        return Optional.of(GatewayRpcImplementation.of(VisionRpc.SERIALIZER, new VisionRpcImpl(this)));
    }

    @Override
    public void redundancyStateChanged(RedundancyState newState) {
        // Acts only when the new activity level is not hot; a change to a hot level is ignored.
        if (!newState.getActivityLevel().isHot()) {
            transferClientsToMaster(newState);
        }
    }

    @Override
    public void redundancyConnStatusChanged(ClusterPeerConnectionStatus newStatus) {
        // no-op
    }

    /**
     * Only logs the number of matching sessions and the new activity level; nothing is logged when
     * there are no sessions.
     */
    protected void transferClientsToMaster(RedundancyState newState) {
        List<? extends ClientReqSession> sessions = context.getGatewaySessionManager().findSessions(4);

        if (!sessions.isEmpty()) {
            log.info(String.format("This cluster node has been changed to '%s' status, all client sessions (%d) will be transferred to the active node.",
                    newState.getActivityLevel(), sessions.size()));
        }
    }

    /**
     * Protected so a subclass can supply a different registry to registerProtobufClasses.
     */
    protected MetroProtobufRegistry getMetroProtobufRegistry() {
        return context.getGatewayNetworkManager().getProtobufFactory();
    }

    /**
     * Chains the serializers so each wraps the previous one: basic user, basic authenticated user,
     * authenticated user, then the fallback-cache message serializer registered for
     * FallbackCacheUpdateMessage. Setup calls this before startup registers the intent that sends
     * these messages.
     */
    protected void registerProtobufClasses() {
        final var basicUserSerializer = new BasicUserSerializer();
        final var basicAuthUserSerializer = new BasicAuthenticatedUserSerializer(basicUserSerializer);
        final var authUserSerializer = new AuthenticatedUserSerializer(basicAuthUserSerializer);
        final var fallbackCacheMsgSerializer = new FallbackCacheMsgSerializer(authUserSerializer);

        MetroProtobufRegistry factory = getMetroProtobufRegistry();
        factory.register(fallbackCacheMsgSerializer, new Class<?>[]{FallbackCacheUpdateMessage.class});
    }

    /**
     * Never returns null. A missing resource, missing data or a deserialization error all produce
     * a default LaunchProps; only the error is logged.
     */
    public static LaunchProps getLaunchProps(GatewayContext context, RuntimeResourceCollection project, LoggerEx log) {
        var launchProps = project.getSingletonResource(LaunchProps.RESOURCE_TYPE)
            .flatMap(Resource::getData)
            .map(ImmutableBytes::getBytes)
            .map(bytes -> {
                try {
                    return (LaunchProps)XMLDeserializer.deserialize(
                        context.createDeserializer(), bytes, log);
                }
                catch (SerializationException e) {
                    log.warn(String.format(
                        "Error deserializing launch properties for project %s", project.getName()), e);
                    // Returning null from map leaves the Optional empty, so orElse(null) then
                    // triggers the default below.
                    return null;
                }
            })
            .orElse(null);
        if (launchProps == null) {  // launch properties missing or could not be deserialized
            launchProps = new LaunchProps();  // reset to defaults
        }
        return launchProps;
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        // User-source records of type "FALLBK_CACHE" are migrated through the default encoding
        // delegate built from FallbackCacheUserSourceProperties.META, while fallback-cache entries
        // use NoOpMigrationStrategy.
        return List.of(
                new UserSourceMigrationStrategy(
                        "FALLBK_CACHE",
                        DefaultUserSourceResourceEncodingDelegate
                                .builder(FallbackCacheUserSourceProperties.META)
                                .build()
                ),
                new NoOpMigrationStrategy(FallbackCacheEntry.META)
        );
    }

    @Override
    public List<ExtensionPoint<?>> getExtensionPoints() {
        // Exposes the fallback-cache user source as this module's only extension point.
        return List.of(
                new FallbackCacheUserSourcePropertiesResource.AuthType()
        );
    }
}
