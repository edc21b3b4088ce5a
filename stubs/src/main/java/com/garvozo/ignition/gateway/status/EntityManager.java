// Stand-in for the host platform: the entities of the gateway's status pages.
package com.garvozo.ignition.gateway.status;

public class EntityManager {
    private final Entity statusEntity = new Entity("Status");

    /** The root of the status page's entities. */
    public Entity getStatusEntity() {
        return statusEntity;
    }
}
