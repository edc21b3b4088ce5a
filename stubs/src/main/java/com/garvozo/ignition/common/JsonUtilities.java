// Stand-in for the host platform: reading members of JSON objects (common).
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Optional;

public class JsonUtilities {
    /** The boolean member of a JSON object, or the default when the member is missing or null. */
    public static boolean readBoolean(JsonElement json, String key, boolean defaultValue) {
        JsonElement e = member(json, key);
        return e == null ? defaultValue : e.getAsBoolean();
    }

    /** The array member of a JSON object, if there is one. */
    public static Optional<JsonArray> readArray(JsonElement json, String key) {
        JsonElement e = member(json, key);
        return e != null && e.isJsonArray() ? Optional.of(e.getAsJsonArray()) : Optional.empty();
    }

    private static JsonElement member(JsonElement json, String key) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        JsonElement e = json.getAsJsonObject().get(key);
        return e == null || e.isJsonNull() ? null : e;
    }

    /** A deep copy in which the members of every object are in key order (so equal JSON writes out the same). */
    public static JsonElement createDeterministicCopy(JsonElement json) {
        if (json == null || json.isJsonNull() || json.isJsonPrimitive()) {
            return json == null ? null : json.deepCopy();
        }
        if (json.isJsonArray()) {
            JsonArray ret = new JsonArray();
            for (JsonElement e : json.getAsJsonArray()) {
                ret.add(createDeterministicCopy(e));
            }
            return ret;
        }
        com.garvozo.ignition.common.gson.JsonObject ret = new com.garvozo.ignition.common.gson.JsonObject();
        new java.util.TreeMap<>(json.getAsJsonObject().asMap()).forEach((k, v) -> ret.add(k, createDeterministicCopy(v)));
        return ret;
    }

    /** Byte arrays in JSON as Base64 text. */
    public static class ByteArrayAdapter implements com.garvozo.ignition.common.gson.JsonSerializer<byte[]>,
        com.garvozo.ignition.common.gson.JsonDeserializer<byte[]> {
        @Override
        public JsonElement serialize(byte[] src, java.lang.reflect.Type type,
                                     com.garvozo.ignition.common.gson.JsonSerializationContext context) {
            return new com.garvozo.ignition.common.gson.JsonPrimitive(java.util.Base64.getEncoder().encodeToString(src));
        }

        @Override
        public byte[] deserialize(JsonElement json, java.lang.reflect.Type type,
                                  com.garvozo.ignition.common.gson.JsonDeserializationContext context) {
            return java.util.Base64.getDecoder().decode(json.getAsString());
        }
    }
}
