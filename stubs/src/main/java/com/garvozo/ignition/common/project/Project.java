// Stand-in for the host platform: a project (older API): its name, title, description and
// resources by path, with listeners told of resource changes.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public class Project implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private String title;
    private String description;
    protected final Map<com.garvozo.ignition.common.resourcecollection.ResourcePath, ProjectResource> resources = new LinkedHashMap<>();
    private transient List<ProjectResourceListener> listeners;

    public Project(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * This project in the newer API's form: a live view whose resources are this project's,
     * converted on each read.
     */
    public com.garvozo.ignition.common.resourcecollection.ResourceCollection asResourceCollection() {
        return new com.garvozo.ignition.common.resourcecollection.ResourceCollection() {
            @Override
            public String getName() {
                return Project.this.getName();
            }

            @Override
            public java.util.Collection<com.garvozo.ignition.common.resourcecollection.Resource> getResources() {
                return Project.this.getResources().stream().map(ProjectResource::toResource).toList();
            }
        };
    }

    public synchronized List<ProjectResource> getResources() {
        return new ArrayList<>(resources.values());
    }

    /** Adds or replaces a resource (no listener is told). */
    public synchronized void putResource(ProjectResource resource) {
        resources.put(resource.getResourcePath(), resource);
    }

    /** The resource of the id (its path; the project name is not checked). */
    public Optional<ProjectResource> getResource(com.garvozo.ignition.common.resourcecollection.ResourceId id) {
        return getResource(id.getResourcePath());
    }

    public synchronized Optional<ProjectResource> getResource(com.garvozo.ignition.common.resourcecollection.ResourcePath path) {
        return Optional.ofNullable(resources.get(path));
    }

    public synchronized List<ProjectResource> getResourcesOfType(ResourceType type) {
        List<ProjectResource> ret = new ArrayList<>();
        for (ProjectResource r : resources.values()) {
            if (type.equals(r.getResourceType()) && !r.isFolder()) {
                ret.add(r);
            }
        }
        return ret;
    }

    /** The one resource of a singleton type: the one at the type's root path. */
    public synchronized Optional<ProjectResource> getSingletonResource(ResourceType type) {
        return Optional.ofNullable(resources.get(type.rootPath()));
    }

    /**
     * The resources directly in a folder (a type's root or a folder resource), or empty when the
     * folder does not exist.
     */
    public synchronized Optional<List<ProjectResource>> browse(ResourcePath folder) {
        boolean exists = folder.getPath().getPathLength() == 0
            || (resources.containsKey(folder) && resources.get(folder).isFolder());
        if (!exists) {
            return Optional.empty();
        }
        List<ProjectResource> children = new ArrayList<>();
        for (ProjectResource r : resources.values()) {
            com.garvozo.ignition.common.resourcecollection.ResourcePath p = r.getResourcePath();
            if (Objects.equals(p.getResourceType(), folder.getResourceType()) && p.getPath().getPathLength() > 0
                && folder.getPath().equals(p.getPath().getParentPath())) {
                children.add(r);
            }
        }
        return Optional.of(children);
    }

    private synchronized List<ProjectResourceListener> listeners() {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        return listeners;
    }

    public void addProjectResourceListener(ProjectResourceListener listener) {
        listeners().add(listener);
    }

    public void removeProjectResourceListener(ProjectResourceListener listener) {
        listeners().remove(listener);
    }

    /** Applies the changes to the resources and tells the listeners. */
    protected void apply(List<? extends ChangeOperation> ops) {
        List<ChangeOperation.CreateResourceOperation> created = new ArrayList<>();
        List<ChangeOperation.ModifyResourceOperation> modified = new ArrayList<>();
        List<ChangeOperation.DeleteResourceOperation> deleted = new ArrayList<>();
        synchronized (this) {
            for (ChangeOperation op : ops) {
                if (op instanceof ChangeOperation.CreateResourceOperation c) {
                    putResource(c.getResource());
                    created.add(c);
                } else if (op instanceof ChangeOperation.ModifyResourceOperation m) {
                    putResource(m.getResource());
                    modified.add(m);
                } else if (op instanceof ChangeOperation.DeleteResourceOperation d) {
                    resources.remove(d.getResourceId().getResourcePath());
                    deleted.add(d);
                }
            }
        }
        for (ProjectResourceListener l : listeners()) {
            com.garvozo.ignition.gateway.project.ResourceFilter f = l.getResourceFilter();
            List<ChangeOperation.CreateResourceOperation> c = f == null ? created
                : created.stream().filter(op -> f.apply(op.getResource())).toList();
            List<ChangeOperation.ModifyResourceOperation> m = f == null ? modified
                : modified.stream().filter(op -> f.apply(op.getResource())).toList();
            List<ChangeOperation.DeleteResourceOperation> d = f == null ? deleted
                : deleted.stream().filter(op -> f.acceptsType(op.getResourceId().getResourcePath().getResourceType())).toList();
            if (!c.isEmpty()) {
                l.resourcesCreated(name, c);
            }
            if (!m.isEmpty()) {
                l.resourcesModified(name, m);
            }
            if (!d.isEmpty()) {
                l.resourcesDeleted(name, d);
            }
        }
    }

    @Override
    public String toString() {
        return "Project[" + name + "]";
    }
}
