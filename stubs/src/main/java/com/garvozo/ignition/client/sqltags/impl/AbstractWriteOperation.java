// Stand-in for the host platform: a write operation's tag path and value.
package com.garvozo.ignition.client.sqltags.impl;

import com.garvozo.ignition.client.sqltags.WriteOperation;
import com.garvozo.ignition.common.tags.model.TagPath;

public abstract class AbstractWriteOperation implements WriteOperation {
    private final TagPath tagPath;
    private final Object value;

    protected AbstractWriteOperation(TagPath tagPath, Object value) {
        this.tagPath = tagPath;
        this.value = value;
    }

    @Override
    public TagPath getTagPath() {
        return tagPath;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
