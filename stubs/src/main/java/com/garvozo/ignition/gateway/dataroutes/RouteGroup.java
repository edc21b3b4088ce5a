// Stand-in for the host platform: a module's web routes, mounted under one path (the gateway
// mounts a module's group at /data/{alias}). It keeps each route with its method, access control,
// handler and renderer, and serves the requests made to them. A route that requires a permission
// is made by a user of the gateway's user source "default" (HTTP Basic), who holds every permission.
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class RouteGroup {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.RouteGroup");

    private final GatewayContext context;
    private final String mountPath;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<String, String> openApiGroups = new LinkedHashMap<>();

    /** @param mountPath the path the routes are under, such as "/data/vision" */
    public RouteGroup(GatewayContext context, String mountPath) {
        this.context = context;
        this.mountPath = mountPath.endsWith("/") ? mountPath.substring(0, mountPath.length() - 1) : mountPath;
    }

    public String getMountPath() {
        return mountPath;
    }

    public RouteBuilder newRoute(String path) {
        return new RouteBuilder(path);
    }

    /** Names an API group (for the API description) by its tag. */
    public synchronized void addOpenApiGroup(String name, String tag) {
        openApiGroups.put(tag, name);
    }

    public synchronized Map<String, String> getOpenApiGroups() {
        return Map.copyOf(openApiGroups);
    }

    public List<Route> getRoutes() {
        return List.copyOf(routes);
    }

    /**
     * Serves the request if its path is one of the routes': 405 when no route of the path takes the
     * method.
     *
     * @return false when the path is not under the mount path or no route has it
     */
    public boolean handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String uri = request.getRequestURI().substring(request.getContextPath().length());
        if (!uri.equals(mountPath) && !uri.startsWith(mountPath + "/")) {
            return false;
        }
        String[] segments = split(uri.substring(mountPath.length()));
        boolean pathMatched = false;
        for (Route route : routes) {
            Optional<Map<String, String>> params = route.match(segments);
            if (params.isEmpty()) {
                continue;
            }
            pathMatched = true;
            if (route.method.name().equalsIgnoreCase(request.getMethod())) {
                route.serve(new RequestContext(context, route.requiredPermission == null ? request : withUser(request), params.get()), response);
                return true;
            }
        }
        if (pathMatched) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
        return pathMatched;
    }

    /**
     * The request as made by the user of the user source "default" whose name and password its HTTP
     * Basic authorization gives (getRemoteUser); as it is when they don't authenticate.
     */
    private HttpServletRequest withUser(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        UserSourceProfile users = context.getUserSourceManager().getProfile("default");
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6) || users == null) {
            return request;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        try {
            AuthenticatedUser user = credentials.length < 2 ? null : users.authenticate(new SimpleAuthChallenge(credentials[0], credentials[1]));
            return user == null ? request : new HttpServletRequestWrapper(request) {
                @Override
                public String getRemoteUser() {
                    return user.getUsername();
                }
            };
        } catch (Exception e) {
            LOG.warn("Unable to authenticate " + credentials[0], e);
            return request;
        }
    }

    private static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                parts.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return parts.toArray(new String[0]);
    }

    /** A mounted route. */
    public final class Route {
        private final String path;
        private final String[] pattern;
        private final HttpMethod method;
        private final String contentType;
        private final RouteHandler handler;
        private final boolean itemList;
        private final ResponseRenderer renderer;
        private final Gson itemSerializer;
        private final List<String> searchFields;
        private final AccessControlStrategy accessControl;
        private final PermissionType requiredPermission;
        private final boolean nocache;
        private final Semaphore concurrency;
        private final long concurrencyTimeoutMs;
        private final OpenApi openApi;
        private final String metadataMetrics;
        private final JsonObject itemSchema;

        private Route(RouteBuilder b) {
            path = b.path;
            pattern = split(b.path);
            method = b.method;
            contentType = b.type;
            handler = b.handler;
            itemList = b.itemList;
            renderer = b.renderer;
            itemSerializer = b.itemSerializer;
            searchFields = b.searchFields;
            accessControl = b.accessControl;
            requiredPermission = b.requiredPermission;
            nocache = b.nocache;
            concurrency = b.maxConcurrent > 0 ? new Semaphore(b.maxConcurrent) : null;
            concurrencyTimeoutMs = b.concurrencyTimeoutMs;
            openApi = b.openApi;
            metadataMetrics = b.metadataMetrics;
            itemSchema = b.itemSchema;
        }

        public String getPath() {
            return path;
        }

        public HttpMethod getMethod() {
            return method;
        }

        public PermissionType getRequiredPermission() {
            return requiredPermission;
        }

        public OpenApi getOpenApi() {
            return openApi;
        }

        public JsonObject getItemSchema() {
            return itemSchema;
        }

        public String getMetadataMetrics() {
            return metadataMetrics;
        }

        Optional<Map<String, String>> match(String[] segments) {
            if (segments.length != pattern.length) {
                return Optional.empty();
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith(":")) {
                    params.put(pattern[i].substring(1), segments[i]);
                } else if (!pattern[i].equals(segments[i])) {
                    return Optional.empty();
                }
            }
            return Optional.of(params);
        }

        void serve(RequestContext request, HttpServletResponse response) throws IOException {
            // a gateway user holds every permission
            if (requiredPermission != null && request.getRequest().getRemoteUser() == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"gateway\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            RouteAccess access = accessControl == null ? RouteAccess.GRANTED : accessControl.canAccess(request);
            if (access != RouteAccess.GRANTED) {
                response.sendError(access == RouteAccess.UNAUTHORIZED ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            if (nocache) {
                response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                response.setHeader("Expires", "0");
            }
            if (concurrency != null) {
                try {
                    if (!concurrency.tryAcquire(concurrencyTimeoutMs, TimeUnit.MILLISECONDS)) {
                        response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Too many concurrent requests");
                        return;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    return;
                }
            }
            try {
                if (contentType != null) {
                    response.setContentType(contentType);
                }
                Object result = handler.handle(request, response);
                if (result == null || response.isCommitted()) {
                    return;
                }
                String text;
                if (itemList) {
                    text = renderItems((Collection<?>) result, request);
                    response.setContentType("application/json");
                } else if (renderer != null) {
                    text = renderer.render(result);
                } else {
                    text = String.valueOf(result);
                }
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.write(text);
                out.flush();
            } catch (Exception e) {
                LOG.warn("Error serving " + request.getRequest().getMethod() + " " + mountPath + path, e);
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                }
            } finally {
                if (concurrency != null) {
                    concurrency.release();
                }
            }
        }

        /**
         * {"items": [...], "metadata": {"total": n, "matching": m}}; the "filter" parameter keeps
         * the items one of whose search fields contains it (case ignored).
         */
        private String renderItems(Collection<?> items, RequestContext request) {
            String filter = request.getRequest().getParameter("filter");
            JsonArray array = new JsonArray();
            for (Object item : items) {
                JsonElement e = itemSerializer.toJsonTree(item);
                if (filter == null || filter.isBlank() || matches(e, filter.toLowerCase(Locale.ROOT))) {
                    array.add(e);
                }
            }
            JsonObject metadata = new JsonObject();
            metadata.addProperty("total", items.size());
            metadata.addProperty("matching", array.size());
            JsonObject o = new JsonObject();
            o.add("items", array);
            o.add("metadata", metadata);
            return itemSerializer.toJson(o);
        }

        private boolean matches(JsonElement item, String filter) {
            if (!item.isJsonObject()) {
                return false;
            }
            JsonObject o = item.getAsJsonObject();
            for (String field : searchFields) {
                JsonElement v = o.get(field);
                if (v != null && !v.isJsonNull() && v.isJsonPrimitive() && v.getAsString().toLowerCase(Locale.ROOT).contains(filter)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Builds a route; mount() adds it to the group. */
    public final class RouteBuilder {
        private final String path;
        private HttpMethod method = HttpMethod.GET;
        private String type;
        private RouteHandler handler;
        private boolean itemList;
        private ResponseRenderer renderer;
        private Gson itemSerializer;
        private List<String> searchFields = List.of();
        private AccessControlStrategy accessControl;
        private PermissionType requiredPermission;
        private boolean nocache;
        private int maxConcurrent;
        private long concurrencyTimeoutMs;
        private OpenApi openApi;
        private String metadataMetrics;
        private JsonObject itemSchema;

        private RouteBuilder(String path) {
            this.path = path;
        }

        public RouteBuilder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        /** The content type of the response. */
        public RouteBuilder type(String type) {
            this.type = type;
            return this;
        }

        public RouteBuilder handler(RouteHandler handler) {
            this.handler = handler;
            this.itemList = false;
            return this;
        }

        /** A handler that returns a collection of items, written with the item serializer. */
        public RouteBuilder itemListHandler(RouteHandler handler) {
            this.handler = handler;
            this.itemList = true;
            return this;
        }

        public RouteBuilder itemSerializer(Gson gson) {
            this.itemSerializer = gson;
            return this;
        }

        public RouteBuilder searchFields(String... fields) {
            this.searchFields = List.of(fields);
            return this;
        }

        public RouteBuilder metadataMetrics(String metricName) {
            this.metadataMetrics = metricName;
            return this;
        }

        public RouteBuilder itemSchema(JsonObject schema) {
            this.itemSchema = schema;
            return this;
        }

        public RouteBuilder renderer(ResponseRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public RouteBuilder accessControl(AccessControlStrategy accessControl) {
            this.accessControl = accessControl;
            return this;
        }

        public RouteBuilder requirePermission(PermissionType permission) {
            this.requiredPermission = permission;
            return this;
        }

        /** Tells clients not to cache the response. */
        public RouteBuilder nocache() {
            this.nocache = true;
            return this;
        }

        /** At most maxConcurrent requests at a time; a request that waits longer than timeoutMs gets 503. */
        public RouteBuilder concurrency(int maxConcurrent, int timeoutMs) {
            this.maxConcurrent = maxConcurrent;
            this.concurrencyTimeoutMs = timeoutMs;
            return this;
        }

        public RouteBuilder openApi(Consumer<OpenApi> configure) {
            OpenApi api = new OpenApi();
            configure.accept(api);
            this.openApi = api;
            return this;
        }

        public Route mount() {
            if (handler == null) {
                throw new IllegalStateException("Route " + path + " has no handler");
            }
            if (itemList && itemSerializer == null) {
                throw new IllegalStateException("Route " + path + " has no item serializer");
            }
            Route route = new Route(this);
            routes.add(route);
            return route;
        }
    }

    /** The API description of a route. */
    public static final class OpenApi {
        private final List<String> tags = new ArrayList<>();
        private String summary;
        private String description;
        private final Map<String, String> pathParameters = new LinkedHashMap<>();
        private final Map<Integer, String> responses = new LinkedHashMap<>();

        public OpenApi tag(String tag) {
            tags.add(tag);
            return this;
        }

        public OpenApi summary(String summary) {
            this.summary = summary;
            return this;
        }

        public OpenApi description(String description) {
            this.description = description;
            return this;
        }

        public OpenApi pathParameter(String name, String description, JsonType type) {
            pathParameters.put(name, description + " (" + type.schemaName() + ")");
            return this;
        }

        public OpenApi response(int status, String description) {
            responses.put(status, description);
            return this;
        }

        public OpenApi response(int status, String description, String contentType, JsonObject schema) {
            responses.put(status, description + " [" + contentType + "] " + schema);
            return this;
        }

        public List<String> getTags() {
            return List.copyOf(tags);
        }

        public String getSummary() {
            return summary;
        }

        public String getDescription() {
            return description;
        }

        public Map<String, String> getPathParameters() {
            return Map.copyOf(pathParameters);
        }

        public Map<Integer, String> getResponses() {
            return Map.copyOf(responses);
        }
    }
}
