/*
 * Caches template definitions read from the client's project and builds template instances from
 * them. getTemplateInfo resolves a path to a TemplateInfo, decoding the project resource on a miss
 * and storing it in the templates map. getTemplateInstance then takes a preloaded instance from
 * the top InstanceCache on cacheStack, or deserializes the template bytes. A project resource
 * listener, registered in the constructor and removed by shutdown, drops cached entries when
 * template resources change and notifies the listeners registered for that ResourcePath.
 */
package com.garvozo.factorypmi.application.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.gateway.project.ResourceFilter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * TemplateManager is a utility to cache and retrieve templates for use by other components.
 *
 */
public class TemplateManager {

    // a constant resource type for the vision module's templates
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.vision", "templates");

    // a constant prefix that templates names use to indicate that they are shared/global templates
    public static final String GLOBAL_TEMPLATE_PREFIX = "[shared]";

    /**
     * Supplies the project used for lookups and listener registration, and deserializes stored
     * bytes into objects.
     */
    private final ClientContext context;

    /**
     * Keyed by template ResourcePath, the same key the fire methods look up; a HashMultimap keeps
     * a given listener only once per path.
     */
    private final Multimap<ResourcePath, TemplateListener> listeners;

    // real map from path -> info
    private final Map<String, TemplateInfo> templates;

    /**
     * Only the head of this deque is consulted, so pushes and pops nest like a stack: popCache
     * restores whichever cache was pushed before.
     */
    private final Deque<InstanceCache> cacheStack; // stack of maps from path -> template instance

    // logger
    private Logger log = Logger.getLogger("Client.TemplateManager");

    /**
     * Per template path, a stack of already-built instances that getTemplateInstance hands out
     * before it falls back to deserialization.
     */
    public static class InstanceCache {

        /**
         * Keys are the template paths exactly as passed to getTemplateInstance, not expanded by
         * processPath, so a "[shared]" spelling and its expanded form are separate entries.
         */
        private Map<String, Deque<VisionTemplate>> instances = new HashMap<>();

        public InstanceCache() {
        }

        /**
         * Replaces any stack already held for the path; the deque is stored by reference, so the
         * pops made here also shrink the caller's deque.
         */
        public void addPreLoad(String templatePath, Deque<VisionTemplate> stack){
            instances.put(templatePath, stack);
        }

        /**
         * Pops one instance per call, so each preloaded instance is handed out at most once;
         * returns null for an unknown path or an exhausted stack.
         */
        public VisionTemplate fetchPreLoad(String templatePath){
            Deque<VisionTemplate> stack = instances.get(templatePath);
            if (stack != null && stack.size() > 0){
                VisionTemplate template = stack.pop();
                return template;
            } else {
                return null;
            }
        }

    }

    /**
     * Field initializers run before this body, so projectListener is already built when it is
     * registered below.
     */
    public TemplateManager(ClientContext context) {
        this.cacheStack = new LinkedList<>();
        this.templates = new HashMap<>();
        this.listeners = HashMultimap.create();
        this.context = context;

        // add project change listener

        context.getProject().addProjectResourceListener(projectListener);
    }

    private final TemplateInternalProjectChangeListener projectListener = new TemplateInternalProjectChangeListener();

    /** Stops following project changes and drops the cached templates and listeners. */
    public void shutdown() {
        // Removes the same listener object that the constructor registered, so no further changes
        // reach this manager.
        context.getProject().removeProjectResourceListener(projectListener);
        templates.clear();
        listeners.clear();
    }

    /**
     * The given cache becomes the one getTemplateInstance draws from until it is popped or another
     * cache is pushed over it.
     */
    public void pushCache(InstanceCache instanceCache){
        this.cacheStack.push(instanceCache);
    }

    /**
     * Popping with nothing pushed does nothing.
     */
    public void popCache(){
        if (!this.cacheStack.isEmpty()){
            this.cacheStack.pop();
        }
    }

