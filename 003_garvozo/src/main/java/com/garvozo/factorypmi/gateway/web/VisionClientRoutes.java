/*
 * Serves the Vision client's HTTP API on the gateway. Open routes return a project's init props,
 * the locales, the keyboard layouts and a handshake, and they take the login and logout calls; the
 * full-project download and the diff route need a logged-in session. Client sessions are
 * GWSessions found by the X-Ignition-Session request header and accepted only at scope 4.
 * getOrCreateClientSession writes the authUser, userName, remoteHost and projectName attributes
 * that requireSession, handshake and logout later read. Login has three paths: classic user-source
 * authentication; an identity-provider flow split into a start call that returns a login URI and a
 * finish call that reads the resulting IdpUser from the servlet HttpSession and issues a project
 * auth token; and a token call that redeems such a token.
 */
package com.garvozo.factorypmi.gateway.web;

import com.google.common.collect.ImmutableSet;
import com.garvozo.factorypmi.SystemProps;
import com.garvozo.factorypmi.application.model.properties.LoginProps;
import com.garvozo.factorypmi.common.ProjectClientInitResponse;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.factorypmi.gateway.VisionGatewayHook;
import com.garvozo.factorypmi.gateway.auth.token.VisionClientAuthTokenManager;
import com.garvozo.factorypmi.gateway.auth.token.VisionClientAuthTokenSessionAttribute;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.messages.LoginResult;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout;
import com.garvozo.ignition.common.messages.HandshakeRequest;
import com.garvozo.ignition.common.messages.HandshakeResponse;
import com.garvozo.ignition.common.model.ScopeVersionHash;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectsRpc;
import com.garvozo.ignition.common.resourcecollection.PullException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.CRC32OutputStream;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.auth.token.AuthTokenManager;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.AuthTokenSessionAttribute;
import com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.authentication.PendingPasswordResets;
import com.garvozo.ignition.gateway.authentication.UserSourceManagerImpl;
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RequestUtils;
import com.garvozo.ignition.gateway.dataroutes.RouteAccess;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.routes.AbstractClientRoutes;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.GatewaySessionManagerImpl;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;
import com.garvozo.ignition.gateway.tags.subscriptions.ClientSessionSubscriptionManager;
import com.garvozo.ignition.gateway.user.PasswordExpiredException;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * This class declares none of audit, loginFailed, incompatible, checkAuthenticationStrategy,
 * checkSecurityZones, createAuthToken, encodeAuthToken, decodeAuthToken or wrapLoginAttempt, and
 * it has no static imports. Those unqualified calls therefore resolve to methods inherited through
 * AbstractClientRoutes, which in turn calls back into getScope and getLogger.
 */
public class VisionClientRoutes extends AbstractClientRoutes {

    /**
     * Gson's TypeToken idiom: the anonymous subclass keeps List<Snapshot> as a runtime Type, so
     * fetchProjectDiff gets Snapshot elements rather than generic maps despite erasure.
     */
    private static final Type LIST_OF_PROJECT_SNAPSHOT = new TypeToken<List<Snapshot>>() {}.getType();

    /**
     * This filter will select all project resources that should be synced with the client.
     */
    private static final ResourceFilter CLIENT_RESOURCES = new ResourceFilter(4, List.of()) {
        // Used by both fetchProject and fetchProjectDiff, so the full download and the diffs cover
        // the same set of resources.
        @Override
        public boolean apply(Resource resource) {
            // Bitwise overlap of scope masks. If the filter's scope is the 4 passed to the
            // constructor, a resource scope of 5 gives 4 & 5 = 4 > 0 and is kept, while a resource
            // scope of 2 gives 2 & 4 = 0 and fails this test.
            boolean clientScope = (getApplicationScope() & resource.getApplicationScope()) > 0;
            // A resource that fails the scope test is still kept when its type belongs to the
            // com.garvozo.vision module.
            return clientScope || resource.getResourceType().moduleId().equals("com.garvozo.vision");
        }
    };

    /**
     * Selects the general, login and launch props resources, which are returned by the open (unauthenticated)
     * init route.
     */
    private static final ResourceFilter PROJECT_INIT_FILTER =
        ResourceFilter.newBuilder()
            .addResourceType(VisionModule.GENERAL_PROPS_RESOURCE)
            .addResourceType(VisionModule.LOGIN_PROPS_RESOURCE)
            .addResourceType(VisionModule.LAUNCH_PROPS_RESOURCE)
            .build();

    /**
     * Parses the diff request body with the same Gson that ProjectEncoder uses to write project
     * JSON; the diff response itself is rendered with ProjectsRpc.GSON instead.
     */
    private final Gson gson = ProjectEncoder.get().getGson();

