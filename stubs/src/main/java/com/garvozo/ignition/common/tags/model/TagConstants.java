// Stand-in for the host platform: tag path conventions: type (UDT definition) paths live under the
// "_types_" folder of their provider.
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.util.ArrayList;
import java.util.List;

public class TagConstants {
    public static final String TYPES_FOLDER = "_types_";

    public static boolean isTypePath(TagPath path) {
        return path != null && path.getPathLength() > 0 && TYPES_FOLDER.equalsIgnoreCase(path.getPathComponent(0));
    }

    /** The path under the types folder (the path itself if it is one already). */
    public static TagPath makeTypePath(TagPath path) {
        if (isTypePath(path)) {
            return path;
        }
        List<String> parts = new ArrayList<>();
        parts.add(TYPES_FOLDER);
        for (int i = 0; i < path.getPathLength(); i++) {
            parts.add(path.getPathComponent(i));
        }
        return new BasicTagPath(path.getSource(), parts, path.getProperty());
    }
}
