// Stand-in for the host platform: resource collection invalid exception (common.resourcecollection).
package com.garvozo.ignition.common.resourcecollection;

public class ResourceCollectionInvalidException extends Exception {
    public ResourceCollectionInvalidException(String message) {
        super(message);
    }
}
