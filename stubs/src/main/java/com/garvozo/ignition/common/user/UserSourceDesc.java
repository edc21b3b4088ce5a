// Stand-in for the host platform: the description of a user source: its name and what it lets be
// edited.
package com.garvozo.ignition.common.user;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

public class UserSourceDesc implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Set<UserSourceEditCapability> capabilities;

    public UserSourceDesc(String name, Set<UserSourceEditCapability> capabilities) {
        this.name = name;
        this.capabilities = capabilities == null || capabilities.isEmpty()
            ? EnumSet.noneOf(UserSourceEditCapability.class) : EnumSet.copyOf(capabilities);
    }

    public String getName() {
        return name;
    }

    public Set<UserSourceEditCapability> getCapabilities() {
        return EnumSet.copyOf(capabilities.isEmpty() ? EnumSet.noneOf(UserSourceEditCapability.class) : capabilities);
    }
}
