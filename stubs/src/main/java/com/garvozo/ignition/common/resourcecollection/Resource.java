// Stand-in for the host platform: a resource of a resource collection: its type, path and data.
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.ImmutableBytes;

import java.util.Optional;

public class Resource {
    public static final String DEFAULT_DATA_KEY = "data.bin";

    private final ResourceType resourceType;
    private final String name;
    private final ImmutableBytes data;

    public Resource(ResourceType resourceType, String name, byte[] data) {
        this.resourceType = resourceType;
        this.name = name;
        this.data = data == null ? null : new ImmutableBytes(data);
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getResourceName() {
        return name;
    }

    /** The resource's default data, if it has any. */
    public Optional<ImmutableBytes> getData() {
        return Optional.ofNullable(data);
    }
}
