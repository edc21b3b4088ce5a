// Stand-in for the host platform: constants shared by gateway and clients.
package com.garvozo.ignition.common.gateway;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;

public interface GatewayConstants {
    /**
     * The platform's shared Gson instance. An AuthChallenge is read from {"username": ...,
     * "password": ...} as a SimpleAuthChallenge, or from a challenge's own form (AuthChallenge.toJSON).
     */
    public static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(AuthChallenge.class, (JsonDeserializer<AuthChallenge>) (json, type, context) -> {
            JsonObject o = json.getAsJsonObject();
            if (o.has("values")) {
                JsonObject v = o.getAsJsonObject("values");
                return new SimpleAuthChallenge(v.has("Username") ? v.get("Username").getAsString() : null, v.has("PasswordEnc")
                    ? new String(java.util.Base64.getDecoder().decode(v.get("PasswordEnc").getAsString()), java.nio.charset.StandardCharsets.UTF_8)
                    : v.has("Password") ? v.get("Password").getAsString() : null);
            }
            return new SimpleAuthChallenge(
                o.has("username") && !o.get("username").isJsonNull() ? o.get("username").getAsString() : null,
                o.has("password") && !o.get("password").isJsonNull() ? o.get("password").getAsString() : null);
        })
        .create();
}