    /**
     * The fetch concurrency and timeout system properties are read once, when mount runs, and both
     * the project and diff routes share those values. OPEN_ROUTE entries run without any session
     * check, so their handlers do their own validation.
     */
    @Override
    public void mount(RouteGroup routes) {
        int fetchConcurrency = SystemProps.FETCH_CONCURRENCY.getValue();
        int fetchTimeout = SystemProps.FETCH_TIMEOUT.getValue();

        // Unauthenticated, so a client can read a project's title, description and base64 props
        // before any login. A null return from the handler means sendError has already written the
        // response.
        routes.newRoute("/client/init/:project")
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(this::fetchProjectInit)
            .renderer(gson::toJson)
            .type("application/json")
            .mount();

        // No renderer is set because fetchProject writes the gzip body and headers straight to the
        // response and returns null.
        routes.newRoute("/client/project/:name")
            .nocache()
            .concurrency(fetchConcurrency, fetchTimeout)
            .accessControl(VisionClientRoutes::requireSession)
            .handler(this::fetchProject)
            .mount();

        // The client POSTs a JSON list of its project snapshots and gets back the list of diffs.
        routes.newRoute("/client/diff")
            .nocache()
            .concurrency(fetchConcurrency, fetchTimeout)
            .accessControl(VisionClientRoutes::requireSession)
            .method(HttpMethod.POST).type("application/json")
            .handler(this::fetchProjectDiff)
            .renderer(ProjectsRpc.GSON::toJson)
            .mount();

        // List.copyOf turns the localization manager's scope-4 locales into an unmodifiable list
        // for rendering; it throws on null elements.
        routes.newRoute("/client/locales")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler((req,res) -> List.copyOf(IgnitionGateway.get().getLocalizationManager().getLocalesForScope(4)))
            .renderer(GatewayConstants.GSON::toJson)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        routes.newRoute("/client/layouts")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler((req,res)->IgnitionGateway.get().getLocalizationManager().getKeyboardLayouts())
            .renderer(KeyboardLayout.GSON::toJson)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        // POST, so the client can send its version hash and locale as a JSON body; nocache keeps
        // each handshake from being served from a cache.
        routes.newRoute("/client/handshake/:project")
            .method(HttpMethod.POST).type("application/json")
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .handler(this::handshake)
            .renderer(GatewayConstants.GSON::toJson)
            .nocache()
            .mount();

        // Project name, build number, timezone and client-reported host come from request
        // parameters, and the raw body is the auth challenge JSON. The result is rendered by
        // AbstractClientRoutes::renderAuthAttempt.
        routes.newRoute("/client/login/classic")
            .type("application/json")
            .method(HttpMethod.POST)
            .handler(wrapLoginAttempt((req,res)->
                classicLogin(req,
                             req.getParameter("project_name"),
                             TypeUtilities.toInteger(req.getParameter("build_number")),
                             req.getParameter("timezone_id"),
                             req.getParameter("remote_host"),
                             req.readBody())
            ))
            .renderer(AbstractClientRoutes::renderAuthAttempt)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        // Same parameters as the classic route, but the body is the encoded auth token that
        // finishIdpLogin returned in an earlier LoginResult.
        routes.newRoute("/client/login/token")
            .type("application/json").method(HttpMethod.POST)
            .handler(wrapLoginAttempt((req,res)->
                tokenLogin(req,
                            req.getParameter("project_name"),
                            TypeUtilities.toInteger(req.getParameter("build_number")),
                            req.getParameter("timezone_id"),
                            req.getParameter("remote_host"),
                            req.readBody())
            ))
            .renderer(AbstractClientRoutes::renderAuthAttempt)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        // The response object is passed through because startIdpLogin hands it to
        // WebAuthRequestCollection.getOrCreate. No timezone is read, since this step creates no
        // client session.
        routes.newRoute("/client/login/idp/start")
            .type("application/json").method(HttpMethod.POST)
            .handler(wrapLoginAttempt((req,res)->
                startIdpLogin(req,
                              req.getParameter("project_name"),
                              TypeUtilities.toInteger(req.getParameter("build_number")),
                              req.getParameter("remote_host"),
                              res)
            ))
            .renderer(AbstractClientRoutes::renderAuthAttempt)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        // Must run after the start call has completed at the identity provider. It reads the
        // IdpUser that the login handler left in the servlet HttpSession.
        routes.newRoute("/client/login/idp/finish")
            .type("application/json").method(HttpMethod.POST)
            .handler(wrapLoginAttempt((req,res)->
                finishIdpLogin(req,
                               req.getParameter("project_name"),
                               TypeUtilities.toInteger(req.getParameter("build_number")),
                               req.getParameter("timezone_id"),
                               req.getParameter("remote_host"))
            ))
            .renderer(AbstractClientRoutes::renderAuthAttempt)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        // Open route, because logout looks up the session header itself and simply returns when no
        // valid client session is found.
        routes.newRoute("/client/logout")
            .method(HttpMethod.POST)
            .handler((req,res)->logout(req))
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();
    }

    /**
     * The same 4 is used for CLIENT_RESOURCES, the locales route, getSession's session filter and
     * the handshake's module version hash.
     */
    @Override
    protected int getScope() {
        // client scope
        return 4;
    }

    @Override
    protected LoggerEx getLogger() {
        // Builds a fresh LoggerEx through the builder on every call rather than caching one.
        return LoggerEx.newBuilder().build("gateway.VisionClientRoutes");
    }

    /**
     * Grants access only when the header names a valid scope-4 session that also carries an
     * authUser attribute. A session created but never logged in is FORBIDDEN.
     */
    private static RouteAccess requireSession(RequestContext req) {
        HttpServletRequest httpServletRequest = req.getRequest();
        Optional<GWSession> optSession = VisionClientRoutes.getSession(httpServletRequest)
            .filter(session -> session.getAttribute("authUser") != null);
        return optSession.isPresent()
            ? RouteAccess.GRANTED
            : RouteAccess.FORBIDDEN;
    }

    // Data fetchers

