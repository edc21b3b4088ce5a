// Stand-in for the host platform: a plain, immutable tag path.
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class BasicTagPath implements TagPath {
    private static final long serialVersionUID = 1L;

    private final String source;
    private final List<String> parts;
    private final Property<?> property;

    /** The root of a provider. */
    public BasicTagPath(String source) {
        this(source, Collections.emptyList(), null);
    }

    public BasicTagPath(String source, List<String> parts) {
        this(source, parts, null);
    }

    public BasicTagPath(String source, List<String> parts, Property<?> property) {
        this.source = source;
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts == null ? Collections.emptyList() : parts));
        this.property = property;
    }

    /** The path of the second (relative) path's components below the first. */
    public static TagPath append(TagPath base, TagPath relative) {
        List<String> p = new ArrayList<>();
        for (int i = 0; i < base.getPathLength(); i++) {
            p.add(base.getPathComponent(i));
        }
        for (int i = 0; i < relative.getPathLength(); i++) {
            p.add(relative.getPathComponent(i));
        }
        return new BasicTagPath(base.getSource(), p, relative.getProperty());
    }

    @Override
    public String getSource() {
        return source;
    }

    public List<String> getPathParts() {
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

    @Override
    public String getItemName() {
        return getLastPathComponent();
    }

    @Override
    public Property<?> getProperty() {
        return property;
    }

    @Override
    public TagPath getParentPath() {
        if (property != null) {
            return new BasicTagPath(source, parts);
        }
        if (parts.isEmpty()) {
            return null;
        }
        return new BasicTagPath(source, parts.subList(0, parts.size() - 1));
    }

    @Override
    public TagPath getChildPath(String name) {
        List<String> p = new ArrayList<>(parts);
        p.add(name);
        return new BasicTagPath(source, p);
    }

    @Override
    public TagPath getChildPath(Property<?> prop) {
        return new BasicTagPath(source, parts, prop);
    }

    @Override
    public boolean isAncestorOf(TagPath other) {
        if (other == null || !Objects.equals(norm(source), norm(other.getSource()))
            || other.getPathLength() < parts.size()) {
            return false;
        }
        for (int i = 0; i < parts.size(); i++) {
            if (!parts.get(i).equalsIgnoreCase(other.getPathComponent(i))) {
                return false;
            }
        }
        return other.getPathLength() > parts.size() || (property == null && other.getProperty() != null);
    }

    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    @Override
    public String toStringFull() {
        return "[" + (source == null ? "" : source) + "]" + toStringPartial();
    }

    @Override
    public String toStringPartial() {
        String s = String.join("/", parts);
        return property == null ? s : s + "." + property.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TagPath other) || other.getPathLength() != parts.size()
            || !norm(source).equals(norm(other.getSource()))) {
            return false;
        }
        for (int i = 0; i < parts.size(); i++) {
            if (!parts.get(i).equalsIgnoreCase(other.getPathComponent(i))) {
                return false;
            }
        }
        String p1 = property == null ? null : property.getName().toLowerCase();
        String p2 = other.getProperty() == null ? null : other.getProperty().getName().toLowerCase();
        return Objects.equals(p1, p2);
    }

    @Override
    public int hashCode() {
        return toStringFull().toLowerCase().hashCode();
    }

    /** The full form; a path without a source (relative, e.g. a UDT member) in its partial form. */
    @Override
    public String toString() {
        return norm(source).isEmpty() ? toStringPartial() : toStringFull();
    }
}
