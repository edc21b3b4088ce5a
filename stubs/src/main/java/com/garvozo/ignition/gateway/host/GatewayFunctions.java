// Stand-in for the host platform: the gateway functions its clients call, POST /system/gateway (the
// function name and its arguments Java-serialized, the session in the X-Ignition-Session header;
// the client's memory use in the X-Ignition-Memory header, "used,max"; the answer Java-serialized, a
// failure as its message, with its code in the X-Ignition-Code header and as the status, or 500 when
// the code is no HTTP status). They are answered by the gateway's parts (sessions,
// modules, locales, translations, projects and their named queries, users and schedules, the memory
// tags with their history (and its browse) and alarms and the sessions' subscriptions to them, the SQLite database,
// script messages, pushed as "script-message" to the client sessions of their project)
// and by what the modules registered: module calls by a module's RPC implementation, client and
// designer logins (classic, auth token, identity provider) and logouts by the Vision module's client
// routes. A client logs in before it calls any but the OPEN functions.
// ProjectDownload serves GET /system/project/{scope letters}/{name}: the project's resources of the
// scope, gzipped JSON, with the checksum of those bytes in the ProjectChecksum header.
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alert.DefaultAlertEventFilterParams;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.ProjectSnapshot;
import com.garvozo.ignition.common.project.RuntimeProjectJsonSerializer;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.script.message.ScriptMessage;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleInfo;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;
import com.garvozo.ignition.gateway.tags.subscriptions.ClientSessionSubscriptionManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.tuple.Pair;
import org.python.core.PyDictionary;

final class GatewayFunctions extends HttpServlet {
    /** The functions a client calls before it logs in. */
    private static final Set<String> OPEN = Set.of("Gateway.connect", "Platform.getTimeZone", "Platform.getEdition",
        "Redundancy.getNodeRole", "Modules.getModules", "I18N.getAvailableLocales", "I18N.getKeyboardLayouts",
        "LocalCheck.getGatewayHome", "Projects.getDiff", "Login.client", "Login.designer", "Login.logout",
        "Login.clientToken", "Login.clientIdpStart", "Login.clientIdpFinish");
    /** The session attribute holding the cookie of the HTTP session that a login through the routes runs in. */
    private static final String HTTP_SESSION = "login-http-session";
    /** The resources a client holds: those of its scope. */
    static final ResourceFilter CLIENT_RESOURCES = new ResourceFilter(4, List.of());

    interface Function {
        Object apply(GWSession session, Object[] args) throws Exception;
    }

    private final GatewayHost host;
    private final IgnitionGateway gateway;
    private final Map<String, Function> functions = new HashMap<>();
    private final HttpClient http = HttpClient.newHttpClient();
    private final MemoryTagHistory history;
    /** The address of the client whose call is answered on this thread. */
    private static final ThreadLocal<String> REMOTE_ADDRESS = new ThreadLocal<>();

