// Stand-in for the host platform: a permission requirement: a role within a security zone (empty
// strings for any).
package com.garvozo.ignition.common.user;

import java.io.Serializable;
import java.util.Objects;

public class ZoneRoleRequirement implements Serializable {
    private final String zone;
    private final String role;

    public ZoneRoleRequirement(String zone, String role) {
        this.zone = zone;
        this.role = role;
    }

    public String getZone() {
        return zone;
    }

    public String getRole() {
        return role;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZoneRoleRequirement && Objects.equals(zone, ((ZoneRoleRequirement) o).zone)
                && Objects.equals(role, ((ZoneRoleRequirement) o).role);
    }

    @Override
    public int hashCode() {
        return Objects.hash(zone, role);
    }

    @Override
    public String toString() {
        return zone + ":" + role;
    }
}
