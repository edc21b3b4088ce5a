/*
 * Walks a Swing hierarchy of Vision containers depth-first. It calls a visitor's visit on each
 * component and brackets each container's children with push and pop. A false from visit on a
 * container stops the walk from descending into that container's children. The nested visitors
 * each make one pass over the hierarchy. They count template use and batch-deserialize repeated
 * templates, initialize templates and bindings, apply security restrictions through a stack of
 * ancestor permissions, run startup and shutdown, spread a locale change, and load UDT
 * definitions.
 */
package com.garvozo.factorypmi.application.components.util;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.DynamicPropertyProvider;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.template.TemplateHolder;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.application.model.TemplateInfo;
import com.garvozo.factorypmi.application.model.TemplateManager;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.model.security.ComponentPermissions;
import com.garvozo.vision.api.client.components.model.security.ComponentRestriction;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class ComponentVisitor {
    
    /**
     * Shared logger that walk uses to trace each child it walks or visits.
     */
    protected static final LoggerEx LOG = LogUtil.getLogger("vision.ComponentVisitor");
    
    
    /**
     * Visit a component, and return a boolean for whether this should be continued on any of its children.
     * 
     * @param component
     * @return true if we should move on to looking at this component's children, or false to stop (really just used by
     * BindingInitVisitor).
     */
    public abstract boolean visit(JComponent component);
    
    /**
     * Called by walk for each container after that container's own visit and before any of its
     * children; the default does nothing.
     */
    public void push(JComponent container) {
    }
    
    /**
     * Called by walk after a container's children are handled, even when visit returned false and
     * no child was visited, so an override can undo what push recorded.
     */
    public void pop(JComponent container) {
    }
    
    
    /**
     * Entry point that also visits the root container itself.
     */
    public static void walk(VisionContainer container, ComponentVisitor visitor) {
        walk(container, visitor, false);
    }
    
    /**
     * Order per container: visit (unless the root is skipped), push, children in index order, pop.
     * For a plain child the result of visit is ignored; a nested container is walked recursively
     * and its own visit is never skipped.
     */
    public static void walk(VisionContainer container, ComponentVisitor visitor, boolean skipVisitRoot) {
        
        // With skipVisitRoot true nothing asks visit, so the root's children are always walked.
        boolean visitChildren = true;
        
        //whether we should visit this component's children. starts as true in case the root itself isn't visited.
        if (!skipVisitRoot)
            visitChildren = visitor.visit((JComponent) container);
        
        
        // pre-visit notification
        visitor.push((JComponent) container);
        
        //go down through all the children if someone hasn't asked us to stop here.
        for (int i = 0; visitChildren && i < container.getComponentCount(); i++) {
            JComponent comp = (JComponent) container.getComponent(i);
            if (comp instanceof VisionContainer) {
                LOG.tracef("Walking component: %s", comp);
                walk((VisionContainer) comp, visitor, false);
            } else {
                LOG.tracef("Visiting component: %s", comp);
                // The returned boolean is discarded, since a leaf has no children to descend into.
                visitor.visit(comp);
            }
        }
        
        // post-visit notification
        visitor.pop((JComponent) container);
    }
    
    /**
     * Used in two steps: walk the hierarchy to count the holders that reference each template
     * path, then call loadInstances to deserialize the templates used more than once. Counts
     * accumulate across walks on the same instance.
     */
    public static class TemplatePreDeserializeVisitor extends ComponentVisitor {
        
        /**
         * Keyed by template path, and blank paths are never counted; three holders on path A and
         * one on path B leave {A=3, B=1}.
         */
        private Map<String, Integer> counts = new HashMap<String, Integer>();
        
        @Override
        public boolean visit(JComponent component) {
            // Returning false for a holder means templates nested inside a loaded template are not
            // counted.
            if (component instanceof TemplateHolder) {
                String path = ((TemplateHolder) component).getTemplatePath();
                if (StringUtils.isNotBlank(path)) {
                    if (counts.containsKey(path))
                        counts.put(path, counts.get(path) + 1);
                    else
                        counts.put(path, 1);
                }
                //don't walk down into any template root
                return false;
            }
            return true;
        }
        
        
        /**
         * For each path with count n > 1, resolves the resource, reads its serialized bytes and
         * deserializes n separate copies in one call, queued under the folder path. Returns null
         * when no path is preloaded, so callers must handle null.
         */
        public TemplateManager.InstanceCache loadInstances(VisionClientContext context) {
            TemplateManager templateManager = context.getTemplateManager();
            
            TemplateManager.InstanceCache cache = null;
            
            //check it to see if any templates were used more than once
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                String templatePath = entry.getKey();
                int count = entry.getValue();
                
                // Templates used once are skipped; with {A=3, B=1} only A is preloaded, as three
                // copies.
                if (count > 1) {
                    ResourcePath resourceId = templateManager.getId(templatePath);
                    if (resourceId != null) {
                        
                        // Each path's deserialization holds the module-wide lock, so it cannot
                        // overlap other code that synchronizes on the same lock.
                        synchronized (VisionModule.DESERIALIZE_LOCK) {
                            try {
                                String path = resourceId.getFolderPath();
                                TemplateInfo info = templateManager.getTemplateInfo(path);
                                // Missing info or empty bytes skip the path without creating the
                                // cache.
                                if (info != null && info.getSerializedBytes() != null && info.getSerializedBytes().length > 0) {
                                    
                                    XMLDeserializer deserializer = context.createDeserializer();
                                    // Exactly count results are requested; the loop takes the
                                    // first root object of each result as one template copy.
                                    List<DeserializationContext> results = deserializer.deserializeMultiple(info.getSerializedBytes(), count);
                                    Deque<VisionTemplate> templates = new LinkedList<VisionTemplate>();
                                    
                                    for (int i = 0; i < count; i++) {
                                        VisionTemplate template = (VisionTemplate) results.get(i).getRootObjects().get(0);
                                        templates.add(template);
                                    }
                                    
                                    // The cache is created lazily, which is why the method can
                                    // return null.
                                    if (cache == null) cache = new TemplateManager.InstanceCache();
                                    cache.addPreLoad(path, templates);
                                    
                                    
                                }
                            } catch (Exception e) {
                                // A failure on one path is logged and the loop goes on to the
                                // other paths; nothing from the failed path is added.
                                Logger.getLogger("ComponentVisitor.TemplatePreloader").error("Error pre-loading template: " + templatePath, e);
                            }
                        }
                        
                        
                    }
                }
                
            }
            
            return cache;
            
        }
        
        
    }
    
    /**
     * Goes down through the hierarchy and initializes each template using the given context.
     */
    public static class TemplateHolderVisitor extends ComponentVisitor {
        VisionClientContext context;
        
        public TemplateHolderVisitor(VisionClientContext context) {
            this.context = context;
        }
        
        
        @Override
        public boolean visit(JComponent component) {
            if (component instanceof TemplateHolder) {
                ((TemplateHolder) component).initTemplate(context);
                // Holders stop the descent; their content is left to initTemplate.
                return false;
            } else {
                return true;
            }
        }
    }
    
    /**
     * Applies restrictions for the given roles. A container that does not inherit pushes its own
     * permissions, so an inheriting descendant is checked against its nearest such ancestor. With
     * an empty stack an inheriting component is granted.
     */
    public static class ComponentSecurityVisitor extends ComponentVisitor {
        
        private List<String> roles;
        
        /**
         * The head of the list is the innermost container that has its own permissions.
         */
        private LinkedList<PermissionSet> stack = new LinkedList<PermissionSet>();
        
        
        public ComponentSecurityVisitor(List<String> roles) {
            this.roles = roles;
            
        }
        
        
        /**
         * Runs after the container's own visit, so the container is judged by its ancestor's set
         * while its children see the container's own set.
         */
        @Override
        public void push(JComponent container) {
            ComponentPermissions permissions = ComponentPermissions.get(container);
            if (!permissions.isInheritPermissions()) {
                stack.push(new PermissionSet(container, permissions));
            }
        }
        
        @Override
        public void pop(JComponent container) {
            if (!stack.isEmpty()) {
                // Pops only when the top entry belongs to this container (compared by identity),
                // since an inheriting container pushed nothing and must not remove an ancestor's
                // entry.
                if (stack.peek().container == container) {
                    stack.pop();
                }
            }
        }
        
        @Override
        public boolean visit(JComponent component) {
            boolean granted;
            ComponentPermissions permissions = ComponentPermissions.get(component);
            
            // Example: an inheriting button inside a panel whose own permissions deny the roles is
            // denied; with nothing on the stack it would be granted.
            if (permissions.isInheritPermissions()) {
                granted = stack.isEmpty() || stack.peek().permissions.hasAccess(roles);
            } else {
                granted = permissions.hasAccess(roles);
            }
            
            // The restrictions come from the component's own permissions even when the ancestor's
            // set decided access.
            if (!granted) {
                for (ComponentRestriction restriction : permissions.getRestrictions()) {
                    restriction.apply(component);
                }
            }
            
            // Always continues, so nested components are checked too.
            return true;
        }
        
        //pairs a container with the permissions it defines for its children
        private static class PermissionSet {
            JComponent container;
            ComponentPermissions permissions;
            
            public PermissionSet(JComponent container, ComponentPermissions permissions) {
                this.container = container;
                this.permissions = permissions;
            }
        }
        
    }
    
    /**
     * Hands each binding root its own initialize call and does not descend beneath it.
     */
    public static class BindingInitVisitor extends ComponentVisitor {
        
        VisionClientContext context;
        
        public BindingInitVisitor(VisionClientContext context) {
            this.context = context;
        }
        
        @Override
        public boolean visit(JComponent component) {
            //don't go into templates, they do their own initialization
            if (component instanceof BindingRoot) {
                ((BindingRoot) component).initialize(context);
                //no need to go down through this, initialize does it all
                return false;
            } else {
                return true;
            }
        }
    }
    
    /**
     * Binding roots start themselves and stop the descent; other lifecycle components start with
     * the context and their children are still visited. A component that is both gets only
     * startup().
     */
    public static class StartupVisitor extends ComponentVisitor {
        VisionClientContext context;
        
        public StartupVisitor(VisionClientContext context) {
            this.context = context;
        }
        
        @Override
        public boolean visit(JComponent component) {
            if (component instanceof BindingRoot) {
                ((BindingRoot) component).startup();
                return false;
            } else {
                if (component instanceof ComponentLifecycle) {
                    ((ComponentLifecycle) component).startupComponent(context);
                }
                return true;
            }
        }
    }
    
    /**
     * Mirrors StartupVisitor with the same precedence: a binding root's shutdown replaces the
     * lifecycle call, and its children are not visited.
     */
    public static class ShutdownVisitor extends ComponentVisitor {
        @Override
        public boolean visit(JComponent component) {
            if (component instanceof BindingRoot) {
                ((BindingRoot) component).shutdown();
                return false;
            } else {
                if (component instanceof ComponentLifecycle) {
                    ((ComponentLifecycle) component).shutdownComponent();
                }
                return true;
            }
        }
    }
    
    /**
     * Listeners are notified before the component's own locale is set.
     */
    public static class LocaleChangedVisitor extends ComponentVisitor {
        
        Locale newLocale;
        
        public LocaleChangedVisitor(Locale newLocale) {
            this.newLocale = newLocale;
        }
        
        
        @Override
        public boolean visit(JComponent component) {
            if (component instanceof LocaleListener) {
                ((LocaleListener) component).localeChanged(newLocale);
            }
            
            component.setLocale(newLocale);
            
            if (component instanceof TemplateHolder) {
                TemplateHolder th = ((TemplateHolder) component);
                if (th.getLoadedTemplate() != null) {
                    // The holder's loaded template is walked with this same visitor, visiting its
                    // root as well, so the template content gets the new locale.
                    walk(th.getLoadedTemplate(), this, false);
                }
            }
            
            return true;
            
        }
    }
    
    /**
     * Visit always returns true, so UDT properties at every level of the hierarchy are
     * initialized.
     */
    public static class UDTInitVisitor extends ComponentVisitor {
        
        ClientContext context;
        
        public UDTInitVisitor(ClientContext context) {
            this.context = context;
        }
        
        @Override
        public boolean visit(JComponent component) {
            initialize(component, context);
            return true;
        }
        
        /**
         * Static, so it can serve one component outside a walk. It initializes each non-null
         * UDTProperty value, gathers the distinct qualified types, fetches all of their
         * definitions in one tag manager request, then gives each property its definition.
         */
        public static void initialize(JComponent component, ClientContext context) {
            if (component instanceof DynamicPropertyProvider) {
                DynamicPropertyDescriptor[] properties = ((DynamicPropertyProvider) component).getProperties();
                //should always be true
                if (properties != null) {
                    ArrayList<UDTProperty> udtsToUpdate = new ArrayList<UDTProperty>();
                    
                    // A set, so properties sharing a type are fetched once; three properties over
                    // two types request two definitions.
                    HashSet<TagPath> typesToFetch = new HashSet<TagPath>();
                    for (DynamicPropertyDescriptor property : properties) {
                        if (property.getPropertyType() == UDTProperty.class) {
                            UDTProperty prop = (UDTProperty) property.getValue();
                            if (prop != null) {
                                udtsToUpdate.add(prop);
                                typesToFetch.add(prop.getQualifiedType());
                                // Each property is initialized before the definitions are fetched,
                                // so it is bound before updateDefinition reaches it.
                                prop.initialize(component, property.getName(), context);
                            }
                        }
                    }
    
                    // Closing the debugDuration handle at the end of the block ends the timed
                    // "updateUdts" span.
                    try (Closeable ignored = LOG.debugDuration("updateUdts")) {
                        Map<TagPath, UdtDefinitionInfo> typeDefinitions = context.getTagManager().getTypeDefinitions(new ArrayList<TagPath>(typesToFetch));

                        for (UDTProperty udtProperty : udtsToUpdate) {
                            // A type missing from the returned map gives null, which is passed to
                            // updateDefinition unchanged.
                            UdtDefinitionInfo udt = typeDefinitions.get(udtProperty.getQualifiedType());
                            udtProperty.updateDefinition(udt, false);
                        }
                    } catch (Exception e) {
                        // An exception from the fetch or from any update is shown to the user and
                        // stops the remaining updates for this component; the walk continues.
                        ErrorUtil.showError("Unexpected exception retrieving UDT definitions during component startup", e);
                    }
                }
            }
            
        }
    }
}
