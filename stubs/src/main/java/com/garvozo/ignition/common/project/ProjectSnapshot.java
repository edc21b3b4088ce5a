// Stand-in for the host platform: the state of a project as a client holds it: the project name
// and a checksum per resource path; the gateway sends the changes since a snapshot.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String projectName;
    private final Map<String, Long> signatures;

    public ProjectSnapshot(String projectName, Map<String, Long> signatures) {
        this.projectName = projectName;
        this.signatures = Collections.unmodifiableMap(new LinkedHashMap<>(signatures));
    }

    /** "module/type/a/b" for a resource path. */
    public static String key(ResourcePath path) {
        return path.getResourceType().getModuleId() + "/" + path.getResourceType().getTypeId() + "/" + path.getFolderPath();
    }

    public String getProjectName() {
        return projectName;
    }

    /** Checksums by resource key (see {@link #key}). */
    public Map<String, Long> getSignatures() {
        return signatures;
    }

    /** Writes and reads a snapshot as {"name": ..., "signatures": {key: checksum}}. */
    public static class GsonAdapter implements JsonSerializer<ProjectSnapshot>, JsonDeserializer<ProjectSnapshot> {
        @Override
        public JsonElement serialize(ProjectSnapshot src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            o.addProperty("name", src.projectName);
            JsonObject sigs = new JsonObject();
            src.signatures.forEach(sigs::addProperty);
            o.add("signatures", sigs);
            return o;
        }

        @Override
        public ProjectSnapshot deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject o = json.getAsJsonObject();
            Map<String, Long> sigs = new LinkedHashMap<>();
            o.getAsJsonObject("signatures").entrySet().forEach(e -> sigs.put(e.getKey(), e.getValue().getAsLong()));
            return new ProjectSnapshot(o.get("name").getAsString(), sigs);
        }
    }
}
