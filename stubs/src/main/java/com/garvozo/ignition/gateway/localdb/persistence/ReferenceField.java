// Stand-in for the host platform: a field of a record type that refers to a record of another type
// by the given key fields.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.List;

import simpleorm.dataset.SFieldScalar;

public class ReferenceField<T extends PersistentRecord> extends SFieldScalar {
    private final RecordMeta<T> referencedMeta;
    private final List<SFieldScalar> keyFields;

    public ReferenceField(RecordMeta<?> meta, RecordMeta<T> referencedMeta, String name, SFieldScalar[] keyFields) {
        super(name);
        this.referencedMeta = referencedMeta;
        this.keyFields = List.of(keyFields);
        meta.addField(this);
    }

    public RecordMeta<T> getReferencedMeta() {
        return referencedMeta;
    }

    public List<SFieldScalar> getKeyFields() {
        return keyFields;
    }
}