    /**
     * The ResourcePath for a template name can be obtained from getId.
     */
    public void addTemplateListener(ResourcePath templateId, TemplateListener listener) {
        listeners.put(templateId, listener);
    }

    public void removeTemplateListener(ResourcePath templateId, TemplateListener listener) {
        listeners.remove(templateId, listener);
    }

    /**
     * Listeners are copied first so a callback may add or remove listeners without disturbing the
     * loop; one event is built lazily and shared, so none is created when nobody listens.
     */
    private void fireTemplateUpdated(ResourcePath id) {
        TemplateEvent event = null;

        List<TemplateListener> toNotify = new ArrayList<>((listeners.get(id)));

        for (TemplateListener listener : toNotify) {
            if (event == null) {
                event = new TemplateEvent(this, id);
            }
            listener.templateUpdated(event);
        }
    }

    /**
     * Same pattern as fireTemplateUpdated; callers that handle a deletion clear the path's
     * listeners only after this returns, so each listener hears of the removal once.
     */
    private void fireTemplateRemoved(ResourcePath id) {
        TemplateEvent event = null;

        List<TemplateListener> toNotify = new ArrayList<>((listeners.get(id)));

        for (TemplateListener listener : toNotify) {
            if (event == null) {
                event = new TemplateEvent(this, id);
            }
            listener.templateRemoved(event);
        }
    }

    /**
     * This method checks to make sure that "[shared]" paths are converted to "SharedTemplates/..." paths.
     *
     * @param templatePath the given template path, which may or may not be using the shared bracket notation
     * @return Either the template path, or the templatePath with the shared bracket notation "[shared]" converted
     *         to "SharedTemplates/..."
     */
    private static String processPath(String templatePath) {
        // For example "[shared]Motors/Pump" becomes "SharedTemplates/Motors/Pump"; any other path
        // is returned unchanged.
        if (templatePath.startsWith(GLOBAL_TEMPLATE_PREFIX)) {
            return "SharedTemplates/" + StringUtils.substringAfter(templatePath, GLOBAL_TEMPLATE_PREFIX);
        }
        return templatePath;
    }

    /**
     * Needs the info's serialized bytes to be non-null, since their length is stored on the
     * instance.
     */
    public static void initDeserializedTemplate(ResourcePath path, TemplateInfo info, VisionTemplate template) {
        template.setResourcePath(path);
        template.putClientProperty("vision.orig.length", info.getSerializedBytes().length);
    }

    /**
     * Returns null when the project has no resource at the computed path.
     */
    public ResourcePath getId(String templatePath) {
        ResourcePath path = RESOURCE_TYPE.subPath(processPath(templatePath));
        return context.getProject().getResource(path).isPresent() ? path : null;
    }

    /**
     * Runs in two passes: delete operations for template resources drop the cache entry, fire a
     * removal and forget that path's listeners; then each operation carrying a template resource
     * drops its cache entry and fires an update.
     */
    public void apply(List<? extends ChangeOperation> changes) {
        changes //
            .stream() //
            .filter(op -> op instanceof ChangeOperation.DeleteResourceOperation) //
            .map(ChangeOperation::getResourceIdFromChange) //
            .filter(Objects::nonNull) //
            .map(ProjectResourceId::getResourcePath) //
            .filter(path -> RESOURCE_TYPE.equals(path.getResourceType())) //
            .forEach(path -> {
                // The entry is dropped before listeners run, so a listener that reloads gets
                // freshly decoded data.
                this.templates.remove(path.getFolderPath());
                fireTemplateRemoved(path);
                this.listeners.removeAll(path);
            });

        changes //
            .stream() //
            .map(ChangeOperation::getResourceFromChange) //
            .filter(Objects::nonNull) //
            .filter(r -> RESOURCE_TYPE.equals(r.getResourceType())) //
            .forEach(r -> {
                this.templates.remove(r.getFolderPath());
                fireTemplateUpdated(r.getResourcePath());
            });
    }

