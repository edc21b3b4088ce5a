// Stand-in for the host platform: a path of string parts, written "a/b/c".
package com.garvozo.ignition.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class StringPath implements Path, Serializable {
    private static final long serialVersionUID = 1L;
    public static final StringPath ROOT = new StringPath(Collections.emptyList());

    private final List<String> parts;

    public StringPath(List<String> parts) {
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
    }

    /** Parses "a/b/c"; empty parts are dropped. */
    public static StringPath parse(String path) {
        if (path == null || path.isEmpty()) {
            return ROOT;
        }
        List<String> p = new ArrayList<>(Arrays.asList(path.split("/")));
        p.removeIf(String::isEmpty);
        return new StringPath(p);
    }

    public List<String> getParts() {
        return parts;
    }

    @Override
    public int getPathLength() {
        return parts.size();
    }

    @Override
    public String getPathComponent(int index) {
        return parts.get(index);
    }

    @Override
    public String getLastPathComponent() {
        return parts.isEmpty() ? null : parts.get(parts.size() - 1);
    }

    public StringPath getParentPath() {
        return parts.isEmpty() ? null : new StringPath(parts.subList(0, parts.size() - 1));
    }

    public StringPath getChildPath(String name) {
        List<String> p = new ArrayList<>(parts);
        p.add(name);
        return new StringPath(p);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringPath s && s.parts.equals(parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return String.join("/", parts);
    }
}
