// Stand-in for the host platform: a client-side tag provider (project client tags, client system
// tags): it holds tags by path, reads, writes, browses and edits them and tells subscribers of changes.
package com.garvozo.ignition.client.sqltags;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.List;

public interface ClientSubManager {
    Tag getTag(TagPath path);

    List<Tag> getTags(List<TagPath> paths);

    void subscribe(TagPath path, TagChangeListener listener);

    void unsubscribe(TagPath path, TagChangeListener listener);

    void subscribe(List<TagPath> paths, List<TagChangeListener> listeners);

    void unsubscribe(List<TagPath> paths, List<TagChangeListener> listeners);

    void startup();

    void shutdown();

    List<QualifiedValue> read(List<TagPath> paths);

    WriteOperation write(TagPath path, Object value);

    /** The tags directly in the folder. */
    List<Tag> browse(TagPath root);

    List<TagPath> addTags(TagPath parentFolder, List<Tag> tags, CollisionPolicy policy) throws Exception;

    void editTags(List<TagPath> paths, TagDiff edit);

    void removeTags(List<TagPath> paths) throws Exception;

    List<TagPath> moveTags(TagPath parentFolder, List<TagPath> paths, boolean copy, CollisionPolicy policy) throws Exception;
}