    private ProjectClientInitResponse fetchProjectInit(RequestContext req, HttpServletResponse resp) throws IOException {
        // Path parameter from the ':project' segment of the route.
        String projectName = req.getParameter("project");
        if (projectName == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required header 'project'");
            return null;
        }

        // An unknown project leaves the Optional empty, so the descriptor is null and the caller
        // gets a 404 below. A found project with none of the three props resources still succeeds,
        // with null props fields.
        ProjectClientInitResponse descriptor = req.getGatewayContext().getProjectManager()
            .find(projectName, PROJECT_INIT_FILTER)
            .map(project -> new ProjectClientInitResponse(
                project.getName(),
                ProjectUtil.displayTitle(project),
                project.getDescription(),
                extractResource(project, VisionModule.GENERAL_PROPS_RESOURCE).orElse(null),
                extractResource(project, VisionModule.LAUNCH_PROPS_RESOURCE).orElse(null),
                extractResource(project, VisionModule.LOGIN_PROPS_RESOURCE).orElse(null)
            ))
            .orElse(null);

        if (descriptor != null) {
            return descriptor;
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
    }

    /**
     * Returns the project's single resource of this type as base64. A missing resource, absent
     * data or a zero-length byte array all give an empty Optional, which fetchProjectInit maps to
     * a null field.
     */
    private Optional<String> extractResource(RuntimeResourceCollection project, ResourceType type) {
        return project.getSingletonResource(type)
            .flatMap(Resource::getData)
            .filter(ImmutableBytes::hasBytes)
            .map(ImmutableBytes::getBytes)
            .map(Base64::encodeBytes);
    }

    /**
     * Streams the whole filtered project as gzipped JSON with a checksum header. Any failure,
     * including validation, becomes a 404 naming the project.
     */
    private Void fetchProject(RequestContext req, HttpServletResponse resp) throws IOException {
        String projectName = req.getParameter("name");
        if (projectName == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required header 'project'");
            return null;
        }

        // extend the session timeout to one day
        getSession(req.getRequest()).ifPresent(session -> session.setMaxInactiveInterval(24 * 60 * 60));

        try {
            // Both a missing project and a failed validateOrThrow raise exceptions, and the catch
            // below turns either one into a 404.
            RuntimeResourceCollection project = req.getGatewayContext().getProjectManager()
                .find(projectName, CLIENT_RESOURCES)
                .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                .validateOrThrow();

            String json = ProjectEncoder.get().resourceCollectionToJson(project);
            // raw.length only presizes the buffer; the gzipped bytes that end up in it are what
            // gets sent.
            byte[] raw = json.getBytes(StandardCharsets.UTF_8);
            // buffer the entire project into memory so we can set the content length
            ByteArrayOutputStream baos = new ByteArrayOutputStream(raw.length);
            CRC32OutputStream crc32 = new CRC32OutputStream(baos);
            // Writes flow through gzip, then the CRC stream, then the buffer. The checksum
            // therefore covers the compressed bytes exactly as sent, not the JSON.
            GZIPOutputStream gzip = new GZIPOutputStream(crc32);
            IOUtils.copy(new ByteArrayInputStream(raw), gzip);
            // Closing writes the gzip trailer through the CRC stream. Reading the size or checksum
            // before this would give a short length and a checksum of an incomplete stream.
            gzip.close();

            // Compressed size. For example, JSON of 10000 bytes that compresses to 2000 gives
            // Content-Length 2000, and ProjectChecksum is computed over those same 2000 bytes.
            resp.setContentLength(baos.size());
            // Sent as the checksum's decimal string form.
            resp.setHeader("ProjectChecksum", Long.toString(crc32.getChecksum()));
            OutputStream out = resp.getOutputStream();
            baos.writeTo(out);
            out.close();
        } catch (Exception e) {
            // send back NOT FOUND for any exception
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Error getting project: " + projectName);
        }
        return null;
    }

    /**
     * Answers a client's list of snapshots with the changes since those snapshots, limited to
     * CLIENT_RESOURCES. Errors are reported with sendError and a null return.
     */
    private List<ResourceCollectionDiff.AbsoluteDiff> fetchProjectDiff(RequestContext req, HttpServletResponse resp)
            throws IOException {

        String projectSnapshotsEncoded = req.readBody();

        // A JsonParseException here is not caught in this method and propagates out of the
        // handler.
        List<Snapshot> snapshots = gson.fromJson(
            projectSnapshotsEncoded,
            LIST_OF_PROJECT_SNAPSHOT
        );

        // extend the session timeout to one day
        getSession(req.getRequest()).ifPresent(session -> session.setMaxInactiveInterval(24 * 60 * 60));

        try {
            // The project manager compares each snapshot with the current project and returns one
            // AbsoluteDiff per collection.
            List<ResourceCollectionDiff.AbsoluteDiff> diffs = req.getGatewayContext().getProjectManager()
                .pull(snapshots, CLIENT_RESOURCES);

            // Diffs are returned only when none reports a hierarchy change. A single such diff
            // turns the whole response into a 500 with no diffs at all.
            if (!diffs.stream().anyMatch(ResourceCollectionDiff.AbsoluteDiff::isHierarchyChanged)) {
                return diffs;
            } else {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Project hierarchy has changed");
                return null;
            }
        } catch (PullException ex) {
            // The PullException's toString becomes the error message sent to the client.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
            return null;
        }
    }

    /**
     * Looks up an existing Client session by the session id in the request header, and validates it's a valid
     * session for a Vision Client.
     *
     * @param httpServletRequest the {@link HttpServletRequest}
     *
     * @return An Optional containing the found session for the id, if it exists and is a valid Vision Client session,
     * or empty otherwise.
     */
    public static Optional<GWSession> getSession(HttpServletRequest httpServletRequest) {
        // Sessions are passed by this custom header, not by the servlet cookie session.
        String sessionId = httpServletRequest.getHeader("X-Ignition-Session");
        // A missing, empty or whitespace-only header gives empty without consulting the session
        // manager.
        if (sessionId != null && !sessionId.isBlank()) {
            GWSession session = IgnitionGateway.get().getGatewaySessionManager().findSession(sessionId);
            // A session of any other scope, or one that isValid rejects, is treated the same as an
            // unknown id.
            return Optional.ofNullable(session)
                .filter(crs -> crs.getScope() == 4)
                .filter(ClientReqSession::isValid);
        }
        return Optional.empty();
    }

    /**
     * Tells the client whether it may proceed and how to authenticate. Version mismatches and an
     * expired trial come back as error responses; bad input comes back as HTTP errors.
     */
    private HandshakeResponse handshake(RequestContext req, HttpServletResponse resp) throws IOException {
        String projectName = req.getParameter("project");
        if (projectName == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required header 'project'");
            return null;
        }

        GatewayContext gatewayContext = req.getGatewayContext();
        // Unlike the data routes, this lookup uses no filter; the project is needed only for its
        // login props and to confirm it exists.
        Optional<RuntimeResourceCollection> optProject = gatewayContext.getProjectManager().find(projectName);
        if (optProject.isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Project not found");
            return null;
        }

        HttpServletRequest httpServletRequest = req.getRequest();
        HandshakeRequest handshakeRequest;

        try {
            // Gson returns null for an empty body instead of throwing, which is why the separate
            // null check follows.
            handshakeRequest = GatewayConstants.GSON.fromJson(
                httpServletRequest.getReader(),
                HandshakeRequest.class
            );
        } catch (JsonParseException e) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot parse handshake request");
            return null;
        }

        if (handshakeRequest == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Parsed null handshake request");
            return null;
        }

        long clientVersionHash = handshakeRequest.versionHash();

        ScopeVersionHash versionHash = gatewayContext.getModuleManager().getVersionHash(4);
        // The check is skipped on a dev gateway or when the client sends hash 0. For example, a
        // gateway hash 123 against a client hash 456 returns VersionMismatch, while a client hash
        // 0 passes.
        if (!versionHash.isDev() && clientVersionHash != 0 && versionHash.getHash() != clientVersionHash) {
            RedundancyState state = gatewayContext.getRedundancyManager().getCurrentState();
            // The activity level is included so the client can see the redundancy state even on a
            // mismatch.
            return HandshakeResponse.Error.of(HandshakeResponse.Error.Code.VersionMismatch, state.getActivityLevel());
        }

        boolean trialExpired = gatewayContext.getModuleManager().getModule("com.garvozo.vision")
            .getInfo().getLicenseState().isTrialExpired();

        if (trialExpired) {
            return HandshakeResponse.Error.of(HandshakeResponse.Error.Code.TrialExpired);
        }

        // The gateway JVM's default zone, sent so the client knows the server's time zone.
        String timeZoneId = TimeZone.getDefault().getID();

        // Redundancy information, includes State, Role, ProjectState & Alternate URLs
        RedundancyManager redundancyManager = gatewayContext.getRedundancyManager();
        RedundancyState redundancyState = redundancyManager.getCurrentState();
        NodeRole nodeRole = redundancyState.getRole();
        ActivityLevel activityLevel = redundancyState.getActivityLevel();
        ProjectState projectState = redundancyState.getProjState();
        boolean autoDetectPublicAddress = IgnitionGateway.get().getWebResourceManager().getWebServerManager()
            .getConfig()
            .isAutoDetectPublicAddress();

        GatewayAddressGroup gatewayAddresses = redundancyManager.getAllHttpAddresses();
        // Only the first master and first backup HTTP address are sent; an empty group yields null
        // for that field.
        HttpURL masterAddress = gatewayAddresses.getMasterAddresses().stream().findFirst().orElse(null);
        HttpURL backupAddress = gatewayAddresses.getBackupAddresses().stream().findFirst().orElse(null);

        RuntimeResourceCollection project = optProject.get();

        // Tells the client which authentication strategy the project's login props select, so it
        // can choose between the classic and identity-provider routes.
        LoginProps loginProps = LoginProps.fromProjectResource(gatewayContext, project, getLogger());
        AuthenticationStrategy authenticationStrategy = loginProps.getAuthenticationStrategy();

        // Whether or not this client is already 'authorized'
        Optional<GWSession> optSession = VisionClientRoutes.getSession(httpServletRequest);
        // Non-null only when the session's authUser attribute is a ClientReqSession.User whose
        // getUser holds a value.
        AuthenticatedUser authenticatedUser = optSession
            .map(session -> session.getAttribute("authUser"))
            .filter(ClientReqSession.User.class::isInstance)
            .map(ClientReqSession.User.class::cast)
            .flatMap(ClientReqSession.User::getUser)
            .orElse(null);
        // True whenever getSession found a valid client session from the header; this flag does
        // not read authUser.
        boolean authorized = optSession.isPresent();

        // The client's locale is stored only on an existing session; without a session header the
        // locale is dropped.
        optSession.ifPresent(session -> session.setLocale(handshakeRequest.locale()));

        return HandshakeResponse.Success.builder()
            .setTimeZoneId(timeZoneId)
            .setNodeRole(nodeRole)
            .setActivityLevel(activityLevel)
            .setProjectState(projectState)
            .setAutoDetectPublicAddress(autoDetectPublicAddress)
            .setMasterAddress(masterAddress)
            .setBackupAddress(backupAddress)
            .setAuthenticationRequired(true)
            .setAuthenticationStrategy(authenticationStrategy)
            .setAuthenticatedUser(authenticatedUser)
            .setAuthorized(authorized)
            .build();
    }

