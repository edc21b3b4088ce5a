// Stand-in for the host platform: a tag path with another property.
package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;

public class PropertyAlteredTagPath extends BasicTagPath {
    private static final long serialVersionUID = 1L;

    public PropertyAlteredTagPath(TagPath path, Property<?> property) {
        super(path.getSource(), SourceAlteredTagPath.parts(path), property);
    }
}