    /**
     * Throws TemplateNotFoundException when the info has no bytes or empty bytes, as well as when
     * getTemplateInfo itself cannot find the template.
     */
    public VisionTemplate getTemplateInstance(String templatePath) throws TemplateNotFoundException, SerializationException {
        TemplateInfo info = getTemplateInfo(templatePath);

        if (info != null && info.getSerializedBytes() != null && info.getSerializedBytes().length > 0) {
            VisionTemplate template = null;

            // For example, with a stack of two preloaded instances for the path, the first two
            // calls receive them and the third deserializes a new one.
            if (!cacheStack.isEmpty()) {
                InstanceCache cache = cacheStack.peek();
                template = cache.fetchPreLoad(templatePath);
            }

            if (template == null) {
                template = (VisionTemplate) context.deserialize(info.getSerializedBytes(), log);
            }

            // The path is resolved again here, so the instance gets a null resource path if the
            // project no longer holds the resource even though cached info was found.
            initDeserializedTemplate(getId(templatePath), info, template);

            return template;
        }
        throw new TemplateNotFoundException("Template not found.");
    }

    /**
     * True only while info for the template's folder path is in the cache; a change that evicts
     * the entry makes this false until getTemplateInfo reloads it.
     */
    public boolean isTemplateValid(VisionTemplate template) {
        return this.templates.containsKey(template.getResourcePath().getFolderPath());
    }

    /**
     * Any failure, including a missing template, yields null instead of an exception.
     */
    public BufferedImage getTemplateThumbnail(String templatePath) {
        try {
            TemplateInfo info = getTemplateInfo(templatePath);
            return info.getWindowThumbnail();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Values are template folder paths, grouped by the data type their drop-target property
     * accepts.
     */
    public Multimap<DataTypeEx, String> getDropTargetTemplates() {
        Multimap<DataTypeEx, String> ret = ArrayListMultimap.create();

        findDropTargetTemplates(context.getProject(), ret);

        return ret;
    }

    private class TemplateInternalProjectChangeListener implements ProjectResourceListener {

        /**
         * Creations need no work, because templates are loaded lazily on the first getTemplateInfo
         * call.
         */
        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            // nothing to do on create
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            resources.forEach(op -> {
                ProjectResourceId id = op.getResourceId();

                if (RESOURCE_TYPE.equals(id.getResourceType())) {
                    templates.remove(id.getFolderPath());

                    // A modification that turns out to be a folder is handled like a deletion;
                    // otherwise listeners get an update.
                    if (op.getResource().isFolder()) {
                        fireTemplateRemoved(id.getResourcePath());
                        listeners.removeAll(id.getResourcePath());
                    } else {
                        fireTemplateUpdated(id.getResourcePath());
                    }
                }
            });
        }

        /**
         * Matches any resource whose module id is the vision module, a wider test than the
         * RESOURCE_TYPE check used for modifications.
         */
        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
            signatures.forEach(op -> {
                ProjectResourceId id = op.getResourceId();

                if ("com.garvozo.vision".equals(id.getResourceType().getModuleId())) {
                    templates.remove(id.getFolderPath());
                    fireTemplateRemoved(id.getResourcePath());
                    listeners.removeAll(id.getResourcePath());
                }
            });
        }

        @Nonnull
        @Override
        public ResourceFilter getResourceFilter() {
            // Restricts the notifications this listener receives to template resources.
            return ResourceFilter.newBuilder()
                .addResourceType(RESOURCE_TYPE)
                .setApplicationScope(4)
                .build();
        }
    }

    /* *******************************************************
     * Helper Functions
     ****************************************************** */