    @SuppressWarnings("unchecked")
    GatewayFunctions(GatewayHost host) {
        this.host = host;
        this.gateway = host.getGateway();
        this.history = new MemoryTagHistory(host.getTags());
        functions.put("Gateway.connect", (s, a) -> connect((Integer) a[0]));
        functions.put("Gateway.keepAlive", (s, a) -> null);
        functions.put("Platform.getTimeZone", (s, a) -> TimeZone.getDefault().getID());
        functions.put("Platform.getEdition", (s, a) -> PlatformEdition.get().name().toLowerCase(Locale.ROOT));
        functions.put("Redundancy.getNodeRole", (s, a) -> gateway.getRedundancyManager().getCurrentState().getRole().name());
        functions.put("Modules.getModules", (s, a) -> modules());
        functions.put("LocalCheck.getGatewayHome", (s, a) -> gateway.getSystemManager().getDataDir().toAbsolutePath().toFile());
        functions.put("I18N.getAvailableLocales", (s, a) -> new ArrayList<>(gateway.getLocalizationManager().getLocalesForScope((Integer) a[0])));
        functions.put("I18N.getKeyboardLayouts", (s, a) -> KeyboardLayout.GSON.toJson(gateway.getLocalizationManager().getKeyboardLayouts()));
        functions.put("Login.client", (s, a) -> login(s, a, "/client/login/classic", (String) a[5]).getLeft());
        functions.put("Login.designer", (s, a) -> login(s, a, "/client/login/classic", (String) a[5]).getLeft());
        functions.put("Login.clientToken", (s, a) -> login(s, a, "/client/login/token", (String) a[5]));
        functions.put("Login.clientIdpFinish", (s, a) -> login(s, a, "/client/login/idp/finish", null));
        functions.put("Login.clientIdpStart", (s, a) -> URI.create(answer(post(s, "/client/login/idp/start",
            "?project_name=" + enc(a[0]) + "&build_number=" + a[1] + "&remote_host=" + enc(a[2]), null)).get("redirect").getAsString()));
        functions.put("Login.logout", (s, a) -> {
            post(s, "/client/logout", "", null);
            return attribute(s, "authUser", null);
        });
        functions.put("ModuleRPC.invokeSafe", (s, a) -> rpc(s, (String) a[0], (String) a[1], (Object[]) a[3]));
        functions.put("ModuleRPC.invoke", (s, a) -> rpc(s, (String) a[0], (String) a[1], (Object[]) a[2]));
        functions.put("Projects.addMonitor", (s, a) -> monitor(s, (String) a[0]));
        functions.put("Projects.getDiff", (s, a) -> diff((ProjectSnapshot) a[0]));
        functions.put("Tags.read", (s, a) -> host.getTags().read((List<TagPath>) a[0]));
        functions.put("Tags.write", (s, a) -> host.getTags().write((List<TagPath>) a[0], (List<?>) a[1]));
        functions.put("Tags.browse", (s, a) -> host.getTags().browse((TagPath) a[0], (BrowseFilter) a[1]));
        functions.put("Tags.getProviders", (s, a) -> new ArrayList<>(List.of(host.getTags().getProperties())));
        functions.put("Tags.getTypeDefinitions", (s, a) -> host.getTags().getTypeDefinitions((List<TagPath>) a[0]));
        functions.put("TagHistory.query", (s, a) -> history.query((List<?>) a[0], (Date) a[1], (Date) a[2], (Integer) a[3],
            (Aggregate) a[4], (ReturnFormat) a[5], (List<String>) a[6], (List<Aggregate>) a[7]));
        functions.put("TagHistory.browse", (s, a) -> HistoryBrowse.browse(host, (QualifiedPath) a[0]));
        functions.put("TagHistory.queryDensity", (s, a) -> history.density((List<?>) a[0], (Date) a[1], (Date) a[2]));
        functions.put("Alarming.queryStatus", (s, a) -> host.getAlarms().queryStatus((AlarmFilter) a[0]));
        functions.put("Alarming.queryJournal", (s, a) -> host.getAlarms().queryJournal((String) a[0], (AlarmFilter) a[1]));
        functions.put("Alarming.acknowledge", (s, a) -> host.getAlarms().acknowledge((Set<UUID>) a[0], (Long) a[1], (String) a[2], user(s)));
        functions.put("Alarming.shelve", (s, a) -> {
            host.getAlarms().shelve((Collection<?>) a[0], (Integer) a[1], user(s));
            return null;
        });
        functions.put("Alarming.cancel", (s, a) -> {
            host.getAlarms().cancel((Collection<UUID>) a[0]);
            return null;
        });
        functions.put("Alarming.getShelvedPaths", (s, a) -> host.getAlarms().getShelvedPaths());
        functions.put("Alert.queryStatus", (s, a) -> host.getAlarms().queryAlerts((DefaultAlertEventFilterParams) a[0], Boolean.TRUE.equals(a[1])));
        functions.put("Alert.acknowledge", (s, a) -> {
            host.getAlarms().acknowledgeAlert((String) a[0], (String) a[1], (String) a[2], user(s));
            return null;
        });
        Database.register(host, functions);
        NamedQueries.register(host, functions);
        Translations.register(host, functions);
        new UserFunctions(gateway).register(functions);
        functions.put("ScriptMessage.send", (s, a) -> {
            List<String> sent = new ArrayList<>();
            for (ClientReqSession c : gateway.getGatewaySessionManager().findSessions(4)) {
                if (a[0].equals(c.getAttribute("projectName"))) {
                    c.addNotification("ignition", "script-message", new ScriptMessage((String) a[1], (PyDictionary) a[2]), PushNotificationSerializer.JAVA);
                    sent.add(c.getId());
                }
            }
            return sent;
        });
        functions.put("GetExternalIp", (s, a) -> REMOTE_ADDRESS.get());
        functions.put("Tags.subscribe", (s, a) -> subscribe(s, (List<TagPath>) a[0], true));
        functions.put("Tags.unsubscribe", (s, a) -> subscribe(s, (List<TagPath>) a[0], false));
        functions.put("Database.getDatasources", (s, a) -> DatabaseBrowsing.datasources(host));
        functions.put("Database.getTables", (s, a) -> DatabaseBrowsing.tables(host, (String) a[0]));
        functions.put("Database.getColumns", (s, a) -> DatabaseBrowsing.columns(host, (String) a[0], (String) a[1]));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Object answer;
        try {
            String name;
            Object[] args;
            try (ObjectInputStream in = new ObjectInputStream(req.getInputStream())) {
                name = (String) in.readObject();
                args = (Object[]) in.readObject();
            }
            Function f = functions.get(name);
            GWSession session = gateway.getGatewaySessionManager().findSession(req.getHeader("X-Ignition-Session"));
            if (f == null) {
                throw new GatewayFunctionException(404, "No gateway function " + name);
            } else if (!"Gateway.connect".equals(name) && session == null) {
                throw new GatewayFunctionException(403, gateway.getGatewaySessionManager().hasEnded(req.getHeader("X-Ignition-Session"))
                    ? "Session ended." : "No session; connect first.");
            } else if (!OPEN.contains(name) && session.getAttribute("authUser") == null) {
                throw new GatewayFunctionException(403, "Log in first.");
            }
            if (session != null) {
                session.beginAccess();
                // the memory the client reports with its calls: used and max bytes
                String memory = req.getHeader("X-Ignition-Memory");
                if (memory != null && memory.matches("\\d+,\\d+")) {
                    String[] m = memory.split(",");
                    session.setAttribute("memUsed", new long[]{Long.parseLong(m[0]), Long.parseLong(m[1])});
                }
            }
            REMOTE_ADDRESS.set(req.getRemoteAddr());
            answer = f.apply(session, args);
        } catch (GatewayFunctionException e) {
            fail(resp, e.getCode(), e.getMessage());
            return;
        } catch (NoSuchMethodException e) {
            fail(resp, 404, e.getMessage());
            return;
        } catch (SecurityException e) {
            fail(resp, 403, e.getMessage());
            return;
        } catch (Exception e) {
            fail(resp, 500, String.valueOf(e));
            return;
        }
        resp.setContentType("application/x-java-serialized-object");
        try (ObjectOutputStream out = new ObjectOutputStream(resp.getOutputStream())) {
            out.writeObject(answer);
        }
    }

