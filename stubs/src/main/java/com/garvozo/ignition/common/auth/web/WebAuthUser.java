// Stand-in for the host platform: a user as an identity provider answered for it: user name, roles
// and the identity token the provider issued.
package com.garvozo.ignition.common.auth.web;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WebAuthUser {
    private final String userName;
    private final List<String> roles;
    private final String idToken;

    public WebAuthUser(String userName, List<String> roles, String idToken) {
        this.userName = userName;
        this.roles = List.copyOf(roles);
        this.idToken = idToken;
    }

    public String getUserName() {
        return userName;
    }

    public List<String> getRoles() {
        return roles;
    }

    /** The identity token, or null. */
    public String getIdToken() {
        return idToken;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WebAuthUser u && Objects.equals(userName, u.userName) && roles.equals(u.roles)
            && Objects.equals(idToken, u.idToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userName, roles, idToken);
    }

    /** Writes the user; the identity token only when the adapter is made to include it. */
    public static class GsonAdapter implements JsonSerializer<WebAuthUser>, JsonDeserializer<WebAuthUser> {
        private final boolean includeToken;

        public GsonAdapter(boolean includeToken) {
            this.includeToken = includeToken;
        }

        @Override
        public JsonElement serialize(WebAuthUser src, Type t, JsonSerializationContext c) {
            JsonObject o = new JsonObject();
            o.addProperty("userName", src.userName);
            o.add("roles", c.serialize(src.roles));
            if (includeToken && src.idToken != null) {
                o.addProperty("idToken", src.idToken);
            }
            return o;
        }

        @Override
        public WebAuthUser deserialize(JsonElement json, Type t, JsonDeserializationContext c) {
            JsonObject o = json.getAsJsonObject();
            List<String> roles = new ArrayList<>();
            if (o.has("roles")) {
                o.getAsJsonArray("roles").forEach(e -> roles.add(e.getAsString()));
            }
            return new WebAuthUser(o.get("userName").getAsString(), roles,
                o.has("idToken") ? o.get("idToken").getAsString() : null);
        }
    }
}
