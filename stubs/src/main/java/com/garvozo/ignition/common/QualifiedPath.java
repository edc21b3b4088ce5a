// Stand-in for the host platform: a path of typed components, written "id:value:/id2:value2"
// (for example "histprov:db:/drv:gw:/tag:folder/tag").
package com.garvozo.ignition.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class QualifiedPath implements Path, Serializable {
    private static final long serialVersionUID = 1L;
    public static final String SEPARATOR = ":/";

    public static final QualifiedPath ROOT = new QualifiedPath(Collections.emptyList());

    private final List<StringPair> components;

    /** The empty (root) path. */
    public QualifiedPath() {
        this(Collections.emptyList());
    }

    public QualifiedPath(List<StringPair> components) {
        this.components = Collections.unmodifiableList(new ArrayList<>(components));
    }

    /** A path from id, value pairs. */
    public static QualifiedPath of(String... idsAndValues) {
        if (idsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("QualifiedPath.of needs id, value pairs.");
        }
        List<StringPair> c = new ArrayList<>();
        for (int i = 0; i < idsAndValues.length; i += 2) {
            c.add(new StringPair(idsAndValues[i], idsAndValues[i + 1]));
        }
        return new QualifiedPath(c);
    }

    public static QualifiedPath parse(String path) {
        List<StringPair> c = new ArrayList<>();
        if (path != null && !path.isBlank()) {
            for (String comp : path.split(SEPARATOR)) {
                int colon = comp.indexOf(':');
                if (colon < 0) {
                    throw new IllegalArgumentException("Invalid qualified path component '" + comp + "' in '" + path + "'.");
                }
                c.add(new StringPair(comp.substring(0, colon), comp.substring(colon + 1)));
            }
        }
        return new QualifiedPath(c);
    }

    public List<StringPair> getComponents() {
        return components;
    }

    /** This path with one more component. */
    public QualifiedPath extend(String id, String value) {
        List<StringPair> c = new ArrayList<>(components);
        c.add(new StringPair(id, value));
        return new QualifiedPath(c);
    }

    public QualifiedPath getParentPath() {
        return components.isEmpty() ? null : new QualifiedPath(components.subList(0, components.size() - 1));
    }

    @Override
    public int getPathLength() {
        return components.size();
    }

    /** The value of the component at the index. */
    @Override
    public String getPathComponent(int index) {
        return components.get(index).getValue();
    }

    /** The value of the first component with the id, or null. */
    public String getPathComponent(String id) {
        for (StringPair p : components) {
            if (p.getKey().equals(id)) {
                return p.getValue();
            }
        }
        return null;
    }

    public boolean hasPathComponent(String id) {
        return getPathComponent(id) != null;
    }

    @Override
    public String getLastPathComponent() {
        return components.isEmpty() ? null : components.get(components.size() - 1).getValue();
    }

    public String getLastPathComponentId() {
        return components.isEmpty() ? null : components.get(components.size() - 1).getKey();
    }

    /** True when the other path starts with all of this path's components and is longer. */
    public boolean isAncestorOf(QualifiedPath other) {
        if (other == null || other.components.size() <= components.size()) {
            return false;
        }
        return other.components.subList(0, components.size()).equals(components);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedPath q && q.components.equals(components);
    }

    @Override
    public int hashCode() {
        return Objects.hash(components);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (StringPair p : components) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(p.getKey()).append(':').append(p.getValue());
        }
        return sb.toString();
    }
}