    /** The name of the session's user. */
    private static String user(GWSession session) {
        return ((ClientReqSession.User) session.getAttribute("authUser")).getUserName();
    }

    private static Object attribute(GWSession session, String name, Object value) {
        session.setAttribute(name, value);
        return null;
    }

    private static void fail(HttpServletResponse resp, int code, String message) throws IOException {
        // a gateway error code is not always an HTTP status (9999: the trial expired): the header carries it
        resp.setStatus(code < 100 || code > 599 ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : code);
        resp.setHeader("X-Ignition-Code", String.valueOf(code));
        resp.setContentType("text/plain;charset=utf-8");
        resp.getOutputStream().write(String.valueOf(message).getBytes(StandardCharsets.UTF_8));
    }

    /** The installed modules, as a client sees them: with a jar of their scopes and their licence state. */
    private ArrayList<com.garvozo.ignition.common.modules.ModuleInfo> modules() {
        ArrayList<com.garvozo.ignition.common.modules.ModuleInfo> out = new ArrayList<>();
        for (GatewayModule m : gateway.getModuleManager().getModules()) {
            ModuleInfo i = m.getInfo();
            com.garvozo.ignition.common.modules.ModuleInfo c = new com.garvozo.ignition.common.modules.ModuleInfo(
                i.getId(), i.getName(), i.getName(), i.getVersion()).addJar(i.getId() + ".jar", i.getScopes());
            c.setLicenseState(i.getLicenseState());
            out.add(c);
        }
        return out;
    }

