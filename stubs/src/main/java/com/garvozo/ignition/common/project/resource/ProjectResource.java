// Stand-in for the host platform: a project resource (older API): its path, scope, version,
// folder flag, JSON attributes and named data files. The default data key is "data.bin".
package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ProjectResource implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_DATA_KEY = "data.bin";

    final String projectName;
    final ResourcePath resourcePath;
    final int applicationScope;
    final int version;
    final boolean folder;
    final String documentation;
    /** Attribute values as JSON text. */
    final Map<String, String> attributes;
    final Map<String, byte[]> data;

    ProjectResource(ProjectResourceBuilder b) {
        this.projectName = b.projectName;
        this.resourcePath = b.resourcePath;
        this.applicationScope = b.applicationScope;
        this.version = b.version;
        this.folder = b.folder;
        this.documentation = b.documentation;
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(b.attributes));
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(b.data));
    }

    public static ProjectResourceBuilder newBuilder() {
        return new ProjectResourceBuilder();
    }

    /** A builder holding this resource's values. */
    public ProjectResourceBuilder toBuilder() {
        return new ProjectResourceBuilder(this);
    }

    public String getProjectName() {
        return projectName;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public ProjectResourceId getResourceId() {
        return new ProjectResourceId(projectName, resourcePath);
    }

    /** The resource's type (in the older form, like the path). */
    public com.garvozo.ignition.common.project.resource.ResourceType getResourceType() {
        ResourceType t = resourcePath.getResourceType();
        return t instanceof com.garvozo.ignition.common.project.resource.ResourceType p ? p
            : new com.garvozo.ignition.common.project.resource.ResourceType(t.getModuleId(), t.getTypeId());
    }

    public String getResourceName() {
        return resourcePath.getName();
    }

    public String getFolderPath() {
        return resourcePath.getFolderPath();
    }

    public int getApplicationScope() {
        return applicationScope;
    }

    public int getVersion() {
        return version;
    }

    public boolean isFolder() {
        return folder;
    }

    /** Whether the resource may not be changed here (its "restricted" attribute). */
    public boolean isRestricted() {
        return getAttribute("restricted").map(JsonElement::getAsBoolean).orElse(false);
    }

    public String getDocumentation() {
        return documentation;
    }

    public Optional<JsonElement> getAttribute(String name) {
        String json = attributes.get(name);
        return json == null ? Optional.empty() : Optional.of(JsonParser.parseString(json));
    }

    public Map<String, JsonElement> getAttributes() {
        Map<String, JsonElement> m = new LinkedHashMap<>();
        attributes.forEach((k, v) -> m.put(k, JsonParser.parseString(v)));
        return m;
    }

    /** The data under the default key, or null. */
    public byte[] getData() {
        return getData(DEFAULT_DATA_KEY);
    }

    /** The data under the key, or null. */
    public byte[] getData(String key) {
        byte[] d = data.get(key);
        return d == null ? null : d.clone();
    }

    public Set<String> getDataKeys() {
        return data.keySet();
    }

    /** The same resource in the newer API's form. */
    public com.garvozo.ignition.common.resourcecollection.Resource toResource() {
        return new com.garvozo.ignition.common.resourcecollection.Resource(projectName, resourcePath, applicationScope,
            version, folder, attributes, data);
    }

    @Override
    public String toString() {
        return "ProjectResource[" + resourcePath + ", v" + version + (folder ? ", folder" : "") + "]";
    }
}
