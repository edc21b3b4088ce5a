/*
 * Serves a fixed, read-only tree of client-side system tags through the ClientSubManager
 * interface. The constructor lets a subclass fill the root folder through initTags, then addTag
 * walks that tree once, stores each tag in tagMap under its full path, attaches a bundle tooltip
 * where one exists, and pushes each tag to the shared subscription manager. Reads, browsing and
 * subscriptions all resolve paths through getTag against that map. startup and shutdown start and
 * stop binding on the root folder, and every call that would write or change the tree is refused.
 */
package com.garvozo.factorypmi.application.sqltags.system;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.sqltags.ClientTag;
import com.garvozo.factorypmi.application.sqltags.ProjectTagSubscriptionManager;
import com.garvozo.factorypmi.application.sqltags.system.client.AbstractClientSystemTag;
import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.sqltags.WriteOperation;
import com.garvozo.ignition.client.sqltags.impl.db.ErrorWriteOp;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.tags.tagpaths.SimplifiedTagPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractClientSystemTagManager implements ClientSubManager {
    /**
     * Filled once, by addTag during construction; getTag wraps each lookup path in a
     * SimplifiedTagPath before using it as the key.
     */
    protected final Map<TagPath, ClientTag> tagMap;
    protected final VisionClientContext context;
    protected final String name;

    /**
     * Named after the manager, so for ClientSystemTags it is "Client" and sits under the "System"
     * path.
     */
    private final SystemTagFolder rootFolder;
    /**
     * Shared by addTag, the subscribe methods and startBinding, so listeners and bound tags all go
     * through one manager.
     */
    private final ProjectTagSubscriptionManager subMgr;

    protected AbstractClientSystemTagManager(VisionClientContext context, String name) {
        subMgr = new ProjectTagSubscriptionManager();
        this.context = context;
        this.name = name;
        tagMap = new HashMap<TagPath, ClientTag>();
        rootFolder = new SystemTagFolder(name);

        // initTags is called from this superclass constructor, so subclass instance fields are not
        // yet assigned when it runs; it may rely only on context and name, which are set above. It
        // must run before addTag, or the tree walk would register an empty root.
        initTags(rootFolder);
        addTag(rootFolder, new BasicTagPath("System"));
    }

    protected abstract void initTags(SystemTagFolder folder);

    protected void addTag(ClientTag tag, TagPath context) {
        // The parent path is extended with this tag's name, so the root becomes "System" plus the
        // manager name, and each child extends its parent's path.
        TagPath path = context.getChildPath(tag.getName());

        tagMap.put(path, tag);
        // Children are registered depth-first before this tag's own tooltip and updateTag, so a
        // folder reaches the subscription manager after everything beneath it.
        if (tag.getType() == TagType.Folder) {
            for (TagNode child : tag.getChildren()) {
                addTag((ClientTag) child, path);
            }
        }

        String tooltip = getTooltip(path);
        
        // Only AbstractClientSystemTag exposes _setAttribute, so folders and other ClientTag kinds
        // keep no tooltip even when the bundle has an entry.
        if (tooltip != null && tag instanceof AbstractClientSystemTag) {
            ((AbstractClientSystemTag) tag)._setAttribute(TagProp.Tooltip, new BasicQualifiedValue(tooltip));
        }

        subMgr.updateTag(path, tag);
    }
    
    
    protected String getTooltip(TagPath path) {
    	// The key is "TagTooltip." followed by the path's string form; a null result means no
    	// tooltip is set for that tag.
    	return BundleUtil.get().getString("TagTooltip." + path);
    }

    public ClientTag getTag(TagPath path) {
        return tagMap.get(new SimplifiedTagPath(path));
    }

    /**
     * Keeps the input order and size; any unknown path adds a null entry instead of being skipped.
     */
    public List<Tag> getTags(List<TagPath> paths) {
        List<Tag> ret = new ArrayList<Tag>();
        for (TagPath p : paths) {
            ret.add(getTag(p));
        }
        return ret;
    }

    public TagDiagnostics getTagDiagnostics(TagPath path) {
        Tag t = getTag(path);

        // An unknown path still gets a diagnostics object, built with false, rather than null.
        if (t == null) {
            return new TagDiagnostics(path, false);
        }
        else {
            TagDiagnostics t1 = new TagDiagnostics(path, true);
            TagDiagnostics ret = t1;
            ret.getDiagnostics().addInfo("Last Value", t.getCurrentValue());
            
            return ret;
        }
    }

    public void subscribe(TagPath path, TagChangeListener listener) {
        // The current tag is looked up and handed over with the listener; for an unknown path that
        // tag is null.
        subMgr.subscribe(path, listener, getTag(path));
    }

    public void subscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        // Sizes are checked before any listener is added, so a mismatch leaves no partial
        // subscriptions behind.
        if (paths.size() != listeners.size()) {
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        }

        for (int i = 0; i < paths.size(); i++) {
            subscribe(paths.get(i), listeners.get(i));
        }
    }    

    public void unsubscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        // Same up-front size check as subscribe, so a mismatch removes nothing.
        if (paths.size() != listeners.size()) {
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        }

        for (int i = 0; i < paths.size(); i++) {
            unsubscribe(paths.get(i), listeners.get(i));
        }
    }

    public void unsubscribe(TagPath path, TagChangeListener listener) {
        subMgr.unsubscribe(path, listener);
    }

    public void shutdown() {
        rootFolder.stopBinding();
    }

    public void startup() {
        // Binding starts at the same "System" base path used by the constructor, so bound values
        // reach the same paths registered in tagMap.
        rootFolder.startBinding(context, new BasicTagPath("System"), subMgr);
    }

    public List<QualifiedValue> read(List<TagPath> paths) {
        List<QualifiedValue> ret = new ArrayList<QualifiedValue>();
        for (TagPath p : paths) {
            ClientTag t = getTag(p);
            // The tag is found through the full path, then the path's property part picks the
            // attribute to return; a missing tag gives NOT_FOUND instead of null.
            ret.add(t == null? QualifiedValue.NOT_FOUND : t.getAttribute(p.getProperty()));
        }

        return ret;
    }

    public WriteOperation write(TagPath path, Object value) {
        // Never writes: every request returns an already-failed operation with this message.
        return new ErrorWriteOp(path, value, "Cannot write to system tags.");
    }

    public List<Tag> browse(TagPath root) {
        ClientTag tag = getTag(root);

        // A missing path or a non-folder tag both give an empty list, which is immutable.
        if (tag != null && tag.getType() == TagType.Folder) {
            List<TagNode> tagNodes = tag.getChildren();
            return new ArrayList<Tag>(tagNodes);
        }
        return Collections.emptyList();
    }

    public List<TagPath> addTags(TagPath parentFolder, List<Tag> tags, CollisionPolicy policy) throws Exception {
        throw new UnsupportedOperationException();
    }


    public void editTags(List<TagPath> paths, TagDiff edit) {
        throw new UnsupportedOperationException();
    }

    public void removeTags(List<TagPath> tagPath) throws Exception {
        throw new UnsupportedOperationException();
    }

    public List<TagPath> moveTags(TagPath parentFolder, List<TagPath> tagPaths, boolean copy, CollisionPolicy collisionPolicy) {
        throw new UnsupportedOperationException();
    }
}
