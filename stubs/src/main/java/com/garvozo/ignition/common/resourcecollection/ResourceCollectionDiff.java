// Stand-in for the host platform: the changes that bring a resource collection from one state to
// another.
package com.garvozo.ignition.common.resourcecollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResourceCollectionDiff implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String collectionName;
    private final List<ChangeOperation> changeOperations;

    public ResourceCollectionDiff(String collectionName, List<? extends ChangeOperation> changeOperations) {
        this.collectionName = collectionName;
        this.changeOperations = Collections.unmodifiableList(new ArrayList<>(changeOperations));
    }

    public String getCollectionName() {
        return collectionName;
    }

    public List<ChangeOperation> getChangeOperations() {
        return changeOperations;
    }

    /** A diff from a known snapshot to the current state; it may report that folders changed. */
    public static class AbsoluteDiff extends ResourceCollectionDiff {
        private static final long serialVersionUID = 1L;
        private final boolean hierarchyChanged;

        public AbsoluteDiff(String collectionName, List<? extends ChangeOperation> changeOperations,
                            boolean hierarchyChanged) {
            super(collectionName, changeOperations);
            this.hierarchyChanged = hierarchyChanged;
        }

        public boolean isHierarchyChanged() {
            return hierarchyChanged;
        }
    }
}
