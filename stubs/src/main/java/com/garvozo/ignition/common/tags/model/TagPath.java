// Stand-in for the host platform: the path of a tag: a provider (source), folder/tag components and
// an optional property. Written "[source]a/b/c" with ".Property" appended for a property.
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.config.Property;

import java.io.Serializable;

public interface TagPath extends Path, Serializable {
    /** The tag provider name, or null/empty for the default provider. */
    String getSource();

    /** The name of the item (the last component). */
    String getItemName();

    /** The property this path addresses, or null for the tag itself. */
    Property<?> getProperty();

    TagPath getParentPath();

    TagPath getChildPath(String name);

    /** This tag's path with the property set. */
    TagPath getChildPath(Property<?> property);

    boolean isAncestorOf(TagPath other);

    /** "[source]a/b/c" (with ".Property" when set). */
    String toStringFull();

    /** "a/b/c" (with ".Property" when set), without the source. */
    String toStringPartial();
}
