// Stand-in for the host platform: a resource of a resource collection: its type, path and data.
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.ImmutableBytes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class Resource {
    public static final String DEFAULT_DATA_KEY = "data.bin";

    private final ResourceType resourceType;
    private final String name;
    private final ImmutableBytes data;
    private final String collectionName;
    private final ResourcePath resourcePath;
    private final int applicationScope;
    private final int version;
    private final boolean folder;
    /** Attribute values as JSON text. */
    private final Map<String, String> attributes;
    private final Map<String, ImmutableBytes> files;

    public Resource(ResourceType resourceType, String name, byte[] data) {
        this.resourceType = resourceType;
        this.name = name;
        this.data = data == null ? null : new ImmutableBytes(data);
        this.collectionName = null;
        this.resourcePath = resourceType.subPath(name);
        this.applicationScope = 7;
        this.version = 1;
        this.folder = false;
        this.attributes = Collections.emptyMap();
        this.files = data == null ? Collections.emptyMap() : Collections.singletonMap(DEFAULT_DATA_KEY, this.data);
    }

    /** A resource with all its parts; attribute values are JSON text. */
    public Resource(String collectionName, ResourcePath resourcePath, int applicationScope, int version, boolean folder,
                    Map<String, String> attributes, Map<String, byte[]> files) {
        this.collectionName = collectionName;
        this.resourcePath = resourcePath;
        this.resourceType = resourcePath.getResourceType();
        this.name = resourcePath.getName();
        this.applicationScope = applicationScope;
        this.version = version;
        this.folder = folder;
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        Map<String, ImmutableBytes> f = new LinkedHashMap<>();
        files.forEach((k, v) -> f.put(k, new ImmutableBytes(v)));
        this.files = Collections.unmodifiableMap(f);
        this.data = f.get(DEFAULT_DATA_KEY);
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    /** The id (in the older API's form, which is also a ResourceId). */
    public com.garvozo.ignition.common.project.resource.ProjectResourceId getResourceId() {
        com.garvozo.ignition.common.project.resource.ResourcePath p =
            resourcePath instanceof com.garvozo.ignition.common.project.resource.ResourcePath rp ? rp
                : new com.garvozo.ignition.common.project.resource.ResourcePath(resourcePath.getResourceType(), resourcePath.getPath());
        return new com.garvozo.ignition.common.project.resource.ProjectResourceId(collectionName, p);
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

    /** Attribute values as JSON text. */
    public Map<String, String> getAttributesJson() {
        return attributes;
    }

    public Optional<ImmutableBytes> getData(String key) {
        return Optional.ofNullable(files.get(key));
    }

    public Set<String> getDataKeys() {
        return files.keySet();
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getResourceName() {
        return name;
    }

    /** Whether the resource is the one resource of its type (it sits at the type's root). */
    public boolean isSingletonResource() {
        return !folder && resourcePath.getPath().getPathLength() == 0;
    }

    /** The resource's default data, if it has any. */
    public Optional<ImmutableBytes> getData() {
        return Optional.ofNullable(data);
    }
}
