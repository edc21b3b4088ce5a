// Stand-in for the host platform: a user that a user source has authenticated.
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

public interface AuthenticatedUser extends User {
    @SuppressWarnings({"unchecked", "rawtypes"})
    Property<java.util.Collection<String>> SecurityZones = new BasicProperty("SecurityZones", java.util.Collection.class);

    Date getAuthenticationTimestamp();

    /** Writes the user with its authentication time, and reads it back as a BasicAuthenticatedUser. */
    class GsonAdapter implements JsonSerializer<AuthenticatedUser>, JsonDeserializer<AuthenticatedUser> {
        @Override
        public JsonElement serialize(AuthenticatedUser src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = User.GsonAdapter.write(src, context);
            Date ts = src.getAuthenticationTimestamp();
            o.addProperty("authenticated", ts == null ? null : ts.getTime());
            return o;
        }

        @Override
        public AuthenticatedUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject o = json.getAsJsonObject();
            BasicUser user = User.GsonAdapter.read(o, context);
            Date ts = o.has("authenticated") && !o.get("authenticated").isJsonNull()
                ? new Date(o.get("authenticated").getAsLong()) : null;
            return new BasicAuthenticatedUser(user, ts);
        }
    }
}
