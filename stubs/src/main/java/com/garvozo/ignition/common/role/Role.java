// Stand-in for the host platform: a role of a user source.
package com.garvozo.ignition.common.role;

public interface Role {
    String getProfileName();

    String getName();
}
