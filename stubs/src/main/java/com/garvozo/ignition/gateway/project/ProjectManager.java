// Stand-in for the host platform: the gateway's projects, read from a folder: one sub-folder a
// project, with a project.json (title, description, parent, enabled, inheritable) and a folder a
// resource ({module}/{type}/{path}/ holding a resource.json with its scope, and its data files).
// A project inherits the resources of its parent that it doesn't hold itself. The folder is read
// again when a file in it changed (a designer saved there); save writes a project's changes to it.
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.BasicRuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PullException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

public class ProjectManager {
    /** The resource type of a project's global props (serialized XML, as the client reads them). */
    public static final ResourceType GLOBAL_PROPS = new ResourceType("ignition", "global-props");
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.ProjectManager");

    private final Path projectsDir;
    private final Map<String, BasicRuntimeResourceCollection> projects = new TreeMap<>();
    private long readStamp;

    /** @param projectsDir the folder of the projects (read now, and again by reload); null for none */
    public ProjectManager(Path projectsDir) {
        this.projectsDir = projectsDir;
        reload();
    }

    /** Reads the projects folder again. */
    public synchronized void reload() {
        projects.clear();
        if (projectsDir == null || !Files.isDirectory(projectsDir)) {
            return;
        }
        readStamp = newestChange();
        try (Stream<Path> dirs = Files.list(projectsDir)) {
            for (Path dir : dirs.filter(d -> Files.isRegularFile(d.resolve("project.json"))).toList()) {
                try {
                    putProject(readProject(dir));
                } catch (IOException | RuntimeException e) {
                    LOG.warn("Unable to read project " + dir, e);
                }
            }
        } catch (IOException e) {
            LOG.warn("Unable to list projects in " + projectsDir, e);
        }
    }

    /** The last change time of the files and folders under the projects folder. */
    private long newestChange() {
        try (Stream<Path> files = Files.walk(projectsDir)) {
            return files.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        } catch (IOException | java.io.UncheckedIOException e) {
            return readStamp;
        }
    }

    private synchronized void reloadIfChanged() {
        if (projectsDir != null && Files.isDirectory(projectsDir) && newestChange() != readStamp) {
            reload();
        }
    }

    /**
     * Writes changes of the project to its folder: each changed resource's folder (resource.json
     * and its data files), the deleted resources' files removed; then reads the project again.
     */
    public synchronized void save(String name, List<Resource> changed, List<ResourcePath> deleted) throws IOException {
        Path dir = projectsDir.resolve(name);
        for (ResourcePath path : deleted) {
            clearResourceFiles(resourceFolder(dir, path));
        }
        for (Resource r : changed) {
            Path folder = resourceFolder(dir, r.getResourcePath());
            Files.createDirectories(folder);
            clearResourceFiles(folder);
            JsonObject meta = new JsonObject();
            meta.addProperty("scope", r.getApplicationScope());
            meta.addProperty("version", r.getVersion());
            meta.addProperty("folder", r.isFolder());
            JsonObject attributes = new JsonObject();
            r.getAttributesJson().forEach((k, v) -> attributes.add(k, JsonParser.parseString(v)));
            meta.add("attributes", attributes);
            Files.writeString(folder.resolve("resource.json"), meta.toString(), StandardCharsets.UTF_8);
            for (String key : r.getDataKeys()) {
                Files.write(folder.resolve(key), r.getData(key).orElseThrow().getBytes());
            }
        }
        putProject(readProject(dir));
        readStamp = newestChange();
    }

    private static Path resourceFolder(Path projectDir, ResourcePath path) {
        Path folder = projectDir.resolve(path.getResourceType().getModuleId()).resolve(path.getResourceType().getTypeId());
        return path.getPath().getPathLength() == 0 ? folder : folder.resolve(path.getFolderPath());
    }

