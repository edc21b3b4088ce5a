// Stand-in for the host platform: parses tag path strings "[source]a/b/c.Property". A source of
// "." makes the path relative to a parent folder ("[.]../Other" goes one folder up).
package com.garvozo.ignition.common.tags.paths.parser;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagPathParser {
    public static final String RELATIVE_SOURCE = ".";

    public static TagPath parse(String path) throws IOException {
        return parse(null, path);
    }

    /** Parses the path; a path without "[source]" gets the default source. */
    public static TagPath parse(String defaultSource, String path) throws IOException {
        if (path == null) {
            throw new IOException("Tag path is null.");
        }
        String s = path.trim();
        String source = defaultSource;
        if (s.startsWith("[")) {
            int close = s.indexOf(']');
            if (close < 0) {
                throw new IOException("Missing ']' in tag path '" + path + "'.");
            }
            source = s.substring(1, close).trim();
            s = s.substring(close + 1);
        }
        if (s.contains("[") || s.contains("]")) {
            throw new IOException("Unexpected bracket in tag path '" + path + "'.");
        }
        List<String> parts = new ArrayList<>();
        Property<?> property = null;
        String[] comps = s.split("[/\\\\]");
        for (int i = 0; i < comps.length; i++) {
            String c = comps[i].trim();
            if (c.isEmpty()) {
                continue;
            }
            if (i == comps.length - 1 && !c.equals("..") && c.lastIndexOf('.') > 0) {
                int dot = c.lastIndexOf('.');
                property = propertyFor(c.substring(dot + 1));
                c = c.substring(0, dot);
            }
            parts.add(c);
        }
        return new BasicTagPath(source, parts, property);
    }

    /** Like parse, but null for an invalid path. */
    public static TagPath parseSafe(String path) {
        try {
            return path == null ? null : parse(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** Like parse with a default source, but null for an invalid path. */
    public static TagPath parseSafe(String defaultSource, String path) {
        try {
            return path == null ? null : parse(defaultSource, path);
        } catch (IOException e) {
            return null;
        }
    }

    /** The tag property of the name (case ignored): a TagProp, else a well-known tag property, else a new one. */
    static Property<?> propertyFor(String name) {
        TagProp prop = TagProp.getProp(name);
        if (prop != null) {
            return prop;
        }
        for (Property<?> p : List.of(WellKnownTagProps.EngUnit, WellKnownTagProps.EngLow, WellKnownTagProps.EngHigh,
                WellKnownTagProps.HistoryEnabled, WellKnownTagProps.HistoryProvider)) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return new BasicProperty<>(name, Object.class);
    }

    /**
     * Resolves a relative path (source ".") against the parent folder path; ".." components go up a
     * folder. Other paths, or a relative path without a parent, come back as they are.
     */
    public static TagPath derelativize(TagPath path, TagPath parent) {
        if (path == null || parent == null || !RELATIVE_SOURCE.equals(path.getSource())) {
            return path;
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < parent.getPathLength(); i++) {
            parts.add(parent.getPathComponent(i));
        }
        for (int i = 0; i < path.getPathLength(); i++) {
            String c = path.getPathComponent(i);
            if ("..".equals(c)) {
                if (parts.isEmpty()) {
                    throw new IllegalArgumentException("Relative path '" + path + "' goes above the root of '" + parent + "'.");
                }
                parts.remove(parts.size() - 1);
            } else {
                parts.add(c);
            }
        }
        return new BasicTagPath(parent.getSource(), parts, path.getProperty());
    }
}
