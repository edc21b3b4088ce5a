// Stand-in for the host platform: builds a resource: its path, scope, version, folder flag,
// attributes (JSON text) and named data files.
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.project.resource.ProjectResource;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceBuilder {
    private String collectionName;
    private ResourcePath resourcePath;
    private int applicationScope = 7;
    private int version = 1;
    private boolean folder;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    public ResourceBuilder setCollectionName(String collectionName) {
        this.collectionName = collectionName;
        return this;
    }

    public ResourceBuilder setResourcePath(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
        return this;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public ResourceBuilder setApplicationScope(int applicationScope) {
        this.applicationScope = applicationScope;
        return this;
    }

    public ResourceBuilder setVersion(int version) {
        this.version = version;
        return this;
    }

    public ResourceBuilder setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }

    /** The data under the default key. */
    public ResourceBuilder putData(byte[] data) {
        return putData(Resource.DEFAULT_DATA_KEY, data);
    }

    public ResourceBuilder putData(String key, byte[] data) {
        files.put(key, data);
        return this;
    }

    public ResourceBuilder clearData() {
        files.clear();
        return this;
    }

    /** An attribute, its value given as JSON text. */
    public ResourceBuilder putAttribute(String name, String json) {
        attributes.put(name, json);
        return this;
    }

    /** Takes the scope, version, folder flag, attributes and data of the resource. */
    public ResourceBuilder copyFrom(ProjectResource resource) {
        applicationScope = resource.getApplicationScope();
        version = resource.getVersion();
        folder = resource.isFolder();
        attributes.clear();
        resource.getAttributes().forEach((k, v) -> attributes.put(k, v.toString()));
        files.clear();
        for (String key : resource.getDataKeys()) {
            files.put(key, resource.getData(key));
        }
        return this;
    }

    /** Takes the scope, version, folder flag, attributes and data of the resource. */
    public ResourceBuilder copyFrom(Resource resource) {
        applicationScope = resource.getApplicationScope();
        version = resource.getVersion();
        folder = resource.isFolder();
        attributes.clear();
        attributes.putAll(resource.getAttributesJson());
        files.clear();
        for (String key : resource.getDataKeys()) {
            resource.getData(key).ifPresent(d -> files.put(key, d.getBytes()));
        }
        return this;
    }

    public Resource build() {
        return new Resource(collectionName, resourcePath, applicationScope, version, folder, attributes, files);
    }
}