    /** Deletes the files of a resource's folder (not its sub-folders, which hold other resources). */
    private static void clearResourceFiles(Path folder) throws IOException {
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path f : files.filter(Files::isRegularFile).toList()) {
                    Files.delete(f);
                }
            }
        }
    }

    /** Adds or replaces the project, by name. */
    public synchronized void putProject(BasicRuntimeResourceCollection project) {
        projects.put(project.getName(), project);
    }

    public synchronized void removeProject(String name) {
        projects.remove(name);
    }

    private static BasicRuntimeResourceCollection readProject(Path dir) throws IOException {
        String name = dir.getFileName().toString();
        JsonObject p = JsonParser.parseString(Files.readString(dir.resolve("project.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        ResourceCollectionManifest manifest = new ResourceCollectionManifest(str(p, "title"), str(p, "description"),
            str(p, "parent"), !p.has("enabled") || p.get("enabled").getAsBoolean(),
            p.has("inheritable") && p.get("inheritable").getAsBoolean());
        List<Resource> resources = new ArrayList<>();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path resourceJson : files.filter(f -> f.getFileName().toString().equals("resource.json")).sorted().toList()) {
                Path folder = resourceJson.getParent();
                Path rel = dir.relativize(folder);
                if (rel.getNameCount() < 2) {
                    continue;
                }
                ResourceType type = new ResourceType(rel.getName(0).toString(), rel.getName(1).toString());
                String path = rel.getNameCount() > 2 ? rel.subpath(2, rel.getNameCount()).toString().replace('\\', '/') : "";
                JsonObject meta = JsonParser.parseString(Files.readString(resourceJson, StandardCharsets.UTF_8)).getAsJsonObject();
                Map<String, String> attributes = new LinkedHashMap<>();
                if (meta.has("attributes")) {
                    meta.getAsJsonObject("attributes").entrySet().forEach(e -> attributes.put(e.getKey(), e.getValue().toString()));
                }
                Map<String, byte[]> data = new LinkedHashMap<>();
                try (Stream<Path> dataFiles = Files.list(folder)) {
                    for (Path f : dataFiles.filter(Files::isRegularFile).sorted().toList()) {
                        if (!f.getFileName().toString().equals("resource.json")) {
                            data.put(f.getFileName().toString(), Files.readAllBytes(f));
                        }
                    }
                }
                resources.add(new Resource(name, new ResourcePath(type, path), scope(meta.get("scope")),
                    meta.has("version") ? meta.get("version").getAsInt() : 1,
                    meta.has("folder") && meta.get("folder").getAsBoolean(), attributes, data));
            }
        }
        return new BasicRuntimeResourceCollection(name, manifest, resources);
    }

    /** A scope as a number, or as letters: G gateway (1), D designer (2), C client (4), A all; none: all. */
    private static int scope(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return 7;
        }
        if (e.getAsJsonPrimitive().isNumber()) {
            return e.getAsInt();
        }
        int scope = 0;
        for (char c : e.getAsString().toUpperCase().toCharArray()) {
            scope |= switch (c) {
                case 'G' -> 1;
                case 'D' -> 2;
                case 'C' -> 4;
                case 'A' -> 7;
                default -> 0;
            };
        }
        return scope;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The manifests of the projects, by name. */
    public synchronized Map<String, ResourceCollectionManifest> getManifests() {
        reloadIfChanged();
        Map<String, ResourceCollectionManifest> out = new TreeMap<>();
        projects.forEach((name, p) -> out.put(name, p.getManifest()));
        return out;
    }

    /** The project with its inherited resources. */
    public Optional<RuntimeResourceCollection> find(String name) {
        return find(name, new ResourceFilter(0, List.of()));
    }

    /** The project, with the resources of the application scope only (scope bits, 0: all). */
    public Optional<RuntimeResourceCollection> find(String name, int applicationScope) {
        return find(name, new ResourceFilter(applicationScope, List.of()));
    }

    /** The project, with the resources the filter selects. */
    public synchronized Optional<RuntimeResourceCollection> find(String name, ResourceFilter filter) {
        reloadIfChanged();
        BasicRuntimeResourceCollection p = name == null ? null : projects.get(name);
        if (p == null) {
            return Optional.empty();
        }
        List<Resource> resources = resolved(p, new HashSet<>()).stream().filter(filter::apply).toList();
        return Optional.of(new BasicRuntimeResourceCollection(p.getName(), p.getManifest(), resources));
    }

    private List<Resource> resolved(BasicRuntimeResourceCollection p, Set<String> seen) {
        List<Resource> out = new ArrayList<>(p.getResources());
        String parent = p.getManifest() == null ? null : p.getManifest().parent();
        if (parent != null && seen.add(p.getName()) && projects.containsKey(parent)) {
            Set<ResourcePath> own = new HashSet<>();
            out.forEach(r -> own.add(r.getResourcePath()));
            for (Resource r : resolved(projects.get(parent), seen)) {
                if (!own.contains(r.getResourcePath())) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** The project's global props; defaults when it has none. */
    public GlobalProps getProjectProps(String name) throws ResourceCollectionNotFoundException {
        RuntimeResourceCollection p = find(name).orElseThrow(() -> new ResourceCollectionNotFoundException(name));
        return p.getSingletonResource(GLOBAL_PROPS)
            .flatMap(Resource::getData)
            .map(d -> {
                XMLDeserializer deserializer = new XMLDeserializer();
                deserializer.getClassNameMap().addDefaults();
                try {
                    return (GlobalProps) XMLDeserializer.deserialize(deserializer, d.getBytes(), LOG);
                } catch (SerializationException e) {
                    LOG.warn("Unable to read the global props of project " + name, e);
                    return null;
                }
            })
            .orElseGet(GlobalProps::new);
    }

    private static String key(Resource r) {
        return r.getResourceType().getModuleId() + "/" + r.getResourceType().getTypeId() + "/" + r.getFolderPath();
    }

    /**
     * The changes that bring each snapshot up to its project (the resources the filter selects); a
     * diff that creates or deletes a folder reports a changed hierarchy.
     *
     * @throws PullException when a snapshot's project doesn't exist
     */
    public List<ResourceCollectionDiff.AbsoluteDiff> pull(List<Snapshot> snapshots, ResourceFilter filter) throws PullException {
        List<ResourceCollectionDiff.AbsoluteDiff> diffs = new ArrayList<>();
        for (Snapshot old : snapshots) {
            RuntimeResourceCollection current = find(old.getName(), filter)
                .orElseThrow(() -> new PullException("Project '" + old.getName() + "' not found"));
            Map<String, Long> now = current.getSnapshots().get(0).getSignatures();
            Map<String, Resource> byKey = new LinkedHashMap<>();
            current.getResources().forEach(r -> byKey.put(key(r), r));
            List<ChangeOperation> ops = new ArrayList<>();
            boolean hierarchyChanged = false;
            for (Map.Entry<String, Resource> e : byKey.entrySet()) {
                Long was = old.getSignatures().get(e.getKey());
                if (was == null) {
                    ops.add(new ChangeOperation.CreateResourceOperation(e.getValue()));
                    hierarchyChanged |= e.getValue().isFolder();
                } else if (!was.equals(now.get(e.getKey()))) {
                    ops.add(new ChangeOperation.ModifyResourceOperation(e.getValue()));
                }
            }
            for (String k : old.getSignatures().keySet()) {
                if (!byKey.containsKey(k)) {
                    String[] parts = k.split("/", 3);
                    if (parts.length < 2) {
                        continue;
                    }
                    ResourcePath path = new ResourcePath(new ResourceType(parts[0], parts[1]), parts.length > 2 ? parts[2] : "");
                    ops.add(new ChangeOperation.DeleteResourceOperation(new ResourceId(old.getName(), path)));
                }
            }
            diffs.add(new ResourceCollectionDiff.AbsoluteDiff(old.getName(), ops, hierarchyChanged));
        }
        return diffs;
    }
}
