/*
 * Ties a visualization client module into the gateway, across setup, startup and shutdown. setup
 * stores the context and registers the "client" launch handler, fallback cache schema, redundancy
 * listener, launcher download page, and a client-count telemetry entry and gauge. startup, which
 * relies on that stored context, adds the optional URL proxy servlet, the fallback cache user
 * source and a network intent, then builds the launchable project list and keeps it current
 * through a project listener; shutdown removes what it finds and clears the context. Each client's
 * RPC object reads the shared context and license to enforce session limits at registration and to
 * forward successful logins to a fallback gateway, whose receiver stores them in a local cache.
 */
package com.garvozo.factorypmi.gateway;

import com.codahale.metrics.MetricFilter;
import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.factorypmi.common.RegistrationResponse;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.factorypmi.common.projectprops.LaunchProps;
import com.garvozo.factorypmi.gateway.auth.FallbackCacheEntry;
import com.garvozo.factorypmi.gateway.auth.FallbackCacheUpdateMessage;
import com.garvozo.factorypmi.gateway.auth.FallbackCacheUserSourceProperties;
import com.garvozo.factorypmi.gateway.servlet.HttpStreamProxy;
import com.garvozo.factorypmi.gateway.web.ClientLauncherDownloadPage;
import com.garvozo.factorypmi.gateway.web.LaunchableProject;
import com.garvozo.factorypmi.gateway.web.VisionClientRoutes;
import com.garvozo.factorypmi.gateway.web.VisionOvervewContributor;
import com.garvozo.factorypmi.gateway.web.VisionStatusRoutes;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.ProjectListener;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.clientcomm.Message;
import com.garvozo.ignition.gateway.clientcomm.MessageFilter;
import com.garvozo.ignition.gateway.clientcomm.MessageFilterResponse;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.launch.ApplicationNotFoundException;
import com.garvozo.ignition.gateway.launch.LaunchDescriptor;
import com.garvozo.ignition.gateway.launch.LaunchFlavor;
import com.garvozo.ignition.gateway.launch.LaunchHandler;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.model.TelemetryManager;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.BasicReactPanel;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.impl.GenericIntent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.wicket.markup.html.WebMarkupContainer;

public class VisionGatewayHook extends AbstractGatewayModuleHook implements RedundancyStateListener {

    /**
     * Session attribute holding whether a client passed the local challenge in register;
     * getLocalSessionCount counts other sessions where it is true.
     */
    private static final String LOCAL_CLIENT_ATTRIBUTE = "client-local";

    /**
     * Session attribute set to the license the client reported, stored only once registration is
     * accepted.
     */
    private static final String ORIGINATING_LICENSE_ATTRIBUTE = "originating-license";

    /**
     * Name under which register clears and may reinstall the PanelEditionFilter on a session.
     */
    private static final String PANEL_EDITION_FILTER_NAME = "panel-filter";

    /**
     * Shared name for the network intent: startup registers a receiver under it,
     * notifyFallbackLogin posts to it, and shutdown unregisters it.
     */
    private static final String FALLBACK_CACHE_UPDATE_MSG = "vision-fallback-cache-update";

    /**
     * Starts as an immutable empty list and is replaced with a fresh list on every rebuild, so
     * callers of the getter see an empty list until startup runs.
     */
    private List<LaunchableProject> launchableProjectArrayList = Collections.emptyList();

    /**
     * Set in setup and cleared at the end of shutdown; register checks for null to reject clients
     * after shutdown.
     */
    private GatewayContext context;
    private final LoggerEx log = LoggerEx.newBuilder().build("VisionGatewayHook");
    /**
     * Replaced by startup and notifyLicenseStateChanged and read by RPC.licenseDetail; null until
     * startup, which makes license lookups return null.
     */
    private LicenseState license;
    private ProjectListener projectListener;

    /**
     * Kept so shutdown can remove the same contributor instance that setup added.
     */
    private TelemetryManager.TelemetryContributor telemetryContributor;