    /**
     * Login.client, Login.designer, Login.clientToken, Login.clientIdpFinish (project, build number, time zone, host
     * name, JVM version[, challenge JSON or encoded auth token]): the Vision module's login route logs the session in;
     * the answer is the session's user and the auth token the route issued (null for none).
     */
    private Pair<AuthenticatedUser, String> login(GWSession session, Object[] a, String route, String body) throws Exception {
        String query = "?project_name=" + enc(a[0]) + "&build_number=" + a[1] + "&timezone_id=" + enc(a[2]) + "&remote_host=" + enc(a[3]);
        JsonObject answer = answer(post(session, route, query, body));
        String token = answer.has("authToken") && !answer.get("authToken").isJsonNull() ? answer.get("authToken").getAsString() : null;
        return Pair.of(((ClientReqSession.User) session.getAttribute("authUser")).getUser().orElse(null), token);
    }

    /**
     * Posts to the Vision module's client route for the session, in the HTTP session of its earlier route calls (an
     * identity provider login starts and finishes in one).
     */
    private HttpResponse<String> post(GWSession session, String route, String query, String body) throws Exception {
        String uri = "http://127.0.0.1:" + gateway.getWebResourceManager().getWebServerManager().getConfig().getHttpPort()
            + host.getRouteGroup("com.garvozo.vision").getMountPath() + route + query;
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(uri)).header("X-Ignition-Session", session.getId())
            .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body));
        if (session.getAttribute(HTTP_SESSION) != null) {
            b.header("Cookie", (String) session.getAttribute(HTTP_SESSION));
        }
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        r.headers().firstValue("Set-Cookie").ifPresent(c -> session.setAttribute(HTTP_SESSION, c.split(";", 2)[0]));
        return r;
    }

    /** The route's JSON answer; its failure (code and message) thrown. */
    private static JsonObject answer(HttpResponse<String> r) throws GatewayFunctionException {
        JsonObject answer = r.statusCode() == 200 ? JsonParser.parseString(r.body()).getAsJsonObject() : null;
        if (answer == null || !answer.get("success").getAsBoolean()) {
            throw new GatewayFunctionException(answer == null ? r.statusCode() : answer.get("code").getAsInt(),
                answer == null ? r.body() : answer.get("message").getAsString());
        }
        return answer;
    }

    private static String enc(Object value) {
        return value == null ? "" : URLEncoder.encode(value.toString(), StandardCharsets.UTF_8);
    }

    private Object rpc(GWSession session, String moduleId, String function, Object[] args) throws Exception {
        GatewayModule m = gateway.getModuleManager().getModule(moduleId);
        GatewayRpcImplementation rpc = m == null ? null : m.getHook().getRpcImplementation().orElse(null);
        if (rpc == null) {
            throw new GatewayFunctionException(404, "No RPC implementation of module " + moduleId);
        }
        return rpc.invoke(gateway, session, moduleId, function, args);
    }

    /**
     * A new session, holding the client resources of each project as they are now: its client loads
     * its project right after it connects, so a project that differs when the session starts to
     * monitor it changed since that client loaded it.
     */
    private String connect(int scope) {
        GWSession session = gateway.getGatewaySessionManager().createSession(scope);
        Map<String, Map<String, Long>> projects = new HashMap<>();
        session.setAttribute("projectsAtConnect", projects);
        try {
            for (String name : gateway.getProjectManager().getManifests().keySet()) {
                projects.put(name, clientResources(gateway, name));
            }
        } catch (RuntimeException e) {
            // a project folder caught in the middle of a save: a project not held counts as changed
        }
        return session.getId();
    }

    /**
     * The session monitors the project (ProjectChangePush). A project changed since the session
     * connected is pushed to it at once, as ProjectChangePush pushes a change.
     */
    private Object monitor(GWSession session, String name) {
        attribute(session, "projectMonitor", name);
        Map<?, ?> atConnect = (Map<?, ?>) session.getAttribute("projectsAtConnect");
        boolean changed;
        try {
            changed = atConnect != null && !clientResources(gateway, name).equals(atConnect.get(name));
        } catch (RuntimeException e) {
            changed = true; // caught in the middle of a save
        }
        if (changed) {
            session.addNotification("ignition", "ProjectChanged", name, PushNotificationSerializer.asString());
        }
        return null;
    }

    /** The signatures of the project's client resources; none for no such project. */
    static Map<String, Long> clientResources(IgnitionGateway gateway, String name) {
        return gateway.getProjectManager().find(name, CLIENT_RESOURCES)
            .map(p -> p.getSnapshots().get(0).getSignatures()).orElse(Map.of());
    }

    /** The changes since the client's snapshot, as a project diff of the client's form. */
    private ProjectDiff diff(ProjectSnapshot snapshot) throws Exception {
        ResourceCollectionDiff.AbsoluteDiff d = gateway.getProjectManager().pull(
            List.of(new Snapshot(snapshot.getProjectName(), snapshot.getSignatures())), CLIENT_RESOURCES).get(0);
        List<ChangeOperation> ops = new ArrayList<>();
        for (com.garvozo.ignition.common.resourcecollection.ChangeOperation op : d.getChangeOperations()) {
            Resource r = com.garvozo.ignition.common.resourcecollection.ChangeOperation.getResourceFromChange(op);
            if (r == null) {
                ResourceId id = com.garvozo.ignition.common.resourcecollection.ChangeOperation.getResourceIdFromChange(op);
                ops.add(new ChangeOperation.DeleteResourceOperation(new ProjectResourceId(d.getCollectionName(),
                    new ResourcePath(id.getResourceType(), id.getFolderPath()))));
                continue;
            }
            // the resource in the client's form: read back from the JSON form both forms share
            JsonObject one = new JsonObject();
            one.addProperty("name", d.getCollectionName());
            one.add("resources", new JsonArray());
            one.getAsJsonArray("resources").add(ProjectEncoder.resourceToJson(r));
            ProjectResource pr = RuntimeProjectJsonSerializer.fromJson(
                new ByteArrayInputStream(one.toString().getBytes(StandardCharsets.UTF_8))).getResources().get(0);
            ops.add(op instanceof com.garvozo.ignition.common.resourcecollection.ChangeOperation.CreateResourceOperation
                ? new ChangeOperation.CreateResourceOperation(pr) : new ChangeOperation.ModifyResourceOperation(pr));
        }
        return new ProjectDiff(d.getCollectionName(), ops);
    }

    /** Counts the session's subscriptions to the tags (the status routes show how many it has). */
    private Object subscribe(GWSession session, List<TagPath> paths, boolean subscribe) {
        ClientSessionSubscriptionManager subscriptions = ClientSessionSubscriptionManager.get(gateway);
        for (TagPath p : paths) {
            if (subscribe) {
                subscriptions.subscribe(session, p.toStringFull());
            } else {
                subscriptions.unsubscribe(session, p.toStringFull());
            }
        }
        return null;
    }

    static final class ProjectDownload extends HttpServlet {
        private final IgnitionGateway gateway;

        ProjectDownload(IgnitionGateway gateway) {
            this.gateway = gateway;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] parts = req.getPathInfo() == null ? new String[0] : req.getPathInfo().substring(1).split("/");
            int scope = parts.length != 2 ? 0 : (parts[0].contains("G") ? 1 : 0) | (parts[0].contains("D") ? 2 : 0) | (parts[0].contains("C") ? 4 : 0);
            RuntimeResourceCollection project = scope == 0 ? null
                : gateway.getProjectManager().find(parts[1], scope).flatMap(RuntimeResourceCollection::validate).orElse(null);
            if (project == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(ProjectEncoder.get().resourceCollectionToJson(project).getBytes(StandardCharsets.UTF_8));
            }
            CRC32 crc = new CRC32();
            crc.update(bytes.toByteArray());
            resp.setContentLength(bytes.size());
            resp.setHeader("ProjectChecksum", Long.toString(crc.getValue()));
            bytes.writeTo(resp.getOutputStream());
        }
    }
}
