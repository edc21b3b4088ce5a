// Stand-in for the host platform: web routes that list a module's project auth tokens and revoke one.
package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import jakarta.servlet.http.HttpServletResponse;

public abstract class ProjectAuthTokenRoutes {
    protected abstract LoggerEx getLog();

    protected abstract AuthTokenManager<ProjectAuthTokenRecord, ?, ?> getAuthTokenManager();

    public void mount(RouteGroup routes) {
        routes.newRoute("/api/v1/auth-tokens")
            .requirePermission(PermissionType.READ)
            .type("application/json")
            .handler((req, res) -> {
                JsonArray items = new JsonArray();
                for (ProjectAuthTokenRecord r : getAuthTokenManager().getRecords()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", r.getId().value());
                    o.addProperty("project", r.getProject());
                    o.addProperty("created", r.getCreated().toString());
                    o.addProperty("touched", r.getTouched().toString());
                    if (r.getWebAuthUserContext() != null) {
                        r.getWebAuthUserContext().getUser().ifPresent(u -> o.addProperty("user", u.getUserName()));
                    }
                    items.add(o);
                }
                return items;
            })
            .renderer(GatewayConstants.GSON::toJson)
            .mount();

        routes.newRoute("/api/v1/auth-tokens/:id")
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.DELETE)
            .type("application/json")
            .handler((req, res) -> {
                String id = req.getParameter("id");
                var removed = getAuthTokenManager().remove(new AuthTokenRecord.Id(id));
                if (removed.isEmpty()) {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return null;
                }
                getLog().infof("Auth token %s of project %s revoked", id, removed.get().getProject());
                JsonObject o = new JsonObject();
                o.addProperty("message", "Auth token revoked");
                return o;
            })
            .renderer(GatewayConstants.GSON::toJson)
            .mount();
    }
}
