// Stand-in for the host platform: the roles that may read and write a tag (empty: anyone).
package com.garvozo.ignition.common.sqltags.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagPermissionsModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> readRoles = new LinkedHashSet<>();
    private final Set<String> writeRoles = new LinkedHashSet<>();

    public Set<String> getReadRoles() {
        return readRoles;
    }

    public Set<String> getWriteRoles() {
        return writeRoles;
    }
}
