// Stand-in for the host platform: builds a project resource.
package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectResourceBuilder {
    String projectName;
    ResourcePath resourcePath;
    int applicationScope = 7;
    int version = 1;
    boolean folder;
    String documentation;
    final Map<String, String> attributes = new LinkedHashMap<>();
    final Map<String, byte[]> data = new LinkedHashMap<>();

    public ProjectResourceBuilder() {
    }

    ProjectResourceBuilder(ProjectResource r) {
        projectName = r.projectName;
        resourcePath = r.resourcePath;
        applicationScope = r.applicationScope;
        version = r.version;
        folder = r.folder;
        documentation = r.documentation;
        attributes.putAll(r.attributes);
        data.putAll(r.data);
    }

    public ProjectResourceBuilder setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public ProjectResourceBuilder setResourcePath(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
        return this;
    }

    /** Places the resource, named by the builder's path, in this folder. */
    public ProjectResourceBuilder setFolder(ResourcePath parentFolder) {
        String name = resourcePath == null ? null : resourcePath.getPath().getLastPathComponent();
        ResourceType type = parentFolder.getResourceType();
        this.resourcePath = name == null ? parentFolder : parentFolder.getChild(name);
        if (this.resourcePath.getResourceType() == null) {
            this.resourcePath = new ResourcePath(type, this.resourcePath.getPath());
        }
        return this;
    }

    public ProjectResourceBuilder setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }

    public ProjectResourceBuilder setApplicationScope(int applicationScope) {
        this.applicationScope = applicationScope;
        return this;
    }

    public ProjectResourceBuilder setVersion(int version) {
        this.version = version;
        return this;
    }

    public ProjectResourceBuilder setDocumentation(String documentation) {
        this.documentation = documentation;
        return this;
    }

    public ProjectResourceBuilder putData(byte[] bytes) {
        return putData(ProjectResource.DEFAULT_DATA_KEY, bytes);
    }

    public ProjectResourceBuilder putData(String key, byte[] bytes) {
        data.put(key, bytes == null ? new byte[0] : bytes.clone());
        return this;
    }

    public ProjectResourceBuilder clearData() {
        data.clear();
        return this;
    }

    public ProjectResourceBuilder putAttribute(String name, JsonElement value) {
        attributes.put(name, value.toString());
        return this;
    }

    public ProjectResourceBuilder putAttribute(String name, String value) {
        return putAttribute(name, new JsonPrimitive(value));
    }

    public ProjectResourceBuilder putAttribute(String name, boolean value) {
        return putAttribute(name, new JsonPrimitive(value));
    }

    public ProjectResourceBuilder putAttribute(String name, Number value) {
        return putAttribute(name, new JsonPrimitive(value));
    }

    public ProjectResourceBuilder removeAttribute(String name) {
        attributes.remove(name);
        return this;
    }

    public ProjectResource build() {
        if (resourcePath == null) {
            throw new IllegalStateException("A resource needs a path.");
        }
        return new ProjectResource(this);
    }
}
