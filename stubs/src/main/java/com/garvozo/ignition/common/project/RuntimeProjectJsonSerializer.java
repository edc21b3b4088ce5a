// Stand-in for the host platform: writes and reads a runtime project as JSON, in the same form
// as the resourcecollection ProjectEncoder.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class RuntimeProjectJsonSerializer {

    public static String toJson(RuntimeProject project) {
        JsonObject o = new JsonObject();
        o.addProperty("name", project.getName());
        o.addProperty("title", project.getTitle());
        o.addProperty("description", project.getDescription());
        JsonArray arr = new JsonArray();
        for (ProjectResource r : project.getResources()) {
            JsonObject ro = new JsonObject();
            ro.addProperty("module", r.getResourceType().getModuleId());
            ro.addProperty("type", r.getResourceType().getTypeId());
            ro.addProperty("path", r.getFolderPath());
            ro.addProperty("scope", r.getApplicationScope());
            ro.addProperty("version", r.getVersion());
            ro.addProperty("folder", r.isFolder());
            if (r.getDocumentation() != null) {
                ro.addProperty("documentation", r.getDocumentation());
            }
            JsonObject attrs = new JsonObject();
            for (Map.Entry<String, JsonElement> e : r.getAttributes().entrySet()) {
                attrs.add(e.getKey(), e.getValue());
            }
            ro.add("attributes", attrs);
            JsonObject files = new JsonObject();
            for (String key : r.getDataKeys()) {
                files.addProperty(key, Base64.getEncoder().encodeToString(r.getData(key)));
            }
            ro.add("files", files);
            arr.add(ro);
        }
        o.add("resources", arr);
        return o.toString();
    }

    public static void toJsonStream(RuntimeProject project, OutputStream stream) throws IOException {
        Writer w = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        w.write(toJson(project));
        w.flush();
    }

    public static RuntimeProject fromJson(InputStream in) throws IOException {
        JsonObject o;
        try {
            o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Project JSON is not readable.", e);
        }
        String name = o.get("name").getAsString();
        RuntimeProject p = new RuntimeProject(name);
        p.setTitle(str(o, "title"));
        p.setDescription(str(o, "description"));
        for (JsonElement e : o.getAsJsonArray("resources")) {
            JsonObject ro = e.getAsJsonObject();
            ResourceType type = new ResourceType(ro.get("module").getAsString(), ro.get("type").getAsString());
            ProjectResourceBuilder b = ProjectResource.newBuilder()
                .setProjectName(name)
                .setResourcePath(new ResourcePath(type, ro.get("path").getAsString()))
                .setApplicationScope(ro.has("scope") ? ro.get("scope").getAsInt() : 7)
                .setVersion(ro.has("version") ? ro.get("version").getAsInt() : 1)
                .setFolder(ro.has("folder") && ro.get("folder").getAsBoolean())
                .setDocumentation(str(ro, "documentation"));
            if (ro.has("attributes")) {
                ro.getAsJsonObject("attributes").entrySet().forEach(a -> b.putAttribute(a.getKey(), a.getValue()));
            }
            if (ro.has("files")) {
                ro.getAsJsonObject("files").entrySet()
                    .forEach(f -> b.putData(f.getKey(), Base64.getDecoder().decode(f.getValue().getAsString())));
            }
            p.putResource(b.build());
        }
        return p;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