    /**
     * Re-reads the project's LoginProps on every call, so a changed login setting applies to the
     * next login without caching.
     */
    private AuthenticationStrategy getVisionProjectAuthenticationStrategy(GatewayContext context, RuntimeResourceCollection project) {
        LoginProps loginProps = LoginProps.fromProjectResource(context, project, getLogger());
        return loginProps.getAuthenticationStrategy();
    }

    /**
     * A null module is logged through logOncePerMinute with ERROR and DEBUG levels and reported as
     * a 500, so callers can dereference the result directly.
     */
    private GatewayModule getVisionModule(GatewayContext context) throws GatewayFunctionException {
        GatewayModule vision = context.getModuleManager().getModule("com.garvozo.vision");
        if (vision == null) {
            String message = String.format("Module manager returned null module for module id '%s'", "com.garvozo.vision");
            LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, message);
            throw new GatewayFunctionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        return vision;
    }

    /**
     * Runs four checks in order and throws on the first failure: build compatibility (309), module
     * trial (9999), project enabled (500), then the authentication strategy. classicLogin,
     * tokenLogin and finishIdpLogin call getProject first, so an unknown project fails before any
     * of these.
     */
    private void checkClientPreconditions(
        GatewayContext context,
        RuntimeResourceCollection project,
        int buildNumber,
        AuthenticationStrategy expectedAuthenticationStrategy
    ) throws GatewayFunctionException {
        // The client's build number is compared with the gateway platform's own build number.
        if (incompatible(buildNumber, BundleUtil.get().getPlatformVersion().getBuildNumber())) {
            throw new GatewayFunctionException(
                309,
                "The Client version you are using isn't compatible with this Gateway. Try launching again."
            );
        }

        GatewayModule vision = getVisionModule(context);
        if (vision.getInfo().getLicenseState().isTrialExpired()) {
            throw new GatewayFunctionException(9999, "Trial expired.");
        }

        ResourceCollectionManifest m = project.getManifest();
        // A project with no manifest is treated the same as a disabled one.
        if (m == null || !m.enabled()) {
            throw new GatewayFunctionException(
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                String.format("Cannot log-in to \"%s\": this project is disabled.", project.getName())
            );
        }

        // this will throw a Gateway Function with a detailed message if this isn't right
        AuthenticationStrategy actualAuthenticationStrategy = getVisionProjectAuthenticationStrategy(context, project);
        checkAuthenticationStrategy(expectedAuthenticationStrategy, actualAuthenticationStrategy);
    }

    /**
     * An unknown project is reported as a 500 with the name in the message, not as a 404.
     */
    private static RuntimeResourceCollection getProject(GatewayContext context, String projectName)
            throws GatewayFunctionException {

        Optional<RuntimeResourceCollection> optProject = context.getProjectManager().find(projectName);
        if (optProject.isEmpty()) {
            throw new GatewayFunctionException(
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                String.format("Project with name '%s' does not exist", projectName)
            );
        }

        return optProject.get();
    }

    /**
     * Passes when the project requires no roles or the user holds at least one required role,
     * compared case-insensitively. Otherwise it audits the failure and throws.
     */
    private void checkClientRoles(
        GatewayContext context,
        String projectName,
        String hostname,
        List<String> requiredRoles,
        AuthenticatedUser user
    ) throws GatewayFunctionException {
        // if this project has no required roles, short-circuit.
        if (requiredRoles == null ||
            !(requiredRoles.size() > 1 || (requiredRoles.size() == 1 && StringUtils.isNotBlank(requiredRoles.get(0))))
        ) {
            // Reached for a null list, an empty list, or a single blank entry. A list like ["",
            // ""] has size 2 and goes on to the loop, where every entry is skipped, requiredCount
            // stays 0 and no failure follows.
            return;
        }

        // we need to verify that we have at least ONE matching role
        Collection<String> roles = user.getRoles();
        // Blank user roles are dropped and the rest lowercased, so membership tests below ignore
        // case.
        Set<String> userRolesLowerCase = new HashSet<>();
        for (String r : roles) {
            if (StringUtils.isNotBlank(r)) {
                // case insensitive compare on lowercase
                userRolesLowerCase.add(r.toLowerCase());
            }
        }

        // Example: required ["Admin", " "] with user roles ["admin"]. The blank entry is skipped,
        // requiredCount becomes 1, "admin" is in the set, and found becomes true.
        int requiredCount = 0;
        boolean found = false;
        for (String reqRole : requiredRoles) {
            if (StringUtils.isBlank(reqRole)) {
                continue;
            }
            requiredCount++;
            // The loop keeps going after a match, so every matching role gets its own trace line.
            if (userRolesLowerCase.contains(reqRole.toLowerCase())) {
                found = true;
                getLogger().tracef(
                    "User %s with roles %s had required role %s",
                    user.getUsername(),
                    roles,
                    reqRole
                );
            }
        }

        // if no match, then fail out
        if (requiredCount > 0 && !found) {
            // The failure is audited as a login with failed security checks before the exception
            // is thrown.
            audit(
                context,
                projectName,
                AuditAction.Login.toString(),
                user.getUsername(),
                hostname,
                AuditStatus.BAD_SECURITY_CHECKS_FAILED
            );

            getLogger().tracef(
                "User %s with roles %s did not have any of the required roles %s",
                user.getUsername(),
                roles,
                requiredRoles
            );
            // Reported with the 302 status code, the same code used for an unparsable auth
            // challenge.
            throw new GatewayFunctionException(
                HttpServletResponse.SC_FOUND,
                "Login failed; insufficient privileges."
            );
        }
    }

