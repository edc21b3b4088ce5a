/*
 * Folder node in the client tag tree: it keeps child tags in a list searched by name ignoring
 * case. Binding, unbinding and deletion are passed down to every child. Adding, replacing or
 * removing a child fires a full browse change for the folder. Folders report the Folder type,
 * always read as enabled, refuse to be disabled and take only renames from a diff.
 */
package com.garvozo.factorypmi.application.sqltags;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClientTagFolder extends AbstractClientTag {

    /**
     * Null until the first addChild or setChildren, and the methods here check for null before
     * use.
     */
    List<ClientTag> children;

    public ClientTagFolder() {
        super(null, null, null);
    }

    public ClientTagFolder(String name) {
        super(name, null, null);
    }

    public List<ClientTag> getChildren() {
        return children;
    }

    /**
     * Keeps the caller's list itself, so later changes by either side affect the other.
     */
    public void setChildren(List<ClientTag> list) {
        this.children = list;
    }

    public void addChild(Tag tag) {
        if (children == null)
            children = new ArrayList<ClientTag>();
        // A child whose name matches an existing one ignoring case replaces it in place, keeping
        // names unique regardless of case. A tag that is not a ClientTag fails the cast.
        int idx = indexOf(tag.getName());
        if (idx == -1) {
            children.add((ClientTag) tag);
        } else {
            children.set(idx, (ClientTag) tag);
        }
        fireTagChange(null);
    }

    @Override
    public void notifyTagDeleted() {
        // The folder marks itself deleted first, then each child recursively.
        super.notifyTagDeleted();
        if (children != null) {
            for (ClientTag tag : children) {
                tag.notifyTagDeleted();
            }
        }
    }

    public TagType getType() {
        return TagType.Folder;
    }

    public boolean isEnabled() {
        return true;
    }

    public void setEnabled(boolean en) {
        // Folders cannot be disabled; isEnabled above always reports true.
        throw new UnsupportedOperationException("Cannot disable a folder.");
    }

    public ClientTag findChild(String tagName) {
        int idx = indexOf(tagName);
        return idx == -1 ? null : children.get(idx);
    }

    private int indexOf(String tagName) {
        if (children == null || tagName == null)
            return -1;
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getName().equalsIgnoreCase(tagName))
                return i;
        }
        return -1;
    }

    /**
     * Removes the first child matching ignoring case and returns it, or null. The change event is
     * fired even when nothing was removed.
     */
    public Tag removeChild(String childName) {
        if (children == null || childName == null)
            return null;

        Iterator<ClientTag> iter = children.iterator();
        Tag tag = null;
        while (iter.hasNext()) {
            tag = iter.next();
            if (tag.getName().equalsIgnoreCase(childName)) {
                iter.remove();
                break;
            }
            // Reset on each miss so a scan that finds nothing returns null instead of the last
            // child visited.
            tag = null;
        }
        fireTagChange(null);
        return tag;
    }

    @Override
    public void applyDiff(TagDiff diff) {
        if (diff.isNameChanged()) {
            setName(diff.getName());
        }

    }


    @Override
    public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
        // The folder is bound first so getPath reflects the new context, and each child then takes
        // the folder's own path as its context.
        super.startBinding(appContext, pathContext, rootListener);
        TagPath nextPath = getPath();

        List<? extends ClientTag> children = getChildren();
        if (children != null) {
            for (ClientTag tag : children) {
                tag.startBinding(appContext, nextPath, rootListener);
            }
        }
    }


    @Override
    public void stopBinding() {
        super.stopBinding();

        List<? extends ClientTag> children = getChildren();
        if (children != null) {
            for (ClientTag tag : children) {
                tag.stopBinding();
            }
        }
    }

}
