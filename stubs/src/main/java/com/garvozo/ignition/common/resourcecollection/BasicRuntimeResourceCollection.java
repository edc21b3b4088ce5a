// Stand-in for the host platform: a resource collection (a project) held in memory: its name,
// manifest and resources.
package com.garvozo.ignition.common.resourcecollection;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BasicRuntimeResourceCollection implements RuntimeResourceCollection {
    private final String name;
    private final ResourceCollectionManifest manifest;
    private final List<Resource> resources;

    public BasicRuntimeResourceCollection(String name, ResourceCollectionManifest manifest, Collection<Resource> resources) {
        this.name = name;
        this.manifest = manifest;
        this.resources = new java.util.concurrent.CopyOnWriteArrayList<>(resources);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ResourceCollectionManifest getManifest() {
        return manifest;
    }

    @Override
    public Collection<Resource> getResources() {
        return resources;
    }

    /** The snapshot of this collection: a checksum per resource path. */
    @Override
    public List<Snapshot> getSnapshots() {
        java.util.Map<String, Long> sigs = new java.util.LinkedHashMap<>();
        for (Resource r : resources) {
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(("v" + r.getVersion() + ";f" + r.isFolder() + ";s" + r.getApplicationScope() + ";" + r.getAttributesJson())
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            for (String key : new java.util.TreeSet<>(r.getDataKeys())) {
                crc.update(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                crc.update(r.getData(key).get().getBytes());
            }
            ResourcePath p = r.getResourcePath();
            sigs.put(p.getResourceType().getModuleId() + "/" + p.getResourceType().getTypeId() + "/" + p.getFolderPath(),
                crc.getValue());
        }
        return List.of(new Snapshot(name, sigs));
    }

    /** Applies the diffs' changes in order: created and modified resources replace those at their path. */
    @Override
    public synchronized void applyChange(List<? extends ResourceCollectionDiff> diffs) {
        for (ResourceCollectionDiff d : diffs) {
            for (ChangeOperation op : d.getChangeOperations()) {
                Resource r = ChangeOperation.getResourceFromChange(op);
                ResourceId id = ChangeOperation.getResourceIdFromChange(op);
                resources.removeIf(x -> id != null && x.getResourcePath().equals(id.getResourcePath()));
                if (r != null) {
                    resources.add(r);
                }
            }
        }
    }

    /** Valid: it has a name, and no two resources share a path. */
    @Override
    public RuntimeResourceCollection validateOrThrow() throws ResourceCollectionInvalidException {
        if (name == null || name.isBlank()) {
            throw new ResourceCollectionInvalidException("The collection has no name");
        }
        Set<ResourcePath> seen = new HashSet<>();
        for (Resource r : resources) {
            if (!seen.add(r.getResourcePath())) {
                throw new ResourceCollectionInvalidException(
                    String.format("Collection '%s' holds two resources at %s", name, r.getResourcePath()));
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return "ResourceCollection[" + name + ", " + resources.size() + " resources]";
    }
}