    /**
     * Find a session, or create a new one. If this is a reused session, log the previous user out.
     */
    public GWSession getOrCreateClientSession(
        GatewayContext context,
        String sessionId,
        ClientReqSession.User user,
        String projectName,
        String remoteAddr,
        String remoteHost,
        String timezoneId
    ) {

        IgnitionGateway gateway = IgnitionGateway.get();
        GatewaySessionManagerImpl sessionManager = gateway.getGatewaySessionManager();
        // The id comes from the login request's X-Ignition-Session header. An unknown id leads to
        // a brand-new session rather than an error.
        GWSession session = sessionManager.findSession(sessionId);

        if (session == null) {
            session = sessionManager.createSession();
            // Only newly created sessions get beginAccess here.
            session.beginAccess();
        } else {
            // These are the values the previous login stored, so the audit records the earlier
            // user and host as logged out.
            String oldUser = (String) session.getAttribute("userName");
            String oldHost = (String) session.getAttribute("remoteHost");

            // log the previous user out
            audit(context, projectName, AuditAction.Logout.toString(), oldUser, oldHost, AuditStatus.GOOD);
        }

        // Don't touch the session attributes if the session is a designer session (opened in the gateway)
        String isDesigner = (String) session.getAttribute("isDesigner");
        // A null attribute or any value other than the string "true" counts as a non-designer
        // session.
        if (!"true".equals(isDesigner)) {
            // set the new user information
            session.setAttribute("authUser", user);
            // authUser is what requireSession and handshake read, while userName, projectName and
            // remoteHost are what logout audits.
            session.setAttribute("userName", user.getUserName());
            session.setAttribute("projectName", projectName);
            session.setAttribute("remoteAddr", remoteAddr);
            session.setAttribute("remoteHost", remoteHost);
            TimeZone timezone = null;
            // A null id stores a null timezone. Java's TimeZone.getTimeZone returns GMT for an id
            // it does not recognize.
            if (timezoneId != null) {
                timezone = TimeZone.getTimeZone(timezoneId);
            }
            session.setAttribute("timezone", timezone);
        }

        // Subscriptions are restarted and the timeout reset for designer sessions as well, even
        // though their attributes are left alone.
        ClientSessionSubscriptionManager.get(context).restart(session);
        // Resets the idle timeout at each login; fetchProject and fetchProjectDiff later raise it
        // to one day.
        session.setMaxInactiveInterval(ClientReqSession.SESSION_TIMEOUT);
        return session;
    }

    // ----------
    //
    // Login flows
    //
    // ----------

