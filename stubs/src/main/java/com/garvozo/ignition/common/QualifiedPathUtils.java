// Stand-in for the host platform: conversions between qualified paths and tag paths.
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class QualifiedPathUtils {
    private QualifiedPathUtils() {
    }

    /**
     * The text as a qualified path: "id:value:/id:value" as such; otherwise (for example "[p]a/b"
     * or "p/a/b") one component without an id per name. Blank text gives null.
     */
    public static QualifiedPath parsePossibleTagpathNew(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String s = text.trim();
        if (s.contains(QualifiedPath.SEPARATOR) || s.matches("^[A-Za-z]+:[^/].*")) {
            return QualifiedPath.parse(s);
        }
        s = s.replace("[", "").replace("]", "/");
        List<StringPair> parts = new ArrayList<>();
        for (String p : s.split("/")) {
            if (!p.isEmpty()) {
                parts.add(new StringPair(null, p));
            }
        }
        return new QualifiedPath(parts);
    }

    /** The string form of a historical path: "[p]a/b" for a provider ("prov") and tag ("tag") path, else the qualified path. */
    public static String toStringFromHistoricalPath(QualifiedPath path) {
        if (path.getPathLength() == 2 && path.getPathComponent("prov") != null && path.getPathComponent("tag") != null) {
            return "[" + path.getPathComponent("prov") + "]" + path.getPathComponent("tag");
        }
        return path.toString();
    }

    /** The same as {@link #toTagPathNew}, as a tag path of the older tag API. */
    public static com.garvozo.ignition.common.sqltags.model.TagPath toTagPath(QualifiedPath path) {
        TagPath p = toTagPathNew(path);
        if (p == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < p.getPathLength(); i++) {
            parts.add(p.getPathComponent(i));
        }
        return new com.garvozo.ignition.common.sqltags.model.TagPath(p.getSource(), parts);
    }

    /** The tag path of a qualified path's provider ("prov") and tag ("tag") components; null without a tag. */
    public static TagPath toTagPathNew(QualifiedPath path) {
        if (path == null || path.getPathComponent("tag") == null) {
            return null;
        }
        String provider = path.getPathComponent("prov");
        List<String> parts = new ArrayList<>();
        for (String p : Arrays.asList(path.getPathComponent("tag").split("/"))) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        return new BasicTagPath(provider == null ? "" : provider, parts);
    }
}
