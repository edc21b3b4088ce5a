// Stand-in for the host platform: a role held in memory; roles of one profile with one name are equal.
package com.garvozo.ignition.common.role;

import java.io.Serializable;
import java.util.Objects;

public class BasicRole implements Role, Serializable {
    private static final long serialVersionUID = 1L;

    private final String profileName;
    private String name;

    public BasicRole(String profileName, String name) {
        this.profileName = profileName;
        this.name = name;
    }

    @Override
    public String getProfileName() {
        return profileName;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BasicRole r && Objects.equals(profileName, r.profileName) && Objects.equals(name, r.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(profileName, name);
    }

    @Override
    public String toString() {
        return profileName + ":" + name;
    }
}
