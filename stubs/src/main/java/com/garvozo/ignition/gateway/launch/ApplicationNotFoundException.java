// Stand-in for the host platform: a launcher asked for an application (project) the gateway can't launch.
package com.garvozo.ignition.gateway.launch;

public class ApplicationNotFoundException extends Exception {
    public ApplicationNotFoundException() {
        super("Application not found");
    }

    public ApplicationNotFoundException(String message) {
        super(message);
    }
}