    @Override
    public void setup(GatewayContext _context) {
        assert _context != null : "Vision module already started";
        context = _context;

        // Check that Vision hasn't been installed more than once
        GatewayModule module = _context.getModuleManager().getModule("com.garvozo.vision");
        // Ends the whole process when the module manager has no module under this id or its hook
        // is a different instance from this one.
        if (module == null || module.getHook() != this)
            System.exit(0);

        context.getLaunchManager().addLaunchHandler("client", new VisionLaunchHandler());

        try {
            // A SQL failure here is only logged, so setup carries on without the fallback cache
            // table.
            context.getSchemaUpdater().updatePersistentRecords(FallbackCacheEntry.META);
        } catch (SQLException ex) {
            log.warn("Unable to create record schema for fallback cache.", ex);
        }

        BundleUtil.get().addBundle("fpmi", getClass().getClassLoader(), "fpmi_gateway");

        context.getRedundancyManager().addRedundancyStateListener(this);

        context.getWebResourceManager().getWebApplication().mountPage("client-launchers", ClientLauncherDownloadPage.class);

        // Reports the current client session count under the sessions telemetry path each time
        // telemetry is collected.
        telemetryContributor = TelemetryManager.newBuilder()
                .path("ignition", "sessions")
                .add("vision", this::getClientCount)
                .build();
        context.getTelemetryManager().addTelemetryContributor(telemetryContributor);

        MetricBuilder metricBuilder = MetricBuilder.newBuilder()
                                                   .registry(context.getMetricRegistry());

        // The gauge reads getClientCount on demand; shutdown removes every metric whose name
        // starts with "vision".
        metricBuilder.name("vision", "clients")
                     .units("clients")
                     .buildGauge(this::getClientCount);
    }

    @Override
    public void startup(LicenseState activationState) {
        this.license = activationState;

        // The proxy servlet is added only when the system property is exactly "true"; shutdown
        // reads the same property to decide whether to remove it.
        if ("true".equals(System.getProperty("vision.urlproxy.enabled", "false"))) {
            context.getWebResourceManager().addServlet("urlproxy", HttpStreamProxy.class);
        }

        try {
            // Any exception while adding the user source type is logged and startup continues with
            // the remaining steps.
            context.getUserSourceManager().addUserSourceProfileType(new FallbackCacheUserSourceProperties.AuthType());
        } catch (Exception e) {
            log.warn("Unable to add fallback cache user source.", e);
        }

        context.getGatewayAreaNetworkManager().registerIntent(
            new GenericIntent(FALLBACK_CACHE_UPDATE_MSG, "Vision fallback cache receiver", this::receiveFallbackCacheUpdate)
        );

        // Builds the list once now, then the listener rebuilds it in full on every add, delete or
        // update, whichever project changed.
        createLaunchPanelProjectList();
        projectListener = new ProjectListener() {
            @Override
            public void projectAdded(String projectName)
            {
                createLaunchPanelProjectList();
            }

            @Override
            public void projectDeleted(String projectName)
            {
                createLaunchPanelProjectList();
            }

            @Override
            public void projectUpdated(String projectName)
            {
                createLaunchPanelProjectList();
            }
        };
        context.getProjectManager().addProjectListener(projectListener);
    }

    @Override
    public void shutdown() {
        if (context != null) {
            context.getLaunchManager().removeLaunchHandler("client");
            context.getLaunchManager().removeLaunchHandler("client_staging");
            // Drops all execution tasks registered under the "Vision-GW" owner name.
            context.getExecutionManager().unRegisterAll("Vision-GW");

            if ("true".equals(System.getProperty("vision.urlproxy.enabled", "false"))) {
                context.getWebResourceManager().removeServlet("urlproxy");
            }

            context.getRedundancyManager().removeRedundancyStateListener(this);

            context.getGatewayAreaNetworkManager().unregisterIntent(FALLBACK_CACHE_UPDATE_MSG);

            context.getProjectManager().removeProjectListener(projectListener);

            context.getTelemetryManager().removeTelemetryContributor(telemetryContributor);
            BundleUtil.get().removeBundle("com.garvozo.vision");

            context.getMetricRegistry().removeMatching(MetricFilter.startsWith("vision"));

            try {
                // Removes the user source profile type by its id string; failures are logged and
                // do not stop the rest of shutdown.
                context.getUserSourceManager().removeUserSourceProfileType("FALLBK_CACHE");
            } catch (Exception e) {
                log.warn("Unable to remove fallback cache user source.", e);
            }

            // Clearing the context makes later register calls fail with IllegalStateException, and
            // the null check above makes a second shutdown do nothing.
            context = null;
        }
    }