    private LoginResult classicLogin(
        RequestContext requestContext,
        String projectName,
        int buildNumber,
        String timezoneId,
        String untrustedHostname,
        String challengeJson
    ) throws GatewayFunctionException {

        GatewayContext context = requestContext.getGatewayContext();
        // An unknown project fails here with a 500, before the build, trial and strategy checks
        // run.
        RuntimeResourceCollection project = getProject(context, projectName);

        checkClientPreconditions(context, project, buildNumber, AuthenticationStrategy.CLASSIC);

        String remoteHost = requestContext.getRequest().getRemoteHost();
        // Falls back to the servlet's remote host when the client sends a blank host name. The
        // client value is what gets audited and used for zone traits.
        untrustedHostname = StringUtils.defaultIfBlank(untrustedHostname, remoteHost);

        AuthChallenge challenge;
        String authId = null;

        try {
            // Only JsonParseException is mapped to the 302 code here. An empty body makes Gson
            // return null rather than throw.
            challenge = GatewayConstants.GSON.fromJson(
                challengeJson,
                AuthChallenge.class
            );
        } catch (JsonParseException jpe) {
            throw new GatewayFunctionException(
                HttpServletResponse.SC_FOUND,
                "Unable to parse auth challenge"
            );
        }

        try {
            // A missing project here raises an exception that the final catch turns into a generic
            // 500.
            GlobalProps projectProps = context.getProjectManager().getProjectProps(projectName);
            // noinspection deprecation
            authId = projectProps.getAuthProfileName();
            // authId is assigned before this check because the PasswordExpiredException handler
            // below also needs it.
            if (authId == null) {
                throw new GatewayFunctionException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    String.format("No authentication profile found for project \"%s\"", projectName)
                );
            }

            UserSourceProfile auth = context.getUserSourceManager().getProfile(authId);

            // A null user means the credentials were rejected. The failure is audited under the
            // actor named in the challenge, not under a verified username.
            AuthenticatedUser user = auth.authenticate(challenge);
            if (user == null) {
                audit(
                    context,
                    projectName,
                    AuditAction.Login.toString(),
                    challenge.getActor(),
                    untrustedHostname,
                    AuditStatus.BAD_SECURITY_CHECKS_FAILED
                );
                throw loginFailed();
            }

            // Now check roles on the user... only match one role is needed to work
            List<String> requiredRoles = projectProps.getRequiredRoles();
            // Role checks run only after authentication succeeds, so a role failure is audited
            // under the real username.
            checkClientRoles(context, projectName, untrustedHostname, requiredRoles, user);

            IdentityTraits traits = IdentityTraits.newBuilder()
                    .clientScope()
                    .ipAddress(remoteHost)
                    .hostName(untrustedHostname)
                    .isSecure(requestContext.getRequest().isSecure())
                    .isDirect(true)
                    .build();
            List<String> securityZones = context.getSecurityZoneManager().getZonesFor(traits);
            // Zones are attached only when at least one matches. A null or empty result leaves the
            // user's SecurityZones value unset.
            if (securityZones != null && !securityZones.isEmpty()) {
                // attach the security zones of this request to the user
                user.set(AuthenticatedUser.SecurityZones, securityZones);
            }

            // create session for client and designers
            ClientReqSession session = getOrCreateClientSession(
                context,
                requestContext.getRequest().getHeader("X-Ignition-Session"),
                new ClassicUser(user),
                projectName,
                requestContext.getRequest().getRemoteAddr(),
                untrustedHostname,
                timezoneId
            );

            // The success audit comes after the session exists, so a failure in
            // getOrCreateClientSession leaves no GOOD login record.
            audit(context, projectName, AuditAction.Login.toString(), user.getUsername(), untrustedHostname, AuditStatus.GOOD);
            // Classic login issues no auth token, so the token field is null.
            return new LoginResult(user, session.getId(), null);
        } catch (PasswordExpiredException e) {
            // An expired password is not reported as a plain failure. A pending password reset is
            // registered and its token is returned to the client.
            @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
            String userSource = e.getUserSource().orElse(null);

            // The entry records the auth profile, the user source from the exception, the
            // challenge actor and the "client" origin.
            PendingPasswordResets.Entry entry = new PendingPasswordResets.Entry(
                authId,
                userSource,
                challenge.getActor(),
                "client"
            );

            String token = ((UserSourceManagerImpl) context.getUserSourceManager())
                    .getPendingPasswordResets()
                    .add(entry);

            // The reset token travels as the exception's message under code 321.
            throw new GatewayFunctionException(321, token);
        } catch (GatewayFunctionException e) {
            // Rethrown as is, so the specific codes from the checks above are not replaced by the
            // generic 500 below.
            throw e;
        } catch (Exception e) {
            // Anything else is logged at debug level only, and the client sees just "Error
            // authenticating.".
            getLogger().debug("Error attempting client login.", e);
            throw new GatewayFunctionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error authenticating.", e);
        }
    }

    /**
     * Returns the IdP's AuthenticatedUser only when it came from the project's own identity
     * provider. A mismatch or a missing user throws loginFailed after logging at most once per
     * minute at ERROR.
     */
    private AuthenticatedUser checkClientIdentityProviderUser(String projectName, String projectIdpName, IdpUser idpUser)
            throws GatewayFunctionException {

        // A context with no IdP name gives null, which never equals the non-null project IdP name
        // that callers have already required.
        String userIdpName = idpUser.webAuthUserContext().getIdp().orElse(null);

        // check to see if the user is coming from the same Identity Provider associated to this project
        if (!StringUtils.equalsIgnoreCase(projectIdpName, userIdpName)) {
            String message = String.format(
                "AuthenticatedUser's IdP is '%s' while IdP for Project '%s' is '%s'",
                userIdpName,
                projectName,
                projectIdpName
            );
            LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, message);
            throw loginFailed();
        }

        // An empty user here can come from a cancelled or misconfigured IdP login, as the log
        // message below notes.
        Optional<AuthenticatedUser> optUser = idpUser.getUser();
        if (optUser.isEmpty()) {
            // the IdP response has no associated AuthenticatedUser
            String message = String.format(
                "user is missing from IdP response for project '%s' and IdP '%s'. " +
                    "user may have cancelled the authentication or " +
                    "there could be a configuration issue with the IdP settings or attribute mappers",
                projectName,
                projectIdpName
            );
            LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, message);
            throw loginFailed();
        }

        return optUser.get();
    }

    /**
     * Redeems an auth token issued by finishIdpLogin for the same project. It checks the token's
     * IdP user, the current security zones against those stored with it, and the required roles
     * before opening a session.
     */
    private LoginResult tokenLogin(
        RequestContext requestContext,
        String projectName,
        int buildNumber,
        String timezoneId,
        String untrustedHostname,
        String encodedAuthToken
    ) throws GatewayFunctionException {

        // A blank token fails right away, before the project lookup and the precondition checks.
        if (StringUtils.isBlank(encodedAuthToken)) {
            throw loginFailed();
        }

        GatewayContext context = requestContext.getGatewayContext();
        RuntimeResourceCollection project = getProject(context, projectName);

        // Token login is accepted only for projects whose login props select the identity-provider
        // strategy.
        checkClientPreconditions(context, project, buildNumber, AuthenticationStrategy.IDENTITY_PROVIDER);

        HttpServletRequest httpServletRequest = requestContext.getRequest();

        String remoteHost = httpServletRequest.getRemoteHost();
        untrustedHostname = StringUtils.defaultIfBlank(untrustedHostname, remoteHost);

        try {
            GlobalProps projectProps = context.getProjectManager().getProjectProps(projectName);
            String projectIdpName = projectProps.getIdp();
            if (null == projectIdpName) {
                throw new GatewayFunctionException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    String.format("No Identity Provider found for project \"%s\"", projectName)
                );
            }

            byte[] authToken = decodeAuthToken(encodedAuthToken);
            // The record id is derived from the token bytes, so the token itself is the lookup
            // key.
            AuthTokenRecord.Id authTokenRecordId = AuthTokenRecord.Id.fromAuthToken(authToken);

            VisionClientAuthTokenManager authTokenManager = VisionGatewayHook.get().getAuthTokenManager();
            Instant now = Instant.now();
            // getAndTouch refreshes the record's touched time to now. A record that is missing or
            // that belongs to another project, compared case-insensitively, fails the login.
            ProjectAuthTokenRecord authTokenRecord = authTokenManager.getAndTouch(authTokenRecordId, now)
                .filter(r -> StringUtils.equalsIgnoreCase(projectName, r.getProject()))
                .orElseThrow(this::loginFailed);
            WebAuthUserContext webAuthUserContext = authTokenRecord.getWebAuthUserContext();
            // The stored WebAuthUserContext is rebuilt into an IdpUser, so the same IdP and role
            // checks as a fresh IdP login apply.
            IdpUser idpUser = new IdpUser(webAuthUserContext, false);
            AuthenticatedUser user = checkClientIdentityProviderUser(projectName, projectIdpName, idpUser);

            IdentityTraits traits = IdentityTraits.newBuilder()
                .clientScope()
                .ipAddress(remoteHost)
                .hostName(untrustedHostname)
                .isSecure(requestContext.getRequest().isSecure())
                .isDirect(true)
                .build();

            // Current security zones
            List<String> securityZones = context.getSecurityZoneManager().getZonesFor(traits);
            // A null zone list becomes an empty set, so checkSecurityZones always gets two
            // non-null sets.
            ImmutableSet<String> currentSecurityZones = Optional.ofNullable(securityZones)
                .map(ImmutableSet::copyOf)
                .orElseGet(ImmutableSet::of);

            ImmutableSet<String> previousSecurityZones = ImmutableSet.copyOf(idpUser.getSecurityZones());
            // Compares the zones of this request with the zones recorded on the IdP user when the
            // token was issued.
            checkSecurityZones(currentSecurityZones, previousSecurityZones);

            // Now check roles on the user... only match one role is needed to work
            List<String> requiredRoles = projectProps.getRequiredRoles();
            checkClientRoles(context, projectName, untrustedHostname, requiredRoles, user);

            // create session for client and designers
            GWSession session = getOrCreateClientSession(
                context,
                requestContext.getRequest().getHeader("X-Ignition-Session"),
                idpUser,
                projectName,
                remoteHost,
                untrustedHostname,
                timezoneId
            );
            // update session attribute referencing auth-token
            session.setAttribute("auth-token", new VisionClientAuthTokenSessionAttribute(authTokenRecordId));

            // Audited under the IdP user's name and the client-reported host.
            audit(
                context,
                projectName,
                AuditAction.Login.toString(),
                idpUser.getUserName(),
                untrustedHostname,
                AuditStatus.GOOD
            );

            // The same encoded token is returned, not a new one, so the client can keep using it.
            return new LoginResult(user, session.getId(), encodedAuthToken);
        } catch (GatewayFunctionException e) {
            throw e;
        } catch (Exception e) {
            getLogger().debug("Error attempting client login.", e);
            throw new GatewayFunctionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error authenticating.", e);
        }
    }

    /**
     * Login handler for the identity-provider flow started by startIdpLogin. finishIdpLogin
     * expects to find an IdpUser in the servlet HttpSession under this handler's SESSION_ATTRIBUTE
     * key.
     */
    private class ClientLoginResponseHandler extends LogInResponseHandler {

        // Session Key
        private static final String SESSION_ATTRIBUTE = "web-auth-client-session-user";

        private final String clientHostName;
        private final String projectName;

        /**
         * Both the host name and the project name must be non-null; the constructor throws
         * NullPointerException otherwise.
         */
        private ClientLoginResponseHandler(
            URI returnTo,
            String clientHostName,
            String projectName
        ) {
            // Passes the enclosing VisionClientRoutes instance and the URI of the start request to
            // the base handler.
            super(VisionClientRoutes.this, returnTo);
            this.clientHostName = Objects.requireNonNull(clientHostName, "clientHostName cannot be null");
            this.projectName = Objects.requireNonNull(projectName, "projectName cannot be null");
        }

        @Override
        protected AuthenticationStrategy getAuthenticationStrategy(GatewayContext context) throws GatewayFunctionException {
            // Looks the project up again at callback time, so a project deleted in between fails
            // with getProject's 500.
            RuntimeResourceCollection project = VisionClientRoutes.getProject(context, projectName);
            return VisionClientRoutes.this.getVisionProjectAuthenticationStrategy(context, project);
        }

        @Override
        public Optional<String> getIdentityProvider(RequestContext requestContext) {
            GlobalProps projectProps;
            try {
                projectProps = requestContext.getGatewayContext()
                    .getProjectManager()
                    .getProjectProps(projectName);
            } catch (ResourceCollectionNotFoundException e) {
                String message = String.format("Unable to get project props for project '%s'", projectName);
                LogUtil.logOncePerMinute(VisionClientRoutes.this.getLogger(), Level.ERROR, Level.DEBUG, message, e);
                return Optional.empty();
            }

            // A null props object, or props with no IdP, gives an empty Optional.
            return Optional.ofNullable(projectProps).map(GlobalProps::getIdp);
        }

        @Override
        protected IdentityTraits.Builder createIdentityTraitsBuilder(RequestContext requestContext) {
            // Adds client scope and the client-reported host name to the base traits for this
            // request.
            return super.createIdentityTraitsBuilder(requestContext)
                .clientScope()
                .hostName(clientHostName);
        }

        @Override
        protected String getSessionAttributeName() {
            // The key under which the IdpUser is stored; finishIdpLogin reads it through
            // ClientLoginResponseHandler.SESSION_ATTRIBUTE.
            return SESSION_ATTRIBUTE;
        }
    }

    /**
     * Starts an identity-provider login and returns the URI the client should open. It repeats the
     * checks of checkClientPreconditions inline, because the build check must run before the
     * project lookup.
     */
    private URI startIdpLogin(
        RequestContext requestContext,
        String projectName,
        int buildNumber,
        String untrustedHostname,
        HttpServletResponse response
    ) throws GatewayFunctionException, ResourceCollectionNotFoundException {

        GatewayContext context = requestContext.getGatewayContext();

        HttpServletRequest httpServletRequest = requestContext.getRequest();

        String remoteHost = httpServletRequest.getRemoteHost();
        // The resolved host name is the one the login handler later puts into the identity traits.
        untrustedHostname = StringUtils.defaultIfBlank(untrustedHostname, remoteHost);

        // no project yet
        if (incompatible(buildNumber, BundleUtil.get().getPlatformVersion().getBuildNumber())) {
            // Here an incompatible build gets 309 even when the project does not exist; in the
            // other login paths getProject runs first.
            throw new GatewayFunctionException(
                309,
                "The Client version you are using isn't compatible with this Gateway. Try launching again."
            );
        }

        // check to see if we have the proper module & license info
        GatewayModule vision = getVisionModule(context);
        if (vision.getInfo().getLicenseState().isTrialExpired()) {
            throw new GatewayFunctionException(9999, "Trial expired.");
        }

        // find the project
        RuntimeResourceCollection project = getProject(context, projectName);

        // make sure the project is enabled
        ResourceCollectionManifest m = project.getManifest();
        if (m == null || !m.enabled()) {
            throw new GatewayFunctionException(
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                String.format("Cannot log-in to \"%s\": this project is disabled.", projectName)
            );
        }

        // make sure the project uses identity provider authentication
        AuthenticationStrategy authenticationStrategy = getVisionProjectAuthenticationStrategy(context, project);
        // Rejects projects whose login props select a strategy other than identity provider.
        checkAuthenticationStrategy(AuthenticationStrategy.IDENTITY_PROVIDER, authenticationStrategy);

        // Unlike the other paths, a ResourceCollectionNotFoundException here is not wrapped and is
        // declared on the method.
        GlobalProps projectProps = context.getProjectManager().getProjectProps(projectName);
        String idpName = projectProps.getIdp();

        if (null == idpName) {
            throw new GatewayFunctionException(
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                String.format("No Identity Provider found for project \"%s\"", projectName)
            );
        }

        // The project's force-auth flag is passed to the IdP request below through setForceAuth.
        boolean forceIdpAuth = projectProps.isForceIdpAuth();

        // The start request's own URI is given to the handler and to the login request as the
        // return target.
        URI requestUri = RequestUtils.getRequestUri(httpServletRequest);
        ClientLoginResponseHandler loginResponseHandler =
            new ClientLoginResponseHandler(requestUri, untrustedHostname, projectName);

        // Gets or creates the collection of pending web auth requests tied to this request and
        // response.
        WebAuthRequestCollection webAuthRequests = WebAuthRequestCollection.getOrCreate(
            requestContext,
            response
        );

        try {
            // Marked as a native-app request for the "vision" app with the project's IdP; the
            // built value is the login URI returned to the client.
            return webAuthRequests.createLoginRequest()
                .setIdp(idpName)
                .setApp("vision")
                .setRequestUri(requestUri)
                .setHandler(loginResponseHandler)
                .setNativeApp(true)
                .setForceAuth(forceIdpAuth)
                .build();
        } catch (Exception e) {
            // Any failure while building the request is logged at most once per minute, and the
            // client sees only a generic 500.
            String message = "Unable to create IdP login request URI";
            LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, message, e);
            throw new GatewayFunctionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error creating IdP login request URI");
        }
    }

    /**
     * Complete the identity provider login flow.
     */
    private LoginResult finishIdpLogin(
        RequestContext requestContext,
        String projectName,
        int buildNumber,
        String timezoneId,
        String untrustedHostname
    ) throws GatewayFunctionException {

        GatewayContext context = requestContext.getGatewayContext();

        // As in classicLogin, an unknown project fails before the precondition checks.
        RuntimeResourceCollection project = getProject(context, projectName);

        checkClientPreconditions(context, project, buildNumber, AuthenticationStrategy.IDENTITY_PROVIDER);

        HttpServletRequest httpServletRequest = requestContext.getRequest();

        String remoteHost = httpServletRequest.getRemoteHost();
        untrustedHostname = StringUtils.defaultIfBlank(untrustedHostname, remoteHost);

        try {
            GlobalProps projectProps = context.getProjectManager().getProjectProps(projectName);
            String projectIdpName = projectProps.getIdp();
            if (null == projectIdpName) {
                throw new GatewayFunctionException(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    String.format("No Identity Provider found for project \"%s\"", projectName)
                );
            }

            // getSession(false) never creates a session; a request without the servlet session
            // from the start step fails.
            HttpSession httpServletSession = httpServletRequest.getSession(false);
            if (httpServletSession == null) {
                LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, "Request is missing Http Servlet Session");
                throw loginFailed();
            }

            Object sessionAttribute = httpServletSession.getAttribute(ClientLoginResponseHandler.SESSION_ATTRIBUTE);
            // Any other object under the key, or none, fails the login the same way.
            if (!(sessionAttribute instanceof IdpUser idpUser)) {
                LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, "Http Servlet Session is missing IdpUser attribute");
                throw loginFailed();
            }

            // removing session and invalidating immediately because we have the attribute and we don't need it
            // anymore
            httpServletSession.removeAttribute(ClientLoginResponseHandler.SESSION_ATTRIBUTE);
            // The attribute is removed and the servlet session invalidated before the cancelled
            // and user checks, so each IdP result can be finished only once; a repeated finish
            // call fails above.
            httpServletSession.invalidate();

            // A cancelled login gets its own 322 code instead of the generic loginFailed.
            if (idpUser.cancelled()) {
                throw new GatewayFunctionException(322, "Login Cancelled.");
            }

            // The IdP name comparison uses the project IdP read above and the name stored in the
            // IdpUser's context.
            AuthenticatedUser user = checkClientIdentityProviderUser(projectName, projectIdpName, idpUser);

            // Now check roles on the user... only match one role is needed to work
            List<String> requiredRoles = projectProps.getRequiredRoles();
            checkClientRoles(context, projectName, untrustedHostname, requiredRoles, user);

            // make sure new created and/or existing client session have been populated with required information
            // before audit can be created
            ClientReqSession session = getOrCreateClientSession(
                context,
                requestContext.getRequest().getHeader("X-Ignition-Session"),
                idpUser,
                projectName,
                remoteHost,
                untrustedHostname,
                timezoneId
            );

            String isDesigner = (String) session.getAttribute("isDesigner");

            String encodedAuthToken;
            // Designer sessions get no auth token, and the LoginResult below carries a null token
            // for them.
            if (!"true".equals(isDesigner)) {
                byte[] authToken = createAuthToken();
                AuthTokenRecord.Id authTokenRecordId = AuthTokenRecord.Id.fromAuthToken(authToken);

                Instant now = Instant.now();
                // created and touched start at the same instant; tokenLogin's getAndTouch moves
                // touched forward later.
                ProjectAuthTokenRecord authTokenRecord = ProjectAuthTokenRecord.builder()
                    .setId(authTokenRecordId)
                    .setCreated(now)
                    .setTouched(now)
                    .setWebAuthUserContext(idpUser.webAuthUserContext())
                    .setProject(projectName)
                    .build();

                // add returns the existing record on an id collision and empty on success. The
                // loop regenerates the token and id, copies the other fields through
                // ProjectAuthTokenRecord.builder(authTokenRecord), and tries again until add
                // succeeds.
                VisionClientAuthTokenManager authTokenManager = VisionGatewayHook.get().getAuthTokenManager();
                // on an id collision, retry with a new token
                for (Optional<ProjectAuthTokenRecord> optRecordCollision = authTokenManager.add(authTokenRecord);
                     optRecordCollision.isPresent();
                     optRecordCollision = authTokenManager.add(authTokenRecord))
                {
                    authToken = createAuthToken();
                    authTokenRecordId = AuthTokenRecord.Id.fromAuthToken(authToken);
                    authTokenRecord = ProjectAuthTokenRecord.builder(authTokenRecord)
                        .setId(authTokenRecordId)
                        .build();
                }

                // Only the final token, the one whose record was added, is encoded and returned,
                // and its id is stored on the session for logout.
                encodedAuthToken = encodeAuthToken(authToken);
                // update session attribute referencing auth-token
                session.setAttribute("auth-token", new VisionClientAuthTokenSessionAttribute(authTokenRecordId));
            } else {
                encodedAuthToken = null;
            }

            audit(
                context,
                projectName,
                AuditAction.Login.toString(),
                idpUser.getUserName(),
                untrustedHostname,
                AuditStatus.GOOD
            );

            // The encoded token lets a later tokenLogin open a session without another IdP round
            // trip.
            return new LoginResult(user, session.getId(), encodedAuthToken);
        } catch (GatewayFunctionException e) {
            throw e;
        } catch (Exception e) {
            getLogger().debug("Error attempting client login.", e);
            throw new GatewayFunctionException(
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "Error authenticating.",
                e
            );
        }
    }

    /**
     * Ends the client session named by the header. It audits a logout, removes any linked auth
     * token record, then invalidates the session and drops it from the session manager.
     */
    private Void logout(RequestContext requestContext) {
        HttpServletRequest httpServletRequest = requestContext.getRequest();

        Optional<GWSession> optSession = getSession(httpServletRequest);
        // A missing or invalid session is only logged at debug level; the route still returns
        // normally.
        if (optSession.isEmpty()) {
            getLogger().debug("Logout called, but no valid Vision Client session with the given ID in the header was found.");
            return null;
        }

        GWSession session = optSession.get();
        // These attributes were written by getOrCreateClientSession; a session never logged in
        // audits nulls.
        String user = (String) session.getAttribute("userName");
        String host = (String) session.getAttribute("remoteHost");
        String projectName = (String) session.getAttribute("projectName");

        audit(requestContext.getGatewayContext(), projectName, AuditAction.Logout.toString(), user, host, AuditStatus.GOOD);

        Object sessionAttribute = session.getAttribute("auth-token");
        // Only an attribute that is an AuthTokenSessionAttribute triggers token removal. Classic
        // logins set no such attribute, so the check is skipped for them.
        if (sessionAttribute instanceof AuthTokenSessionAttribute<?, ?, ?, ?> authTokenSessionAttribute) {
            AuthTokenRecord.Id authTokenRecordId = authTokenSessionAttribute.getAuthTokenRecordId();
            AuthTokenManager<?, ?, ?> authTokenManager = authTokenSessionAttribute.getAuthTokenManager();
            // The attribute carries its own token manager, so logout removes the record from
            // whichever manager issued it. A missing record is only logged.
            Optional<? extends AuthTokenRecord> optAuthTokenRecord = authTokenManager.remove(authTokenRecordId);
            if (optAuthTokenRecord.isPresent()) {
                AuthTokenRecord authTokenRecord = optAuthTokenRecord.get();
                getLogger().debugf("Successfully removed AuthTokenRecord '%s' during logout", authTokenRecord);
            } else {
                getLogger().debugf("Unable to remove AuthTokenRecord with ID '%s' during logout", authTokenRecordId);
            }
        }

        // Invalidated first and then removed from the session manager, so a later findSession for
        // this id yields no session.
        session.invalidate();
        IgnitionGateway.get().getGatewaySessionManager().remove(session);

        return null;
    }
}
