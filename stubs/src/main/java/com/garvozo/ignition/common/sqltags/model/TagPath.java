// Stand-in for the host platform: the tag path of the older tag API: a provider (source) and the
// folder/tag names, written "[source]a/b/c".
package com.garvozo.ignition.common.sqltags.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagPath implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String source;
    private final List<String> parts;

    public TagPath(String source, List<String> parts) {
        this.source = source == null ? "" : source;
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
    }

    /** "[source]a/b/c". */
    public String toStringFull() {
        return "[" + source + "]" + String.join("/", parts);
    }

    @Override
    public String toString() {
        return toStringFull();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagPath && ((TagPath) o).toStringFull().equalsIgnoreCase(toStringFull());
    }

    @Override
    public int hashCode() {
        return toStringFull().toLowerCase().hashCode();
    }
}
