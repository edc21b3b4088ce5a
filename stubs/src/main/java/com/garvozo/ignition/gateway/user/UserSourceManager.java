// Stand-in for the host platform: the gateway's user source profiles, by name.
package com.garvozo.ignition.gateway.user;

public interface UserSourceManager {
    /** The profile of the name, or null when there is none. */
    UserSourceProfile getProfile(String name);
}
