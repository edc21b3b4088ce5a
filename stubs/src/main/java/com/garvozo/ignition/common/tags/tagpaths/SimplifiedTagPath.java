// Stand-in for the host platform: a tag path without its property (the tag itself).
package com.garvozo.ignition.common.tags.tagpaths;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.util.ArrayList;
import java.util.List;

public class SimplifiedTagPath extends BasicTagPath {
    private static final long serialVersionUID = 1L;

    public SimplifiedTagPath(TagPath path) {
        super(path.getSource(), parts(path));
    }

    private static List<String> parts(TagPath path) {
        List<String> p = new ArrayList<>();
        for (int i = 0; i < path.getPathLength(); i++) {
            p.add(path.getPathComponent(i));
        }
        return p;
    }
}
