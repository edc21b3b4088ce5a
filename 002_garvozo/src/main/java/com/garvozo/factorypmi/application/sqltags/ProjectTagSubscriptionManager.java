/*
 * Keeps tag change listeners for each tag path and turns tag updates, removals and folder changes
 * into events for them. Subscriptions are keyed first by the lowercased partial path string and
 * then by property, and the map is guarded by synchronizing on this. subscribe registers a
 * listener and at once sends it an initial event, pulled from the current tag or NOT_FOUND when
 * there is none. Updates and removals pull a fresh event for every subscribed property and route
 * it through handleTagChanged. That method starts a ChangeNotifier for the matching listeners and
 * re-fires Value and ConfigurationVersion changes as Browse_Value events.
 */
package com.garvozo.factorypmi.application.sqltags;

import com.garvozo.ignition.client.sqltags.impl.ChangeNotifier;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ProjectTagSubscriptionManager implements TagChangeListener {

    private LoggerEx log = LogUtil.getSystemLogger("TagManager.Client.Subscriptions");
    
    /**
     * Maps the lowercased partial path to that path's subscriptions, so lookups ignore case. A
     * plain HashMap, so every read and write happens inside synchronized(this).
     */
    Map<String, TagSubscriptions> subscriptions = new HashMap<String, TagSubscriptions>();

    public ProjectTagSubscriptionManager() {
    }

    /**
     * A path with no property is treated as a subscription to its Value, so a bare tag path and
     * its Value child share one listener list.
     */
    protected TagPath cleanPath(TagPath path) {
        return path.getProperty() == null 
            ? path.getChildPath(WellKnownTagProps.Value)
            : path;
    }
    /**
     * Sends each subscriber of the path an event pulled from the new tag, then bumps the parent
     * folder's configuration version. The folder is notified after the lock is released, and that
     * call takes the lock again.
     */
    public void updateTag(final TagPath path, final ClientTag tag) {
        synchronized (this) {
            String key = path.toStringPartial().toLowerCase();
            TagSubscriptions subs = subscriptions.get(key);
            if (subs != null) {
                subs.updateTag(path, tag);
            }
        }
        notifyFolderChanged(path.getParentPath());
    }
    /**
     * Subscribers get NOT_FOUND for every property they watch, and the parent folder is then
     * notified of the change.
     */
    public void removeTag(final TagPath path) {
        removeTagInternal(path);
        notifyFolderChanged(path.getParentPath());
    }
    protected void removeTagInternal(final TagPath path) {
        synchronized (this) {
            String key = path.toStringPartial().toLowerCase();
            TagSubscriptions subs = subscriptions.get(key);
            if (subs != null) {
                subs.updateTag(path, null);
            }
        }
    }
    /**
     * A rename is sent as NOT_FOUND on the old path and fresh values on the new sibling path. Only
     * updateTag notifies the shared parent folder, so it is notified once.
     */
    public void updateTagName(final TagPath originalPath, final ClientTag newTag) {
        removeTagInternal(originalPath);
        updateTag(originalPath.getParentPath().getChildPath(newTag.getName()), newTag);
    }
    /**
     * Only fires when something subscribed to the folder path itself; the event carries the
     * folder's incremented configuration version.
     */
    protected void notifyFolderChanged(final TagPath folder) {
        synchronized (this) {
            String key = folder.toStringPartial().toLowerCase();
            TagSubscriptions subs = subscriptions.get(key);
            if (subs != null) {
                subs.fireTagChanged(folder);
            }
        }
    }
    /**
     * Turns a TagProp into its Property so lookups in propSubs match the keys taken from
     * subscribed paths.
     */
    protected Property<?> upgradeProp(final Property<?> prop) {
        if (prop instanceof TagProp) {
            return ((TagProp)prop).property();
        }
        return prop;
    }
    /**
     * The reverse lookup, by property name. It falls back to the given property when no TagProp
     * has that name.
     */
    protected Property<?> downgradeProp(final Property<?> prop) {
        TagProp tagProp = TagProp.getProp(prop.getName());
        return tagProp != null ? tagProp : prop;
    }
    public void subscribe(TagPath path, final TagChangeListener listener, final ClientTag currentTag) {
        log.debugf("Subscribing to '%s', tag present=%s", path, currentTag == null ? "no" : "yes");
    
        path = cleanPath(path);
        
        TagSubscriptions sub;
    
        synchronized (this) {
            // NOTE the root path may be deeper than just the folder
            String rootPath = path.toStringPartial().toLowerCase();
    
            // The per-path container is created with the first subscriber for that key.
            sub = subscriptions.computeIfAbsent(rootPath, k -> new TagSubscriptions());
            sub.add(path, listener);
        }
    
        // The initial event is sent outside the lock, using the container captured inside it.
        try {
            if (currentTag != null) {
                TagChangeEvent evt = sub.pullEvent(path, currentTag, path.getProperty());
                log.debugf("Firing initial event: %s", evt);
                listener.tagChanged(evt);
            } else {
                log.debugf("Tried to subscribe to %s, but no tag found at that path.", path);
                listener.tagChanged(new TagChangeEvent(path, QualifiedValue.NOT_FOUND));
            }
        } catch (InvalidListenerException e) {
            // an invalid listener is ignored
        }
    }
    public void unsubscribe(TagPath path, final TagChangeListener listener) {
        // The key is taken from the path as passed, before cleanPath adds a Value property.
        String rootPath = path.toStringPartial().toLowerCase();
    
        path = cleanPath(path);
        synchronized (this) {
    
            TagSubscriptions subs = subscriptions.get(rootPath);
        
            boolean found = subs == null ? false : subs.remove(path, listener);
    
            log.debugf("Unsubscribing from '%s'. Path found? %s", path, found ? "yes" : "no");
    
            // A path entry is dropped once its last listener goes, so the map never keeps empty
            // containers; found is only true when subs is non-null.
            if (found && subs.isEmpty()) {
                subscriptions.remove(rootPath);
            }
        }
    }

    /**
    * Handles delegating out events to the actual listeners.
    * Internal events are handled synchronously
    * While notifications are delegated to the notifier thread
    */
    @Override
    public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
        this.handleTagChanged(e);
    }
    /**
     * Listeners are looked up by the event path's key and its upgraded property. The returned
     * CopyOnWriteArrayList is iterated after the lock is released, so the notifier sees a snapshot
     * unaffected by later subscribes or unsubscribes.
     */
    protected void handleTagChanged(final TagChangeEvent e) {
        final Property<?> p = upgradeProp(e.getTagPath().getProperty());
    
        final List<TagChangeListener> listeners;
        synchronized (this) {
            TagSubscriptions subs = subscriptions.get(e.getTagPath().toStringPartial().toLowerCase());
            listeners = subs == null 
                ? null
                : subs.get(p);
        }
    
        if (listeners != null) {
            log.debugf("Firing to %d listeners on path %s", listeners.size(), e.getTagPath());
            new ChangeNotifier(e, listeners.iterator()).start();
        }
    
        // A Value change is sent again as a Browse_Value event wrapping the same qualified value,
        // so browse subscribers also follow value changes.
        if (WellKnownTagProps.Value.equals(p)) {
            this.handleTagChanged(new TagChangeEvent(e.getTagPath().getChildPath(RuntimeTagProps.Browse_Value), 
                                                     new BasicQualifiedValue(new BrowseValue(e.getValue()))));
        } else if (RuntimeTagProps.ConfigurationVersion.equals(p)) {
            // This expects a Long value, as fireTagChanged produces from the AtomicLong counter.
            this.handleTagChanged(new TagChangeEvent(e.getTagPath().getChildPath(RuntimeTagProps.Browse_Value), 
                                                     new BasicQualifiedValue(new BrowseValue((Long)e.getValue().getValue()))));
        }
    }
    
    /**
     * Holds one path's listeners, grouped by property, and a configuration version counter that
     * starts at 0 and rises by one on each folder change.
     */
    protected class TagSubscriptions {
        AtomicLong configVersion = new AtomicLong(0L);
        
        /**
         * A map of property to the set of listeners associated with that property change (and nothing else)
         */
        Map<Property<?>, List<TagChangeListener>> propSubs = new HashMap<Property<?>, List<TagChangeListener>>();
    
        public TagSubscriptions() {
        }
    
        public boolean isEmpty() {
            return this.propSubs.isEmpty();
        }
    
        public List<TagChangeListener> get(Property<?> p) {
            return this.propSubs.get(p);
        }
    
        public void add(TagPath path, TagChangeListener listener) {
            // Adding the same listener twice puts it in the list twice.
            propSubs.computeIfAbsent(path.getProperty(), k -> new CopyOnWriteArrayList<TagChangeListener>()).add(listener);
        }
    
        /**
         * Removes one occurrence and drops the property's list once it is empty, so get returns
         * null rather than an empty list.
         */
        public boolean remove(TagPath path, TagChangeListener listener) {
            List<TagChangeListener> listeners = this.propSubs.get(path.getProperty());
            boolean found = false;
            if (listeners != null) {
                found = listeners.remove(listener);
                if (listeners.isEmpty()) {
                    this.propSubs.remove(path.getProperty());
                }
            }
            return found;
        }
    
        /**
         * ConfigurationVersion reads the counter, Browse_Value wraps the tag's current value, and
         * any other property is read from the tag through its TagProp form.
         */
        public TagChangeEvent pullEvent(final TagPath path, final ClientTag tag, final Property<?> prop) {
            Object value = null;
            if (RuntimeTagProps.ConfigurationVersion.equals(prop))
                value = configVersion.get();
            else if (RuntimeTagProps.Browse_Value.equals(prop))
                value = new BrowseValue(tag.getCurrentValue());
            else
                value = tag.getAttribute(ProjectTagSubscriptionManager.this.downgradeProp(prop));
    
            return new TagChangeEvent(path.getChildPath(prop), BasicQualifiedValue.fromObject(value));
        }
    
        public void updateTag(final TagPath thisPath, final ClientTag tag) {
            for (Map.Entry<Property<?>, List<TagChangeListener>> e : this.propSubs.entrySet()) {
                // A null tag means the path was removed, so every subscribed property gets
                // NOT_FOUND.
                handleTagChanged(tag != null 
                                    ? pullEvent(thisPath, tag, e.getKey())
                                    : new TagChangeEvent(thisPath.getChildPath(e.getKey()), QualifiedValue.NOT_FOUND)
                                 );
            }
        }
    
        public void fireTagChanged(final TagPath thisPath) {
            // For example, the first change after subscription sends version 1 and the second
            // sends 2.
            handleTagChanged(new TagChangeEvent(thisPath.getChildPath(RuntimeTagProps.ConfigurationVersion), 
                                                BasicQualifiedValue.fromObject(configVersion.incrementAndGet())));
        }
    }

}
