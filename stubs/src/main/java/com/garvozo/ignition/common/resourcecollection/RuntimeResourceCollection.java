// Stand-in for the host platform: a resource collection (project) as it runs: its manifest, its
// snapshots and the diffs it applies.
package com.garvozo.ignition.common.resourcecollection;

import java.util.List;

public interface RuntimeResourceCollection extends ResourceCollection {
    ResourceCollectionManifest getManifest();

    default String getTitle() {
        ResourceCollectionManifest m = getManifest();
        return m == null ? null : m.title();
    }

    default String getDescription() {
        ResourceCollectionManifest m = getManifest();
        return m == null ? null : m.description();
    }

    /** This collection if it is valid, else empty. */
    default java.util.Optional<RuntimeResourceCollection> validate() {
        try {
            return java.util.Optional.of(validateOrThrow());
        } catch (ResourceCollectionInvalidException e) {
            return java.util.Optional.empty();
        }
    }

    /** The snapshot of this collection (and of the collections it inherits from). */
    List<Snapshot> getSnapshots();

    /** Applies the diffs in order. */
    void applyChange(List<? extends ResourceCollectionDiff> diffs);

    /** This collection, when it is valid. */
    RuntimeResourceCollection validateOrThrow() throws ResourceCollectionInvalidException;
}
