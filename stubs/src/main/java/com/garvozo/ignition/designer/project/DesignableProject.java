// Stand-in for the host platform: the project open in the designer, which the designer changes:
// resources are created, modified and deleted here, and the project's resource listeners are told
// of each change. The project has no parent project, so every resource is local, none inherited.
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.Collections;
import java.util.Optional;
import java.util.function.Consumer;

public class DesignableProject extends Project {

    public DesignableProject(String name) {
        super(name);
    }

    private static com.garvozo.ignition.common.project.resource.ResourcePath projectPath(ResourcePath path) {
        return path instanceof com.garvozo.ignition.common.project.resource.ResourcePath
            ? (com.garvozo.ignition.common.project.resource.ResourcePath) path
            : new com.garvozo.ignition.common.project.resource.ResourcePath(path.getResourceType(), path.getPath());
    }

    /** Adds the resource (with this project's name) and tells the listeners. */
    public ProjectResource createResource(ProjectResource resource) {
        ProjectResource r = resource.getProjectName() == null || !resource.getProjectName().equals(getName())
            ? resource.toBuilder().setProjectName(getName()).build()
            : resource;
        apply(Collections.singletonList(new ChangeOperation.CreateResourceOperation(r)));
        return r;
    }

    /** Creates the resource at the path, built by the builder; a taken path is an error. */
    public ProjectResource createResource(ResourcePath path, Consumer<ResourceBuilder> builder) {
        com.garvozo.ignition.common.project.resource.ResourcePath target = projectPath(path);
        if (getResource(target).isPresent()) {
            throw new IllegalArgumentException("A resource already exists at " + path);
        }
        ResourceBuilder b = new ResourceBuilder().setResourcePath(target);
        builder.accept(b);
        return createResource(toProjectResource(b.build(), target));
    }

    /**
     * Creates a resource at the path, or, when that path is taken, at the first free path with a
     * number added to its name; the folders of the path that don't exist yet are made first.
     */
    public ProjectResource createResourceSafe(ResourcePath path, Consumer<ResourceBuilder> builder) {
        com.garvozo.ignition.common.project.resource.ResourcePath target = projectPath(path);
        int n = 1;
        while (getResource(target).isPresent()) {
            com.garvozo.ignition.common.project.resource.ResourcePath parent = projectPath(path).getParent();
            String name = path.getName() + "_" + n++;
            target = parent == null ? path.getResourceType().subPath(name) : parent.getChild(name);
        }
        ResourceBuilder b = new ResourceBuilder().setResourcePath(target);
        builder.accept(b);
        Resource r = b.build();
        createFolders(target.getParent(), r.getApplicationScope());
        return createResource(toProjectResource(r, target));
    }

    /** Makes the folder (not a type's root) and those above it that don't exist yet, as folder resources of the scope. */
    private void createFolders(com.garvozo.ignition.common.project.resource.ResourcePath folder, int scope) {
        if (folder != null && folder.getPath().getPathLength() > 0 && getResource(folder).isEmpty()) {
            createFolders(folder.getParent(), scope);
            createResource(ProjectResource.newBuilder().setResourcePath(folder).setApplicationScope(scope).setFolder(true).build());
        }
    }

    /** Changes the resource at the path through a builder holding its values, or creates it. */
    public ProjectResource createOrModify(ResourcePath path, Consumer<ProjectResourceBuilder> builder) {
        com.garvozo.ignition.common.project.resource.ResourcePath target = projectPath(path);
        Optional<ProjectResource> existing = getResource(target);
        ProjectResourceBuilder b = existing.map(ProjectResource::toBuilder)
            .orElseGet(() -> ProjectResource.newBuilder().setProjectName(getName()).setResourcePath(target));
        builder.accept(b);
        stamp(b);
        ProjectResource r = b.build();
        if (existing.isPresent()) {
            apply(Collections.singletonList(new ChangeOperation.ModifyResourceOperation(r)));
        } else {
            apply(Collections.singletonList(new ChangeOperation.CreateResourceOperation(r)));
        }
        return r;
    }

    /** Changes an existing resource through a builder holding its values. */
    public ProjectResource modifyResource(ResourcePath path, Consumer<ResourceBuilder> builder) throws ResourceNotFoundException {
        com.garvozo.ignition.common.project.resource.ResourcePath target = projectPath(path);
        ProjectResource existing = getResource(target)
            .orElseThrow(() -> new ResourceNotFoundException("No resource at " + path));
        ResourceBuilder b = new ResourceBuilder().setResourcePath(target).copyFrom(existing);
        builder.accept(b);
        ProjectResource r = toProjectResource(b.build(), target);
        apply(Collections.singletonList(new ChangeOperation.ModifyResourceOperation(r)));
        return r;
    }

    public void deleteResource(ResourcePath path) throws ResourceNotFoundException {
        com.garvozo.ignition.common.project.resource.ResourcePath target = projectPath(path);
        if (getResource(target).isEmpty()) {
            throw new ResourceNotFoundException("No resource at " + path);
        }
        apply(Collections.singletonList(new ChangeOperation.DeleteResourceOperation(new ProjectResourceId(getName(), target))));
    }

    public void deleteResource(ProjectResourceId id) throws ResourceNotFoundException {
        deleteResource(id.getResourcePath());
    }

    /** The resource as defined in this project itself (not inherited). */
    public Optional<ProjectResource> getLocalResource(ProjectResourceId id) {
        return getResource(id.getResourcePath());
    }

    public boolean isInherited(ResourcePath path) {
        return false;
    }

    public boolean isLocal(ResourcePath path) {
        return getResource(path).isPresent();
    }

    /** Whether a resource inherited from a parent project may be overridden here. */
    public boolean isOverridable(ResourcePath path) {
        return true;
    }

    private ProjectResource toProjectResource(Resource r, com.garvozo.ignition.common.project.resource.ResourcePath path) {
        ProjectResourceBuilder b = ProjectResource.newBuilder()
            .setProjectName(getName())
            .setResourcePath(path)
            .setApplicationScope(r.getApplicationScope())
            .setVersion(r.getVersion())
            .setFolder(r.isFolder());
        r.getAttributesJson().forEach((k, v) -> b.putAttribute(k,
            com.garvozo.ignition.common.gson.JsonParser.parseString(v)));
        for (String key : r.getDataKeys()) {
            r.getData(key).ifPresent(d -> b.putData(key, d.getBytes()));
        }
        stamp(b);
        return b.build();
    }

    /** Marks the resource as changed now (its "lastModification" attribute). */
    private static void stamp(ProjectResourceBuilder b) {
        com.garvozo.ignition.common.gson.JsonObject mod = new com.garvozo.ignition.common.gson.JsonObject();
        mod.addProperty("timestamp", System.currentTimeMillis());
        b.putAttribute("lastModification", mod);
    }

    /** The resource in the newer form. */
    public static Resource toResource(ProjectResource r) {
        ResourceBuilder b = new ResourceBuilder().setCollectionName(r.getProjectName())
            .setResourcePath(r.getResourcePath()).copyFrom(r);
        return b.build();
    }
}
