// Stand-in for the host platform: writes and reads a resource collection (project) as JSON:
// {"name", "title", "description", "parent", "enabled", "inheritable", "resources": [{"module",
// "type", "path", "scope", "version", "folder", "attributes": {name: json}, "files": {key: base64}}]}.
package com.garvozo.ignition.common.resourcecollection.json;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.BasicRuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectEncoder {
    private static final ProjectEncoder INSTANCE = new ProjectEncoder();

    private final Gson gson = new GsonBuilder().create();

    public static ProjectEncoder get() {
        return INSTANCE;
    }

    public Gson getGson() {
        return gson;
    }

    public String resourceCollectionToJson(RuntimeResourceCollection collection) {
        JsonObject o = new JsonObject();
        o.addProperty("name", collection.getName());
        ResourceCollectionManifest m = collection.getManifest();
        if (m != null) {
            o.addProperty("title", m.title());
            o.addProperty("description", m.description());
            o.addProperty("parent", m.parent());
            o.addProperty("enabled", m.enabled());
            o.addProperty("inheritable", m.inheritable());
        }
        JsonArray arr = new JsonArray();
        for (Resource r : collection.getResources()) {
            arr.add(resourceToJson(r));
        }
        o.add("resources", arr);
        return gson.toJson(o);
    }

    public static JsonObject resourceToJson(Resource r) {
        JsonObject o = new JsonObject();
        o.addProperty("module", r.getResourceType().getModuleId());
        o.addProperty("type", r.getResourceType().getTypeId());
        o.addProperty("path", r.getFolderPath());
        o.addProperty("scope", r.getApplicationScope());
        o.addProperty("version", r.getVersion());
        o.addProperty("folder", r.isFolder());
        JsonObject attrs = new JsonObject();
        r.getAttributesJson().forEach((k, v) -> attrs.add(k, JsonParser.parseString(v)));
        o.add("attributes", attrs);
        JsonObject files = new JsonObject();
        for (String key : r.getDataKeys()) {
            files.addProperty(key, Base64.getEncoder().encodeToString(r.getData(key).get().getBytes()));
        }
        o.add("files", files);
        return o;
    }

    public static Resource resourceFromJson(String collectionName, JsonObject o) {
        ResourceType type = new ResourceType(o.get("module").getAsString(), o.get("type").getAsString());
        Map<String, String> attrs = new LinkedHashMap<>();
        if (o.has("attributes")) {
            o.getAsJsonObject("attributes").entrySet().forEach(e -> attrs.put(e.getKey(), e.getValue().toString()));
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (o.has("files")) {
            o.getAsJsonObject("files").entrySet()
                .forEach(e -> files.put(e.getKey(), Base64.getDecoder().decode(e.getValue().getAsString())));
        }
        return new Resource(collectionName, new ResourcePath(type, o.get("path").getAsString()),
            o.has("scope") ? o.get("scope").getAsInt() : 7, o.has("version") ? o.get("version").getAsInt() : 1,
            o.has("folder") && o.get("folder").getAsBoolean(), attrs, files);
    }

    public RuntimeResourceCollection resourceCollectionFromJson(InputStream in) throws IOException {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        String name = o.get("name").getAsString();
        ResourceCollectionManifest manifest = new ResourceCollectionManifest(str(o, "title"), str(o, "description"),
            str(o, "parent"), !o.has("enabled") || o.get("enabled").getAsBoolean(),
            o.has("inheritable") && o.get("inheritable").getAsBoolean());
        java.util.List<Resource> resources = new java.util.ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("resources")) {
            resources.add(resourceFromJson(name, e.getAsJsonObject()));
        }
        return new BasicRuntimeResourceCollection(name, manifest, resources);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
