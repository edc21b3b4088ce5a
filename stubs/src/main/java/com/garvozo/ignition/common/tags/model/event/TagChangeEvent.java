// Stand-in for the host platform: a tag (or tag property) at a path changed to a value.
package com.garvozo.ignition.common.tags.model.event;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.EventObject;

public class TagChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final TagPath tagPath;
    private final transient QualifiedValue value;

    public TagChangeEvent(TagPath tagPath, QualifiedValue value) {
        super(tagPath);
        this.tagPath = tagPath;
        this.value = value;
    }

    public TagPath getTagPath() {
        return tagPath;
    }

    public QualifiedValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TagChangeEvent[" + tagPath + " = " + value + "]";
    }
}
