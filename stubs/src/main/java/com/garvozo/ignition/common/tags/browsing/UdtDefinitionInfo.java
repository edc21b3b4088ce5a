// Stand-in for the host platform: a UDT definition: its path, the definition it inherits from and
// its members by relative path.
package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class UdtDefinitionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TagPath path;
    private final TagPath parentType;
    private final Map<TagPath, NodeDescription> members;

    public UdtDefinitionInfo(TagPath path, TagPath parentType, Map<TagPath, NodeDescription> members) {
        this.path = path;
        this.parentType = parentType;
        this.members = Collections.unmodifiableMap(new LinkedHashMap<>(members));
    }

    public TagPath getPath() {
        return path;
    }

    /** The definition this one inherits from, or null. */
    public TagPath getParentType() {
        return parentType;
    }

    public Map<TagPath, NodeDescription> getMemberMap() {
        return members;
    }

    /** The member at the path relative to the definition, or null. */
    public NodeDescription getMember(TagPath relativePath) {
        return members.get(relativePath);
    }
}
