// Stand-in for the host platform: what a client or designer knows of an installed module: its
// id, name and version, its licence state, its jars (each for a scope mask: 1 gateway, 2
// designer, 4 client), its hook class per scope, and the modules it depends on in each scope.
package com.garvozo.ignition.common.modules;

import com.garvozo.ignition.common.licensing.LicenseState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int SCOPE_GATEWAY = 1;
    public static final int SCOPE_DESIGNER = 2;
    public static final int SCOPE_CLIENT = 4;

    /** A jar of the module and the scopes (mask) that load it. */
    public static class JarInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final int scope;

        public JarInfo(String name, int scope) {
            this.name = name;
            this.scope = scope;
        }

        public String getName() {
            return name;
        }

        public int getScope() {
            return scope;
        }

        @Override
        public String toString() {
            return name + " (scope " + scope + ")";
        }
    }

    private final String id;
    private final String name;
    private final String description;
    private final String version;
    private final List<JarInfo> jars = new ArrayList<>();
    private final Map<Integer, String> hooks = new HashMap<>();
    /** Module id -> scope mask in which the dependency holds. */
    private final Map<String, Integer> dependencies = new LinkedHashMap<>();
    private volatile LicenseState licenseState;

    public ModuleInfo(String id, String name, String description, String version) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.version = version;
        this.licenseState = new LicenseState();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public List<JarInfo> getJars() {
        return Collections.unmodifiableList(jars);
    }

    public ModuleInfo addJar(String jarName, int scope) {
        jars.add(new JarInfo(jarName, scope));
        return this;
    }

    /** Hook class names by scope (getHooks().get(4) is the client hook). */
    public Map<Integer, String> getHooks() {
        return Collections.unmodifiableMap(hooks);
    }

    public ModuleInfo setHook(int scope, String hookClassName) {
        hooks.put(scope, hookClassName);
        return this;
    }

    public Map<String, Integer> getDependencies() {
        return Collections.unmodifiableMap(dependencies);
    }

    public ModuleInfo addDependency(String moduleId, int scope) {
        dependencies.put(moduleId, scope);
        return this;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }

    public void setLicenseState(LicenseState licenseState) {
        this.licenseState = licenseState;
    }

    /**
     * The modules ordered so every module comes after the modules it depends on in the scope
     * (dependencies on modules not in the list are ignored); the given order is kept otherwise.
     * With reverse, dependents come first (the order to shut down in).
     *
     * @throws IllegalArgumentException when the dependencies form a cycle
     */
    public static List<ModuleInfo> sortDependencyOrder(List<ModuleInfo> modules, int scope, boolean reverse) {
        Map<String, ModuleInfo> byId = new LinkedHashMap<>();
        for (ModuleInfo m : modules) {
            byId.put(m.getId(), m);
        }
        List<ModuleInfo> out = new ArrayList<>();
        Set<String> done = new LinkedHashSet<>();
        Set<String> visiting = new LinkedHashSet<>();
        for (ModuleInfo m : modules) {
            visit(m, scope, byId, done, visiting, out);
        }
        if (reverse) {
            Collections.reverse(out);
        }
        return out;
    }

    private static void visit(ModuleInfo m, int scope, Map<String, ModuleInfo> byId, Set<String> done,
                              Set<String> visiting, List<ModuleInfo> out) {
        if (done.contains(m.getId())) {
            return;
        }
        if (!visiting.add(m.getId())) {
            throw new IllegalArgumentException("Module dependency cycle through " + visiting);
        }
        for (Map.Entry<String, Integer> d : m.dependencies.entrySet()) {
            ModuleInfo dep = byId.get(d.getKey());
            if (dep != null && (d.getValue() & scope) != 0) {
                visit(dep, scope, byId, done, visiting, out);
            }
        }
        visiting.remove(m.getId());
        done.add(m.getId());
        out.add(m);
    }

    @Override
    public String toString() {
        return name + " (" + id + " " + version + ")";
    }
}
