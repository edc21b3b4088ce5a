// Stand-in for the host platform: a security level and the levels below it (a tree such as
// Authenticated/Roles/Operator).
package com.garvozo.ignition.common.auth.security.level;

import com.garvozo.ignition.common.gson.JsonArray;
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

public class SecurityLevelConfig {
    private final String name;
    private final List<SecurityLevelConfig> children;

    public SecurityLevelConfig(String name, List<SecurityLevelConfig> children) {
        this.name = name;
        this.children = List.copyOf(children);
    }

    public String getName() {
        return name;
    }

    public List<SecurityLevelConfig> getChildren() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SecurityLevelConfig s && Objects.equals(name, s.name) && children.equals(s.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, children);
    }

    /** Writes a level as {"name": ..., "children": [...]}. */
    public static class GsonAdapter implements JsonSerializer<SecurityLevelConfig>, JsonDeserializer<SecurityLevelConfig> {
        @Override
        public JsonElement serialize(SecurityLevelConfig src, Type t, JsonSerializationContext c) {
            JsonObject o = new JsonObject();
            o.addProperty("name", src.name);
            JsonArray children = new JsonArray();
            src.children.forEach(child -> children.add(serialize(child, t, c)));
            o.add("children", children);
            return o;
        }

        @Override
        public SecurityLevelConfig deserialize(JsonElement json, Type t, JsonDeserializationContext c) {
            JsonObject o = json.getAsJsonObject();
            List<SecurityLevelConfig> children = new ArrayList<>();
            if (o.has("children")) {
                o.getAsJsonArray("children").forEach(e -> children.add(deserialize(e, t, c)));
            }
            return new SecurityLevelConfig(o.get("name").getAsString(), children);
        }
    }
}
