package com.garvozo.factorypmi.application.sqltags;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

/**
 * Client tag tree node. Bindings are started and stopped recursively through folders, and state
 * moves between tag objects when configuration is reloaded.
 */
public interface ClientTag extends TagNode, MutableTag {

    /**
     * Transfer relevant state, such as the current value, from this tag to otherTag.
     */
    void transferState(ClientTag otherTag);

    /**
     * Notify that the tag has been deleted.
     */
    void notifyTagDeleted();

    boolean hasPermission(boolean write);

    /**
     * Implementations may apply only part of the diff.
     */
    void applyDiff(TagDiff eventTag);

    void addChild(Tag child);

    Tag removeChild(String childName);

    ClientTag findChild(String childName);

    void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener);

    void stopBinding();

}
