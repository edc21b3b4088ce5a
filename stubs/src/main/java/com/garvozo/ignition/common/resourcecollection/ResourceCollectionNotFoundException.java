// Stand-in for the host platform: resource collection not found exception (common.resourcecollection).
package com.garvozo.ignition.common.resourcecollection;

public class ResourceCollectionNotFoundException extends Exception {
    /** @param name the name of the collection that was not found */
    public ResourceCollectionNotFoundException(String name) {
        super("Resource collection '" + name + "' not found");
    }
}
