// Stand-in for the host platform: a tag path with another source (provider).
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.ArrayList;
import java.util.List;

public class SourceAlteredTagPath extends BasicTagPath {
    private static final long serialVersionUID = 1L;

    public SourceAlteredTagPath(TagPath path, String source) {
        super(source, parts(path), path.getProperty());
    }

    static List<String> parts(TagPath path) {
        List<String> p = new ArrayList<>();
        for (int i = 0; i < path.getPathLength(); i++) {
            p.add(path.getPathComponent(i));
        }
        return p;
    }
}
