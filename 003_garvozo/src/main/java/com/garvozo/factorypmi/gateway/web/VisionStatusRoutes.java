/*
 * Exposes the gateway's Vision client sessions over HTTP as a searchable list, a single-session
 * lookup and a terminate action. Each handler reads sessions from the session manager in the
 * request's gateway context. It converts them into the ClientSession record, which captures
 * attributes, timings and memory figures at the moment of the call. The two single-session routes
 * share findClientSessionByPublicId, which matches the id path parameter against non-designer
 * sessions and yields null so the caller can reply 404. The handlers are private and are reached
 * only through the routes that mount registers.
 */
package com.garvozo.factorypmi.gateway.web;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.tags.subscriptions.ClientSessionSubscriptionManager;
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;
import com.garvozo.metro.utils.StringUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class VisionStatusRoutes {

    /**
     * Shared tag that places all three routes in the same OpenAPI group registered in mount.
     */
    private static final String TAG = "vision-sessions";

    /**
     * Serializer used both for list items and for the detail response; the Timer and Snapshot
     * adapters let Dropwizard metric objects be written as JSON wherever they appear in output.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(Timer.class, new MetricTimerSerializer())
        .registerTypeAdapter(Snapshot.class, new MetricSnapshotSerializer())
        .create();

    /**
     * Schema generated from the ClientSession record's components, so adding or renaming a record
     * component changes the documented shape of both the list items and the GET response.
     */
    private static final JsonObject SESSION_INFO_SCHEMA = SchemaUtil.fromType(ClientSession.class);

    private VisionStatusRoutes() {}

    /**
     * GET and DELETE on /api/v1/client/:id share one path and are told apart only by HTTP method;
     * deleting needs WRITE permission where the two read routes need READ.
     */
    public static void mount(RouteGroup routes) {
        routes.addOpenApiGroup("Vision Module", TAG);

        // The search field names mirror ClientSession component names; uptime, lastcomm, timeout,
        // memory and tagCount are not listed.
        routes.newRoute("/api/v1/clients")
            .requirePermission(PermissionType.READ)
            .itemListHandler(VisionStatusRoutes::getClientSessions)
            .itemSerializer(GSON)
            .searchFields("id", "user", "project", "address", "timezone")
            .metadataMetrics("vision.requests")
            .itemSchema(SESSION_INFO_SCHEMA)
            .openApi(api -> api
                .tag(TAG)
                .summary("Client Sessions")
                .description("Lists active client sessions.")
            )
            .mount();

        routes.newRoute("/api/v1/client/:id")
            .requirePermission(PermissionType.READ)
            .method(HttpMethod.GET)
            .type("application/json")
            .handler(VisionStatusRoutes::getClientSessionDetails)
            .renderer(GSON::toJson)
            .openApi(api -> api
                .tag(TAG)
                .summary("Session Details")
                .description("Details of a specific client session.")
                .pathParameter("id", "The session ID.", JsonType.STRING)
                .response(200, "Session details", "application/json", SESSION_INFO_SCHEMA)
            )
            .mount();

        routes.newRoute("/api/v1/client/:id")
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.DELETE)
            .type("application/json")
            .handler(VisionStatusRoutes::terminateSession)
            .openApi(api -> api
                .tag(TAG)
                .summary("Terminate Session")
                .description("Terminate a specific client session.")
                .pathParameter("id", "The public ID of the session.", JsonType.STRING)
                .response(200, "Session terminated", "application/json", SchemaUtil.builder()
                    .type(JsonType.OBJECT)
                    .property("message", JsonType.STRING)
                    .build())
                .response(404, "The Vision client session was not found")
                .response(401, "The user is not authorized to terminate the session.")
            )
            .mount();
    }

    /**
     * Queues a remote-terminate push notification on the matched session, attributed to the
     * requesting actor, then sets that session's max inactive interval to zero. When no session
     * matches, it sends 404 and returns null once the error has been sent.
     */
    private static JsonObject terminateSession(RequestContext request, HttpServletResponse response) throws IOException {
        ClientReqSession session = findClientSessionByPublicId(request);
        if (session != null) {
            String userName = request.getActor();
            session.addNotification(
                "com.garvozo.vision",
                "remote-terminate",
                userName,
                PushNotificationSerializer.asString());
            session.setMaxInactiveInterval(0);
            JsonObject object = new JsonObject();
            object.addProperty("message", "Terminate command sent");
            return object;
        }
        response.sendError(404);
        return null;
    }

    /**
     * Builds a fresh snapshot on every request, so uptime and lastcomm reflect the time of this
     * call rather than any cached value.
     */
    private static @NonNull List<ClientSession> getClientSessions(RequestContext request, HttpServletResponse response) {
        GatewaySessionManager sessionManager = request.getGatewayContext().getGatewaySessionManager();
        return sessionManager.findSessions(4)
            .stream()
            .map(ClientSession::new)
            .toList();
    }

    /**
     * Returns the record as Object for the GSON renderer; a blank id, or one that matches no
     * client session, produces a 404 instead.
     */
    private static Object getClientSessionDetails(RequestContext req, HttpServletResponse res) throws IOException {
        ClientReqSession session = findClientSessionByPublicId(req);
        if (session == null) {
            res.sendError(404);
            return null;
        }
        return new ClientSession(session);
    }

    /**
     * Scans every gateway session linearly. Designer sessions are skipped even when their public
     * id matches, and the first non-designer match is returned. A blank id returns null before the
     * session manager is consulted.
     */
    private static @Nullable ClientReqSession findClientSessionByPublicId(RequestContext request) {
        String id = request.getParameter("id");
        if (StringUtils.isBlank(id)) {
            return null;
        }
        GatewaySessionManager gatewaySessionManager = request.getGatewayContext().getGatewaySessionManager();
        for (var session : gatewaySessionManager.findSessions()) {
            if (session.isDesigner()) {
                continue;
            }

            if (id.equals(session.getPublicId())) {
                return session;
            }
        }
        return null;
    }

    /**
     * Point-in-time view of one client session; uptime and lastcomm are milliseconds elapsed since
     * creation and since last access, and timeout is copied unchanged from the session.
     */
    private record ClientSession(
        String id,
        String user,
        long uptime,
        long lastcomm,
        long timeout,
        Memory memory,
        String project,
        String address,
        String timezone,
        int tagCount
    ) {
        /**
         * Reads session attributes by key and casts them, so a key holding another type throws
         * ClassCastException. The memUsed attribute must hold a long array with at least two
         * elements for Memory to be built.
         */
        ClientSession(ClientReqSession session) {
            this(
                session.getPublicId(),
                (String) session.getAttribute("userName"),
                System.currentTimeMillis() - session.getCreationTime(),
                System.currentTimeMillis() - session.getLastAccessedTime(),
                session.getMaxInactiveInterval(),
                new Memory((long[]) session.getAttribute("memUsed")),
                (String) session.getAttribute("projectName"),
                formatAddress(session),
                formatTimezone(session),
                ClientSessionSubscriptionManager.getSubscribedPathCountForSession(session)
            );
        }

        private static String formatAddress(ClientReqSession session) {
            String host = (String) session.getAttribute("remoteHost");
            String addr = (String) session.getAttribute("remoteAddr");
            if (host == null) {
                return "null";
            }
            return host.equals(addr) ? host : host + " (" + addr + ")";
        }

        /**
         * Uses the raw offset, which excludes daylight saving, and returns null when no timezone
         * attribute is set. For example, Asia/Kolkata at 19,800,000 ms gives offset 5 and minutes
         * (19,800,000 − 18,000,000) / 60,000 = 30, so the output is the id left-justified to 18
         * characters followed by [GMT+5:30].
         */
        private static String formatTimezone(ClientReqSession session) {
            String timezone = null;
            TimeZone tz = (TimeZone) session.getAttribute("timezone");
            if (tz != null) {
                int offset = tz.getRawOffset() / 3_600_000;
                // Works on absolute values so the minutes stay positive west of GMT: −12,600,000
                // ms gives offset −3 and minutes (12,600,000 − 10,800,000) / 60,000 = 30, printed
                // as GMT-3:30.
                int minutes = (Math.abs(tz.getRawOffset()) - Math.abs(offset * 3_600_000)) / 60_000;
                timezone = String.format("%-18s [GMT%+d:%02d]", tz.getID(), offset, minutes);
            }
            return timezone;
        }
    }

    /**
     * Used and max memory taken from the session's memUsed array, element 0 then element 1.
     */
    private record Memory(long used, long max) {
        Memory(long[] arr) {
            this(arr[0], arr[1]);
        }
    }
}
