// Stand-in for the host platform: thrown when a resource to change does not exist.
package com.garvozo.ignition.designer.project;

public class ResourceNotFoundException extends Exception {

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
