// Stand-in for the host platform: a project as a client runs it: it knows its snapshot (the
// signature of each resource) and applies diffs sent by the gateway.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class RuntimeProject extends Project {
    private static final long serialVersionUID = 1L;

    public RuntimeProject(String name) {
        super(name);
    }

    /** The state of the project: each resource path with a checksum of its contents. */
    public synchronized ProjectSnapshot getEffectiveSnapshot() {
        Map<String, Long> sigs = new LinkedHashMap<>();
        for (ProjectResource r : getResources()) {
            sigs.put(ProjectSnapshot.key(r.getResourcePath()), signature(r));
        }
        return new ProjectSnapshot(getName(), sigs);
    }

    /** A checksum of a resource's version, folder flag, attributes and data. */
    public static long signature(ProjectResource r) {
        CRC32 crc = new CRC32();
        crc.update(("v" + r.getVersion() + ";f" + r.isFolder() + ";s" + r.getApplicationScope() + ";"
            + r.getAttributes()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        for (String key : new java.util.TreeSet<>(r.getDataKeys())) {
            crc.update(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            crc.update(r.getData(key));
        }
        return crc.getValue();
    }

    /** Applies the diffs in order; returns one diff holding all their changes. */
    public ProjectDiff applyChange(List<ProjectDiff> diffs) {
        List<ChangeOperation> all = new ArrayList<>();
        for (ProjectDiff d : diffs) {
            all.addAll(d.getChangeOperations());
        }
        apply(all);
        return new ProjectDiff(getName(), all);
    }
}