    private int getClientCount() {
        // Serves both the telemetry entry and the metrics gauge, so both read the session manager
        // live instead of a stored count.
        return context.getGatewaySessionManager().findSessions(4).size();
    }

    @SuppressWarnings("unused")
    private Object receiveFallbackCacheUpdate(ServerId origin, Object messageRaw) {
        // The payload is cast without a check and its user is read for logging before any setting
        // is tested, so a wrong type or missing user throws here.
        FallbackCacheUpdateMessage message = (FallbackCacheUpdateMessage) messageRaw;
        log.debugf("Received fallback user cache update, username=%s", message.getUser().get(User.Username));

        // Messages are dropped unless client fallback is enabled and a fallback project name is
        // set; in every case the method returns null.
        boolean enabled = context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.ClientFallbackEnabled);
        if (!enabled) {
            log.debug("Ignoring fallback user cache message: client fallback not enabled.");
            return null;
        }

        String projectName = context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.FallbackProjectName);

        if (projectName == null) {
            log.debug("Ignoring fallback user cache message: no local client fallback project configured.");
            return null;
        }

        // The try-with-resources closes the persistence session even when a step inside throws;
        // any exception is logged as a warning and the entry is not committed.
        try (PersistenceSession session = context.getPersistenceInterface().getSession();) {
            String username = message.getUser().getUsername();
            String serializedUser = Base64.encodeObject(message.getUser());
            long timestamp = message.getUser().getAuthenticationTimestamp().getTime();
            String passwordHash = message.getHashedPass();

            // Entries are keyed by lowercased username, so "Operator" and "operator" share one
            // record and a later login overwrites the earlier user, hash and timestamp.
            FallbackCacheEntry entry = session.findOrCreate(FallbackCacheEntry.META, username.toLowerCase());
            entry.setString(FallbackCacheEntry.SerializedUser, serializedUser);
            entry.setString(FallbackCacheEntry.HashedPassword, passwordHash);
            entry.setLong(FallbackCacheEntry.Timestamp, timestamp);

            session.commit();
        } catch (Exception e) {
            log.warn("Unable to add entry to local fallback user cache.", e);
        }

        return null;
    }

    private void createLaunchPanelProjectList(){
        // A new list is assigned before filling it, so entries from removed or hidden projects
        // disappear on each rebuild.
        launchableProjectArrayList = new ArrayList<>();

        // Only enabled, non-inheritable manifests are considered; each is then loaded with the
        // argument 4 and must pass validation to be kept.
        context.getProjectManager().getProjectManifests().entrySet().stream()
                .filter(e -> e.getValue().isEnabled() && !e.getValue().isInheritable()).forEach(e -> {
                    Optional<RuntimeProject> validatedProject = context.getProjectManager()
                            .getProject(e.getKey(), 4)
                            .flatMap(RuntimeProject::validate);

                    validatedProject.ifPresent(
                            project -> {
                                // Projects with no window resources are skipped, as are those
                                // whose launch properties set hide-from-launch.
                                if (project.getResourcesOfType(VisionModule.WINDOW_RESOURCE).isEmpty()) {
                                    return;
                                }
                                // getLaunchProps never returns null, so a project without readable
                                // launch properties is listed with default properties.
                                LaunchProps launchProps = getLaunchProps(context, project, log);
                                if (launchProps.isHideFromLaunch()) {
                                    return;
                                }
                                // Each entry takes its name, title and description from the
                                // manifest rather than from the loaded project.
                                launchableProjectArrayList.add(
                                    new LaunchableProject(
                                            e.getKey(),
                                            e.getValue().getTitle(),
                                            e.getValue().getDescription(),
                                            launchProps));
                            });
                });
    }

    /**
     * Returns the live list field, so a caller holding it keeps the old list after a rebuild
     * replaces it.
     */
    public List<LaunchableProject> getLaunchableProjectArrayList(){
        return launchableProjectArrayList;
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        new VisionStatusRoutes(context, routes).mountRoutes();
        new VisionClientRoutes(context, routes).mountRoutes();
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("vision");
    }

    /**
     * Only stores the new state; registrations made after this point read it through
     * licenseDetail.
     */
    @Override
    public void notifyLicenseStateChanged(LicenseState licenseState) {
        this.license = licenseState;
    }


    /* ***** HANDLERS ***** */

    @Override
    public Object getRPCHandler(ClientReqSession session, String projectName) {
        // A new RPC object is created per call, holding the requesting session and project name
        // for that client.
        return new RPC(session, projectName);
    }


    /**
     * Status page tab that renders a React panel from the module's script resource and matches
     * searches for "vision clients".
     */
    private static final INamedTab CLIENT_STATUS_PAGE = new AbstractNamedTab("vision-clients", "con", "fpmi.Status.Title") {

        @Override
        public WebMarkupContainer getPanel(String panelId) {
            return new BasicReactPanel(panelId, "/res/vision/js/vision-clients.js", "visionclients");
        }

        @Override
        public Iterable<String> getSearchTerms() {
            return Collections.singletonList("vision clients");
        }
    };


    @Override
    public List<? extends INamedTab> getStatusPanels() {
        return Collections.singletonList(CLIENT_STATUS_PAGE);
    }


    /**
     * Status overview for vision clients
     */
    private final OverviewContributor contributor = new VisionOvervewContributor();

    /**
     * Maker edition systems get no overview contributor; all other editions share the single
     * contributor field.
     */
    @Override
    public Optional<OverviewContributor> getStatusOverviewContributor() {
        // hide for maker edition systems
        if (PlatformEdition.isMaker())
            return Optional.empty();
        else
            return Optional.of(contributor);
    }


    /**
     * Any activity level that is not hot, such as backup or off, triggers the client handling
     * below.
     */
    @Override
    public void redundancyStateChanged(RedundancyState newState) {
        // if this node is switched to backup, or off, migrate any connected clients:
        if (!newState.getActivityLevel().isHot())
            transferClientsToMaster(newState);
    }

    @Override
    public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
        // ignored
    }

    protected void transferClientsToMaster(RedundancyState newState) {
        // Looks up sessions with the same argument 4 used elsewhere for client sessions.
        List<? extends ClientReqSession> sessions = context.getGatewaySessionManager()
                .findSessions(4);

        // Logs only when sessions exist; for example, three sessions while leaving the hot state
        // log the new level and the count 3.
        if (!sessions.isEmpty()) {
            log.info(String.format(
                    "This cluster node has been changed to '%s' status, all client sessions (%d) will be transferred to the active node.",
                    newState.getActivityLevel(),
                    sessions.size()));
        }
    }


    /* *************************************************************************
     * Helper method(s) for loading + parsing project properties (at runtime...)
     ***************************************************************************/

    public static LaunchProps getLaunchProps(GatewayContext context, RuntimeProject project, LoggerEx log) {
        // A missing launch resource and a deserialization failure both lead to the default
        // LaunchProps below, so callers never see null.
        LaunchProps launchProps = project.getSingletonResource(LaunchProps.RESOURCE_TYPE)
                .map(r -> {
                    try {
                        return (LaunchProps) XMLDeserializer.deserialize(context.createDeserializer(), r.getData(), log);
                    } catch (SerializationException e) {
                        // The error is logged with the project name and mapped to null so the
                        // fallback default applies.
                        log.warn(String.format("Error deserializing launch properties for project %s", project.getName()), e);
                        return null;
                    }
                })
                .orElse(null);

        if (launchProps == null) {
            launchProps = new LaunchProps();  // get default properties instead
        }
        return launchProps;
    }

    /**
     * Delegates parsing of login properties to LoginProps.fromProjectResource with the same
     * context, project and logger.
     */
    public static LoginProps getLoginProps(GatewayContext context, RuntimeProject project, LoggerEx log) {
        return LoginProps.fromProjectResource(context, project, log);
    }

    /**
     * Derives the strategy from the login properties, so it shares the same parsing path as
     * getLoginProps.
     */
    public static AuthenticationStrategy getAuthenticationStrategy(GatewayContext context,
                                                                   RuntimeProject project,
                                                                   LoggerEx log) {
        return getLoginProps(context, project, log).getAuthenticationStrategy();
    }


    /* ******* Launch Handler ****** */

    private class VisionLaunchHandler implements LaunchHandler {

        public VisionLaunchHandler() {
        }

        @Override
        public LaunchDescriptor getLaunchDescriptor(String name) throws ApplicationNotFoundException {
            // Loads the project with the argument 5 and throws ApplicationNotFoundException when
            // it is missing or fails validation.
            RuntimeProject project = context.getProjectManager()
                    .getProject(name, 5)
                    .flatMap(RuntimeProject::validate)
                    .orElseThrow(ApplicationNotFoundException::new);

            int projectWindows = 0;
            Collection<ProjectResource> windows = project.getResourcesOfType(VisionModule.WINDOW_RESOURCE);
            // Windows are counted here and passed to the descriptor as its window count.
            projectWindows = windows.size();

            LaunchProps launchProps = getLaunchProps(context, project, log);

            SystemPropertiesManager mgr = context.getSystemPropertiesManager();
            // The two rendering flags come from gateway system properties, not from the project's
            // launch properties.
            LaunchDescriptor ld = new LaunchDescriptor(
                mgr.getPropertyValue(GatewaySystemProperties.Disable3DPipeline),
                mgr.getPropertyValue(GatewaySystemProperties.DisableDirectDraw)
            );

            ld.setDescription(project.getDescription());
            ld.setHomepage(launchProps.getJwsHomepage());
            ld.setImagePath(launchProps.getJwsImagePath());
            ld.setInitHeapSize(launchProps.getInitialMemory());
            ld.setMaxHeapSize(launchProps.getMaxMemory());
            ld.setProjectName(name);
            ld.setPlatformEdition(PlatformEdition.get().toString());
            ld.setScopeCode("C");
            ld.setScreen(launchProps.getScreenIndex());
            // Every launch flavor is allowed, whatever the project's launch properties say.
            ld.setSupportedFlavors(EnumSet.allOf(LaunchFlavor.class));

            String title = project.getTitle();

            // A null or whitespace-only title falls back to the project name; for example, a title
            // of "  " trims to length 0, so the name is used.
            if (title != null && title.trim().length() > 0) {
                ld.setTitle(title);
            }
            else {
                ld.setTitle(name);
            }

            ld.setVendor(launchProps.getJwsVendor());

            // Set the gateway launch hook
            ld.setLaunchHook("com.garvozo.factorypmi.application.runtime.ClientLaunchHook");

            ld.setWindowCount(projectWindows);
            ld.setHideFromLaunch(launchProps.isHideFromLaunch());
            ld.setShowWindowedButton(launchProps.isShowWindowedButton());
            ld.setShowFullscreenButton(launchProps.isShowFullScreenButton());
            // The launch mode is passed as its string form; a null default mode would throw here.
            ld.setDefaultLaunchMode(launchProps.getDefaultLaunchMode().toString());

            return ld;
        }
    }


    /* ************************* RPC Handler *************************************** */

    public class RPC {

        /**
         * Request session this RPC instance serves; register sets its filter and attributes and
         * may invalidate it.
         */
        ClientReqSession session;
        String projectName;

        public RPC(ClientReqSession session, String projectName) {
            this.session = session;
            this.projectName = projectName;
        }


        /**
         * Notify the project-specific fallback gateway that a user has successfully logged
         * in. This message is used by the fallback gateway to maintain a user source cache.
         */
        public void notifyFallbackLogin(String systemName, AuthenticatedUser user, String passwordHash) {
            log.tracef("notifyFallbackLogin, systemName=%s, user=%s", systemName, user);
            // A blank or null system name means no fallback gateway is set, and nothing is sent.
            if (StringUtils.isNotBlank(systemName)) {
                // The name is parsed into a server id and used to look up both the connection and
                // its state.
                ServerId destId = ServerId.fromString(systemName);
                ServerInterface conn = context.getGatewayAreaNetworkManager().getServer(destId);
                ServerState state = context.getGatewayAreaNetworkManager().getServerState(destId);

                // The message is posted only when the server is connected and its connection is
                // accepting; either failure only writes a debug log.
                if (state.connected()) {
                    if (conn.isAccepting()) {
                        log.debugf("Posting message to fallback gateway \"%s\" for user source cache.", systemName);
                        conn.post(FALLBACK_CACHE_UPDATE_MSG, new FallbackCacheUpdateMessage(user, passwordHash));
                    } else {
                        log.debugf("Error posting to fallback gateway for user source cache - \"%s\" is not accepting messages.", systemName);
                    }
                } else {
                    log.debugf("No connection to \"%s\" to send user source cache update messsage.", systemName);
                }
            }
        }

        public RegistrationResponse register(UUID localChallenge, LicenseState originatingLicense) throws Exception {
            // Reads the hook's context into a local once, so a shutdown during the call cannot
            // make the null check below pass and later uses fail.
            GatewayContext gwContext = context;
            if (gwContext == null) {
                throw new IllegalStateException("Cannot register client when module hook is shut down.");
            }

            // The module license edition decides the path: "panel" uses the local-client rules,
            // any other value uses the client-count limit.
            String edition = licenseDetail("edition");

            // Clears any earlier filter so a session has the panel filter only when the panel
            // branch below installs it.
            session.setMessageFilter(PANEL_EDITION_FILTER_NAME, null);

            // A client counts as local when its challenge equals this gateway's instance token;
            // the flag is stored before any limit check.
            boolean local = gwContext.getInstanceToken().equals(localChallenge);
            session.setAttribute(LOCAL_CLIENT_ATTRIBUTE, local);

            if ("panel".equals(edition)) {
                String originatingEdition = null;
                // The originating edition is read only from an activated license that has a module
                // license; otherwise it stays null.
                if (originatingLicense != null && originatingLicense.getLicenseMode() == LicenseMode.Activated) {
                    if (originatingLicense.getModuleLicense() != null) {
                        originatingEdition = originatingLicense.getModuleLicense().getLicenseDetail("edition");
                    }
                }

                int localCount = getLocalSessionCount(gwContext);
                EdgeSystemPropertiesRecord.Visualization visualization =
                    context.getSystemPropertiesManager().getEdgePropertyValue(EdgeSystemProperties.VisualizationName);
                // A VISION visualization allows two other local panel clients; any other value
                // gives 0, and because localCount is never below 0, the too-many check then
                // rejects every such client.
                int maxCount = visualization.equals(EdgeSystemPropertiesRecord.Visualization.VISION) ? 2 : 0;

                // Clients from a "standard" originating license skip the panel restrictions and
                // are registered without the filter.
                if (!"standard".equals(originatingEdition)) {
                    if (!gwContext.getInstanceToken().equals(localChallenge)) {
                        log.warn("Client provided incorrect local challenge: " + localChallenge);
                        session.invalidate();
                        return new RegistrationResponse(RegistrationResponse.ResponseCode.RESTRICTED_NOT_LOCAL);
                    } else if (localCount >= maxCount) {
                        session.invalidate();
                        return new RegistrationResponse(RegistrationResponse.ResponseCode.RESTRICTED_TOO_MANY);
                    } else {
                        // Accepted panel clients get a filter that blocks the query and history
                        // functions listed in PanelEditionFilter.
                        session.setMessageFilter(PANEL_EDITION_FILTER_NAME, new PanelEditionFilter());
                    }
                }
            } else {
                String clientCountStr;
                // Edge systems ignore the license detail: VISION visualization allows one client,
                // otherwise "-1" is used.
                if (PlatformEdition.isEdge()) {
                    EdgeSystemPropertiesRecord.Visualization visualization =
                        context.getSystemPropertiesManager().getEdgePropertyValue(EdgeSystemProperties.VisualizationName);
                    if (visualization.equals(EdgeSystemPropertiesRecord.Visualization.VISION)) {
                        clientCountStr = "1";
                    } else {
                        clientCountStr = "-1";
                    }
                } else {
                    clientCountStr = licenseDetail("clients");
                }
                // A missing or unparseable client count falls back to 5 for a "limited" edition
                // and to no limit otherwise.
                int defaultSessionsAllowed = "limited".equals(edition) ? 5 : Integer.MAX_VALUE;
                int sessionsAllowed = NumberUtils.toInt(clientCountStr, defaultSessionsAllowed);
                // Integer.MAX_VALUE means unlimited and skips counting; a limit of -1 rejects
                // every client, because the adjusted count can fall no lower than -1.
                if (sessionsAllowed < Integer.MAX_VALUE) {
                    List<ClientReqSession> sessions = gwContext.getGatewaySessionManager().findSessions(4);
                    int sessionCount = sessions.size();

                    // This client's own session is left out when the session manager already lists
                    // it.
                    if (sessions.contains(session)) {
                        sessionCount--;
                    }

                    int localCount = getLocalSessionCount(gwContext);
                    // One local client is left out of the count, whether it is another session or
                    // this one; the count drops by one at most here.
                    if (localCount >= 1 || local) {
                        sessionCount--;
                    }

                    // For example, with a limit of 5, six listed sessions including this one, and
                    // one other local session, the count is 6-1-1=4, which is below 5, so the
                    // client is accepted.
                    if (sessionCount >= sessionsAllowed) {
                        session.invalidate();
                        return new RegistrationResponse(RegistrationResponse.ResponseCode.RESTRICTED_TOO_MANY);
                    }
                }
            }

            // Reached only by accepted clients; rejected paths invalidate the session and return
            // before this point.
            session.setAttribute(ORIGINATING_LICENSE_ATTRIBUTE, originatingLicense);
            // With redundancy enabled, a single delayed task refreshes the addresses known to
            // clients after each accepted registration.
            if (gwContext.getRedundancyManager().isRedundancyEnabled()) {
                gwContext.getExecutionManager().executeOnce(
                        () -> context.getRedundancyManager().updateAddressesInClients(), 100L);
            }

            return new RegistrationResponse(RegistrationResponse.ResponseCode.OK);
        }

        /**
         * The parameter shadows the hook's context field, so the caller's captured context is the
         * one used.
         */
        private int getLocalSessionCount(GatewayContext context) {
            GatewaySessionManager sessionManager = context.getGatewaySessionManager();
            List<ClientReqSession> sessions = sessionManager.findSessions(4);
            int localCount = 0;
            for (ClientReqSession sess : sessions) {
                // The requesting session is skipped by identity, so its own local flag, set
                // earlier in register, is not counted.
                if (sess != session && Boolean.TRUE.equals(sess.getAttribute(LOCAL_CLIENT_ATTRIBUTE))) {
                    localCount++;
                }
            }
            return localCount;
        }

        /**
         * Returns null when no license state or module license is present; callers treat null as a
         * missing edition or count.
         */
        private String licenseDetail(String key) {
            if (license != null) {
                LicenseDetails mod = license.getModuleLicense();
                if (mod != null) {
                    return mod.getLicenseDetail(key);
                }
            }
            return null;
        }
    }


    /**
     * Apply a filter for panel-edition clients.
     */
    public static class PanelEditionFilter implements MessageFilter {

        /**
         * Function ids that panel-edition clients may not call: the query, update, prepared
         * statement and tag history calls.
         */
        final static Set<String> RESTRICTED_FUNCTIONS =
            new HashSet<>(Arrays.asList("RunQuery", "RunUpdateQuery", "RunPrepStmt", "QueryTagHistory"));

        @Override
        public MessageFilterResponse filter(GatewayContext context, Message msg) {
            // The function id is read before the type check, so it is also computed for other
            // message types and then ignored.
            String func = msg.getArg("funcId");
            // 199: function call message, 319: error response
            if (msg.getType() == 199 && RESTRICTED_FUNCTIONS.contains(func)) {
                // The error text names the blocked function, for example "Panel Edition: unable to
                // invoke function \"RunQuery\"".
                return new MessageFilterResponse(319,
                    "Panel Edition: unable to invoke function \"" + func + "\"");
            }
            // Returning null lets every other message pass through unchanged.
            return null;
        }
    }

}
