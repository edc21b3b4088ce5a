// Stand-in for the host platform: a tag's node description carried as a value; or, for a changed
// tag, its value or configuration version.
package com.garvozo.ignition.common.tags.browsing;

import java.io.Serializable;

public class BrowseValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final NodeDescription description;
    private final Object value;

    public BrowseValue(NodeDescription description) {
        this.description = description;
        this.value = description;
    }

    /** A browse value carrying a tag's value or configuration version. */
    public BrowseValue(Object value) {
        this.description = value instanceof NodeDescription d ? d : null;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public NodeDescription getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
