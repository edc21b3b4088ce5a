// Stand-in for the host platform: the installed modules, by id.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.model.ScopeVersionHash;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

public class ModuleManager {
    private final Map<String, GatewayModule> modules = new TreeMap<>();

    public synchronized void addModule(GatewayModule module) {
        modules.put(module.getInfo().getId(), module);
    }

    public synchronized void removeModule(String moduleId) {
        modules.remove(moduleId);
    }

    /** The module with the id, or null when it is not installed. */
    public synchronized GatewayModule getModule(String moduleId) {
        return modules.get(moduleId);
    }

    public synchronized Collection<GatewayModule> getModules() {
        return List.copyOf(modules.values());
    }

    /**
     * A hash of the ids and versions of the installed modules, which clients of the scope compare
     * with their own; it is a dev hash when a module has a snapshot version.
     */
    public synchronized ScopeVersionHash getVersionHash(int scope) {
        CRC32 crc = new CRC32();
        boolean dev = false;
        for (GatewayModule m : modules.values()) {
            String v = m.getInfo().getVersion();
            crc.update((m.getInfo().getId() + ":" + v + ";").getBytes(StandardCharsets.UTF_8));
            dev |= v == null || v.toUpperCase().contains("SNAPSHOT");
        }
        crc.update(Integer.toString(scope).getBytes(StandardCharsets.UTF_8));
        return new ScopeVersionHash(crc.getValue(), dev);
    }
}
