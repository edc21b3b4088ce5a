// Stand-in for the host platform: an int field of a record type, with a default.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class IntField extends SFieldScalar {
    private Integer defaultValue;

    public IntField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(name, flags);
        meta.addField(this);
    }

    public IntField setDefault(int value) {
        this.defaultValue = value;
        return this;
    }

    public Integer getDefault() {
        return defaultValue;
    }
}