    private void findDropTargetTemplates(Project project, Multimap<DataTypeEx, String> collector) {
        // Each template is loaded through getTemplateInfo, so this scan also fills the cache.
        Collection<ProjectResource> resources = project.getResourcesOfType(TemplateManager.RESOURCE_TYPE);

        for (ProjectResource r : resources) {

            ProjectResourceId id = r.getResourceId();

            try {
                TemplateInfo info = getTemplateInfo(id.getFolderPath());

                DynamicPropertyDescriptor prop = info.getDropTargetProperty();

                if (prop != null) {
                    DataTypeEx type;

                    // UDT-typed drop targets are keyed by the UDT's qualified type; any other
                    // property is keyed by the data type matching its Java class.
                    if (prop.getPropertyType() == UDTProperty.class) {
                        UDTProperty udt = (UDTProperty) prop.getValue();

                        type = new DataTypeEx(udt.getQualifiedType());
                    } else {
                        type = new DataTypeEx(DataType.getTypeForClass(prop.getPropertyType()));
                    }

                    collector.put(type, id.getFolderPath());
                }
            } catch (Exception ex) {
                // A failing template is logged and skipped, so one bad resource does not stop the
                // scan.
                log.warn("Unable to get template info for template #" + id, ex);
            }
        }
    }

    /**
     * The lookup and any decode run under a lock on the cache map, so concurrent misses for one
     * path decode it only once.
     */
    public TemplateInfo getTemplateInfo(String path) throws TemplateNotFoundException, SerializationException {
        // attempt to fetch the template information from  cache

        synchronized (templates) {
            TemplateInfo cachedInfo = templates.get(processPath(path));

            if (cachedInfo == null) {
                // the template has not been cached yet, attempt to fetch from project
                ProjectResource resource = context
                    .getProject()
                    .getResource(getId(path))
                    .orElse(null);

                if (resource == null) {
                    throw new TemplateNotFoundException("No template with path: " + path);
                }

                // Rejects a resource found at the path that is not of the template type.
                if (!TemplateManager.RESOURCE_TYPE.equals(resource.getResourceType())) {
                    throw new TemplateNotFoundException(String.format("Resource specified is not a template (%s/%s).",
                        resource.getResourceType().getModuleId(), resource.getResourceName()));
                }

                // Legacy resources hold a whole serialized TemplateInfo; version-2 resources keep
                // separate data keys; any other version leaves the info null and reaches the
                // exception below.
                if (resource.getVersion() == TopLevelContainerInfoBase.PROJECT_RESOURCE_LEGACY_VERSION) {
                    cachedInfo = (TemplateInfo) context.deserialize(resource.getData(), log);
                } else if (resource.getVersion() == TopLevelContainerInfoBase.PROJECT_RESOURCE_8_VERSION) {
                    cachedInfo = projectResourceToTemplateInfo(resource);
                }

                if (cachedInfo == null) {
                    throw new TemplateNotFoundException("TemplateInfo for template " + path + " was null.");
                }

                // The cache key is the expanded path, so a shared-prefix spelling and its
                // expanded form share one entry.
                templates.put(processPath(path), cachedInfo);  // cache the template
            }
            return cachedInfo;
        }
    }

    /**
     * The template binary is read unconditionally, while the drop target and thumbnail are read
     * only when their keys exist.
     */
    private TemplateInfo projectResourceToTemplateInfo(ProjectResource resource) throws SerializationException {
        TemplateInfo templateInfo = new TemplateInfo();
        templateInfo.setSerializedBytes(resource.getData(TemplateInfo.TEMPLATE_BINARY_KEY));
        if (resource.getDataKeys().contains(TemplateInfo.DROP_TARGET_KEY)) {
            DynamicPropertyDescriptor dropTarget = (DynamicPropertyDescriptor) context.deserialize(resource.getData(TemplateInfo.DROP_TARGET_KEY), log);
            templateInfo.setDropTargetProperty(dropTarget);
        }
        if (resource.getDataKeys().contains(TemplateInfo.THUMBNAIL_KEY)) {
            // The raw bytes are kept; decoding waits until getWindowThumbnail is first called.
            templateInfo.setWindowThumbnailBytes(resource.getData(TemplateInfo.THUMBNAIL_KEY));
        }

        return templateInfo;
    }

}
